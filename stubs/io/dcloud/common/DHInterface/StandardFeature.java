// Stand-in for the uni-app runtime's base class of features.
package io.dcloud.common.DHInterface;

public class StandardFeature {
}
