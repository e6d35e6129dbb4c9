// Stand-in for the uni-app runtime's base class of native modules.
package io.dcloud.feature.uniapp.common;

public class UniModule {
}
