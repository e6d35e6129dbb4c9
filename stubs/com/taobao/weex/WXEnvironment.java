// Stand-in for the Weex engine's environment: the remote debug settings and the Application it runs in.
package com.taobao.weex;

import android.app.Application;

public class WXEnvironment {
    public static volatile String sRemoteDebugProxyUrl = "";
    public static volatile boolean sDebugServerConnectable;
    public static volatile boolean sRemoteDebugMode;
    static volatile Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }
}
