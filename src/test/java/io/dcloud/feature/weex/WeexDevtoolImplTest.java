package io.dcloud.feature.weex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeexDevtoolImplTest {
    private Application app;

    /**
     * Runs before each test, so the engine holds the Application that the test itself gets.
     */
    @Before
    public void startEngine() {
        app = RuntimeEnvironment.getApplication();
        WXSDKEngine.initialize(app);
    }

    /**
     * Polls done for up to 15 s, idling the main looper and sleeping 20 ms between checks. It
     * returns the final check, so false means the wait timed out.
     */
    private static boolean loopUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + 15_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /**
     * Where initDebugEnvironment(app) looks for its settings; with these stubs this is
     * Android/data/<package>/apps/__UNI__HOST/www/__nvue_debug__ under external storage.
     */
    private File debugFile() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + RuningAcitvityUtil.getAppName(app)
                + "/apps/" + BaseInfo.sDefaultBootApp + "/www/__nvue_debug__");
    }

    private void writeDebugFile(String json) throws Exception {
        // Creates the folders first, since Files.write does not.
        debugFile().getParentFile().mkdirs();
        Files.write(debugFile().toPath(), json.getBytes());
    }

    @Test
    public void versionIsCalledByJsOffTheUiThread() throws Exception {
        // uiThread defaults to true, so false here means JS calls version off the UI thread.
        UniJSMethod method = WeUniModule.class.getMethod("version").getAnnotation(UniJSMethod.class);
        assertFalse(method.uiThread());
        assertEquals("1.0.0", new WeUniModule().version());
    }

    @Test
    public void debugFileWithOneIpStartsRemoteDebugging() throws Exception {
        // Baseline, since the static count may already be above zero from earlier work.
        int reloads = WXSDKEngine.sReloadCount;
        // Cleared so the check below sees this run switch it on.
        WXEnvironment.sRemoteDebugMode = false;
        writeDebugFile("{\"ip\":\"127.0.0.1\",\"port\":\"8089\",\"channelId\":\"weex\"}");
        assertEquals("true", WeexDevtoolImpl.initDebugEnvironment(app));
        assertTrue(loopUntil(() -> WXSDKEngine.sReloadCount > reloads));
        assertEquals("ws://127.0.0.1:8089/debugProxy/native/weex", WXEnvironment.sRemoteDebugProxyUrl);
        assertTrue(WXEnvironment.sRemoteDebugMode && WXEnvironment.sDebugServerConnectable);
        assertEquals("127.0.0.1", WeexDevtoolImpl.getCurrentPingIP());
    }

    @Test
    public void severalIpsArePingedUntilOneOpens() throws Exception {
        // Collects every pinged IP, which shows the order in which they were tried.
        List<String> pinged = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pinged.add(intent.getStringExtra("pingIP"));
            }
        }, new IntentFilter("io.dcloud.debug.ping"));
        MockWebServer server = new MockWebServer();
        // Accepts the upgrade and echoes the close, so the close handshake completes.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new okhttp3.WebSocketListener() {
            @Override
            public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
                webSocket.close(code, reason);
            }
        }));
        // Port 0 lets the system pick a free port, which is read back with getPort().
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Shared JSON tail: the ip field is left open before it, so it ends a comma-separated ip
        // list.
        String port = "\",\"port\":\"" + server.getPort() + "\",\"channelId\":\"weex\"}";

        // Clears any status left from before, so the wait below sees only this run's failure.
        WeexDevtoolImpl.setDebugSocketStatus(null);
        assertEquals("true", WeexDevtoolImpl.initDebugEnvironment(app, "{\"ip\":\"127.0.0.2,127.0.0.3" + port));
        assertTrue(loopUntil(() -> "socketFailed".equals(WeexDevtoolImpl.getDebugSocketStatus())));

        String url = "ws://127.0.0.1:" + server.getPort() + "/debugProxy/native/weex";
        assertEquals("true", WeexDevtoolImpl.initDebugEnvironment(app, "{\"ip\":\"127.0.0.2,127.0.0.1" + port));
        assertTrue(loopUntil(() -> url.equals(WXEnvironment.sRemoteDebugProxyUrl)));
        // The server saw the debug proxy path, showing the socket really connected.
        assertEquals("/debugProxy/native/weex", server.takeRequest().getPath());
        assertEquals(List.of("127.0.0.2", "127.0.0.3", "127.0.0.2", "127.0.0.1"), pinged);
        server.shutdown();
    }

    @Test
    public void devtoolsBroadcastsReloadThePagesUntilUnregistered() throws Exception {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        // While registered, each of the two actions reloads the pages once, hence reloads + 2
        // after the idle delivers the queued broadcasts.
        WeexDevtoolImpl.registerReloadReceiver(app);
        int reloads = WeexInstanceMgr.sDebugReloadCount;
        lbm.sendBroadcast(new Intent("js_framework_reload"));
        lbm.sendBroadcast(new Intent("SERVER_SEND_BROAD_CAST"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reloads + 2, WeexInstanceMgr.sDebugReloadCount);

        // After unregistering, the same two broadcasts must leave the count unchanged.
        WeexDevtoolImpl.unregisterReceiver(app);
        lbm.sendBroadcast(new Intent("js_framework_reload"));
        lbm.sendBroadcast(new Intent("SERVER_SEND_BROAD_CAST"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reloads + 2, WeexInstanceMgr.sDebugReloadCount);
    }

    @Test
    public void missingOrEmptySettingsDoNotStartDebugging() throws Exception {
        // A missing file gives false, as do an empty ip in the file and an empty settings string.
        debugFile().delete();
        assertEquals("false", WeexDevtoolImpl.initDebugEnvironment(app));
        writeDebugFile("{\"ip\":\"\",\"port\":\"8089\",\"channelId\":\"weex\"}");
        assertEquals("false", WeexDevtoolImpl.initDebugEnvironment(app));
        assertEquals("false", WeexDevtoolImpl.initDebugEnvironment(app, ""));
    }
}
