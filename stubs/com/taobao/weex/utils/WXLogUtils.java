// Stand-in for the Weex engine's log switch: does nothing.
package com.taobao.weex.utils;

public class WXLogUtils {
    public static void setIsDebug(boolean debug) {
    }
}
