// Stand-in for the Weex engine: started by the host, logs and counts each reload.
package com.taobao.weex;

import android.app.Application;

import io.dcloud.common.adapter.util.Logger;

public class WXSDKEngine {
    private static volatile boolean sInitialized;
    public static volatile int sReloadCount;

    public static void initialize(Application application) {
        WXEnvironment.sApplication = application;
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void reload() {
        sReloadCount++;
        Logger.d("WXSDKEngine", "reload, remote debug " + WXEnvironment.sRemoteDebugMode + " at " + WXEnvironment.sRemoteDebugProxyUrl);
    }
}
