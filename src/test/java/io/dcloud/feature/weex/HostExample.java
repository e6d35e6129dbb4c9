// The start: does the uni-app runtime's part under Robolectric, so each job can be run by hand (see README).
package io.dcloud.feature.weex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.torsara.we_devtools.WeUniModule;

import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKEngine;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.RuningAcitvityUtil;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under Robolectric's paused main looper, so work posted to it runs only when the code below
 * calls idle(). Results are printed rather than asserted.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stores the Application in WXEnvironment and marks the engine started, before any devtool
        // call runs.
        WXSDKEngine.initialize(app);
        // Per the test class, after this call both js_framework_reload and SERVER_SEND_BROAD_CAST
        // broadcasts reach weexDebugReload until unregisterReceiver is called.
        WeexDevtoolImpl.registerReloadReceiver(app);

        Method version = WeUniModule.class.getMethod("version");
        // Prints the version only when the method carries UniJSMethod; the test class expects
        // 1.0.0.
        if (version.isAnnotationPresent(UniJSMethod.class)) {
            System.out.println("version: " + version.invoke(new WeUniModule()));
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        // Prints each IP the devtool tries, one broadcast per address in the order given.
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("ping: " + intent.getStringExtra("pingIP"));
            }
        }, new IntentFilter("io.dcloud.debug.ping"));

        String nvueDebug = System.getProperty("nvueDebug");
        String result;
        // A nvueDebug property is written where initDebugEnvironment(app) reads its settings,
        // which with these stubs is Android/data/<package>/apps/__UNI__HOST/www/__nvue_debug__;
        // otherwise the debugURL property is passed in directly as the settings text.
        if (nvueDebug != null) {
            File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + RuningAcitvityUtil.getAppName(app)
                    + "/apps/" + BaseInfo.sDefaultBootApp + "/www/__nvue_debug__");
            // Files.write does not create folders, so without this the write fails when the
            // folders are missing.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), nvueDebug.getBytes());
            result = WeexDevtoolImpl.initDebugEnvironment(app);
        } else {
            result = WeexDevtoolImpl.initDebugEnvironment(app, System.getProperty("debugURL"));
        }
        System.out.println("initDebugEnvironment: " + result);

        // Waits at most 15 s (15_000_000_000 ns) for remote debug mode or a socketFailed status,
        // idling the main looper on each pass so callbacks posted from the socket threads get to
        // run.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!WXEnvironment.sRemoteDebugMode && !"socketFailed".equals(WeexDevtoolImpl.getDebugSocketStatus())
                && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Runs whatever was posted after the last pass of the loop.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("remote debug proxy url: " + WXEnvironment.sRemoteDebugProxyUrl);
        System.out.println("remote debug mode: " + WXEnvironment.sRemoteDebugMode);
        System.out.println("current ping ip: " + WeexDevtoolImpl.getCurrentPingIP());
        System.out.println("debug socket status: " + WeexDevtoolImpl.getDebugSocketStatus());
        System.out.println("engine reloads: " + WXSDKEngine.sReloadCount);

        lbm.sendBroadcast(new Intent("js_framework_reload"));
        // LocalBroadcastManager delivers through the main looper, so the count changes only after
        // idle(). It should rise by one here and stay the same after unregistering.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("page reloads after js_framework_reload: " + WeexInstanceMgr.sDebugReloadCount);
        WeexDevtoolImpl.unregisterReceiver(app);
        lbm.sendBroadcast(new Intent("js_framework_reload"));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("page reloads after unregisterReceiver: " + WeexInstanceMgr.sDebugReloadCount);
    }
}
