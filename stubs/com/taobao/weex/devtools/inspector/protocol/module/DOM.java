// Stand-in for the Weex devtools' DOM inspector switch: does nothing.
package com.taobao.weex.devtools.inspector.protocol.module;

public class DOM {
    public static void setNativeMode(boolean nativeMode) {
    }
}
