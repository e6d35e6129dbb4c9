// Stand-in for the uni-app runtime's settings: the id of the app it starts.
package io.dcloud.common.util;

public class BaseInfo {
    public static String sDefaultBootApp = "__UNI__HOST";
}
