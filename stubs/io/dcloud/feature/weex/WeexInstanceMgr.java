// Stand-in for the uni-app runtime's manager of Weex pages: logs and counts each debug reload.
package io.dcloud.feature.weex;

import io.dcloud.common.adapter.util.Logger;

public class WeexInstanceMgr {
    private static final WeexInstanceMgr sSelf = new WeexInstanceMgr();
    public static volatile int sDebugReloadCount;

    public static WeexInstanceMgr self() {
        return sSelf;
    }

    public void weexDebugReload() {
        sDebugReloadCount++;
        Logger.d("WeexInstanceMgr", "weexDebugReload " + sDebugReloadCount);
    }
}
