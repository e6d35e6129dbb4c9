package io.dcloud.feature.weex;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.devtools.inspector.elements.android.ActivityTracker;
import com.taobao.weex.devtools.inspector.protocol.module.DOM;
import com.taobao.weex.utils.WXLogUtils;

import dc.squareup.okhttp3.OkHttpClient;
import dc.squareup.okhttp3.Request;
import dc.squareup.okhttp3.Response;
import dc.squareup.okhttp3.WebSocket;
import dc.squareup.okhttp3.WebSocketListener;

import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.RuningAcitvityUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WeexDevtoolImpl extends StandardFeature {

    /**
     * Handoff from PingWebSocketListener callbacks to the probing thread: null means the current
     * probe is still pending. It is volatile so the polling loop sees writes made on OkHttp's
     * thread, and it must be null again before each new probe.
     */
    private static volatile String mSocketStatus;
    /**
     * Non-null exactly while a receiver is registered through registerReloadReceiver.
     */
    private static BroadcastReceiver mReloadReceiver;
    /**
     * The IP currently being probed, or the one chosen, written reflectively through
     * setCurrentPingIP.
     */
    private static String mCurrentPingIP;

    private static String mDebugPath;

    /**
     * Set to "socketFailed" by the probing thread when no listed IP accepts a WebSocket
     * connection.
     */
    private static String mDebugSocketStatus;

    public static String getDebugSocketStatus() {
        Logger.d("haha", "getDebugSocketStatus");
        return mDebugSocketStatus;
    }

    public static void setDebugSocketStatus(String debugSocketStatus) {
        Logger.d("haha", "setDebugSocketStatus = " + debugSocketStatus);
        mDebugSocketStatus = debugSocketStatus;
    }

    public static String getCurrentPingIP() {
        return mCurrentPingIP;
    }

    public static void setCurrentPingIP(String currentPingIP) {
        mCurrentPingIP = currentPingIP;
    }

    /**
     * Returns the strings "true" or "false". It gives "false" when the debug file is missing or
     * unreadable, when its content is not JSON, or when ip is empty. In the multi-IP case it
     * returns "true" before any probe finishes, so a failure shows up later only as the
     * "socketFailed" debug status.
     */
    public static String initDebugEnvironment(Application application) {

        mDebugPath = Environment.getExternalStorageDirectory() + File.separator + "Android/data/" + RuningAcitvityUtil.getAppName(application) + "/apps/"
                + BaseInfo.sDefaultBootApp + "/www/__nvue_debug__";
        File file = new File(mDebugPath);
        if (!file.exists()) {
            return "false";
        }

        Logger.d("haha", "存在调试文件，解析");
        // 先解析
        byte[] bytes = DHFile.readAll(file);
        if (bytes == null) {
            return "false";
        }

        // Activity tracking starts before the JSON is parsed, so it stays on even if parsing then
        // fails.
        ActivityTracker.get().beginTrackingIfPossible(application);
        // {"ip":"203.0.113.10","port":"38727","channelId":"weex"}
        try {
            JSONObject jsonObject = new JSONObject(new String(bytes));
            String ip = jsonObject.optString("ip");
            String port = jsonObject.optString("port");
            String channelId = jsonObject.optString("channelId");
            String finalUrl = null;

            // A one-element array lets the anonymous Runnable store the IP that answered; in the
            // multi-IP path it is written only after a successful probe, long after this method
            // has moved on.
            final String[] ips = new String[1];
            if (ip.contains(",")) {
                Logger.d("haha", "多IP ==== ping");
                final String[] ipArray = ip.split(",");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OkHttpClient.Builder builder = new OkHttpClient.Builder();
                        // The 3000 ms connect timeout bounds how long an unreachable IP can keep
                        // the poll loop below waiting for onFailure.
                        builder.connectTimeout(3000, TimeUnit.MILLISECONDS);
                        OkHttpClient client = builder.build();

                        for (int i = 0; i < ipArray.length; i++) {
                            String curIP = ipArray[i];
                            Logger.d("haha", "遍历循环连接第" + i + "个ip = " + curIP);

                            PlatformUtil.invokeMethod("io.dcloud.feature.weex.WeexDevtoolImpl",
                                    "setCurrentPingIP", null,
                                    new Class[]{String.class},
                                    new Object[]{curIP});

                                if (WXEnvironment.getApplication() != null) {
                                    // Announces each candidate IP with the "pingIP" extra before
                                    // it is probed; this is skipped until WXEnvironment holds an
                                    // Application.
                                    Intent ping = new Intent("io.dcloud.debug.ping");
                                    ping.putExtra("pingIP", curIP);
                                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(WXEnvironment.getApplication());
                                    lbm.sendBroadcast(ping);
                                }

                            String url = "ws://" + curIP + ":" + port + "/debugProxy/native/" + channelId;
                            Request request = new Request.Builder()
                                    .url(url)
                                    .build();
                            client.newWebSocket(request, new PingWebSocketListener());
                            // wait for the listener to report the connection result
                            while (mSocketStatus == null) {
                                SystemClock.sleep(200);
                            }
                            if ("socketSuccess".equalsIgnoreCase(mSocketStatus)) {
                                Logger.d("haha", "socket通 = " + curIP + " ;debugSocketStatus = " + mSocketStatus);
                                ips[0] = curIP;
                                // Debugging starts on this probing thread, which then blocks
                                // inside startWeexDebug until the engine is ready.
                                WeexDevtoolImpl.startWeexDebug(url);
                                // Reset before leaving so a later call begins with a pending
                                // status.
                                mSocketStatus = null;
                                break;

                            }
                            // Reset so the next IP's poll waits for its own result instead of
                            // reading this failure.
                            mSocketStatus = null;
                        }
                        if (ips[0] == null) {
                            PlatformUtil.invokeMethod("io.dcloud.feature.weex.WeexDevtoolImpl",
                                    "setDebugSocketStatus", null,
                                    new Class[]{String.class},
                                    new Object[]{"socketFailed"});
                        }

                    }
                }).start();
            } else {

                Logger.d("haha", "单ip直接连接");
                ips[0] = ip;
                // A single IP is used without probing.
                finalUrl = "ws://" + ips[0] + ":" + port + "/debugProxy/native/" + channelId;
            }
            // Records the IP chosen in the single-IP path; the probing thread records its own
            // candidates.
            if (ips[0] != null) {
                PlatformUtil.invokeMethod("io.dcloud.feature.weex.WeexDevtoolImpl",
                        "setCurrentPingIP", null,
                        new Class[]{String.class},
                        new Object[]{ips[0]});
            }

            Logger.d("haha", "所有ip = " + ip);
            Logger.d("haha", "connect host = " + finalUrl);
            // This check comes after the URL was built; an empty ip has no comma, so it takes the
            // single-IP branch first.
            if (PdrUtil.isEmpty(ip)) {
                Logger.d("haha", "解析失败");
                return "false";
            }

            Logger.d("haha", "解析成功，开始调试");
            DOM.setNativeMode(false);
            Logger.d("haha", "thread = " + Looper.myLooper());

            // finalUrl is assigned only in the single-IP branch, so in the multi-IP path this
            // thread passes null. The probing thread starts debugging with the reachable URL
            // instead.
            final String debugUrl = finalUrl;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    startWeexDebug(debugUrl);
                }
            }).start();

        } catch (JSONException e) {
            e.printStackTrace();
            return "false";
        }

        return "true";
    }

    /**
     * Runs the same steps as the file-based overload, but parses the JSON from debugURL and
     * returns "false" right away when it is empty.
     */
    public static String initDebugEnvironment(Application application, String debugURL) {

        if (PdrUtil.isEmpty(debugURL)) {
            return "false";
        }
        ActivityTracker.get().beginTrackingIfPossible(application);
        // {"ip":"203.0.113.10","port":"38727","channelId":"weex"}
        try {
            JSONObject jsonObject = new JSONObject(debugURL);
            String ip = jsonObject.optString("ip");
            String port = jsonObject.optString("port");
            String channelId = jsonObject.optString("channelId");
            String finalUrl = null;

            final String[] ips = new String[1];
            if (ip.contains(",")) {
                Logger.d("haha", "多IP ==== ping");
                final String[] ipArray = ip.split(",");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OkHttpClient.Builder builder = new OkHttpClient.Builder();
                        builder.connectTimeout(3000, TimeUnit.MILLISECONDS);
                        OkHttpClient client = builder.build();

                        for (int i = 0; i < ipArray.length; i++) {
                            String curIP = ipArray[i];
                            Logger.d("haha", "遍历循环连接第" + i + "个ip = " + curIP);

                            PlatformUtil.invokeMethod("io.dcloud.feature.weex.WeexDevtoolImpl",
                                    "setCurrentPingIP", null,
                                    new Class[]{String.class},
                                    new Object[]{curIP});

                            if (WXEnvironment.getApplication() != null) {
                                Intent ping = new Intent("io.dcloud.debug.ping");
                                ping.putExtra("pingIP", curIP);
                                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(WXEnvironment.getApplication());
                                lbm.sendBroadcast(ping);
                            }

                            String url = "ws://" + curIP + ":" + port + "/debugProxy/native/" + channelId;
                            Request request = new Request.Builder()
                                    .url(url)
                                    .build();
                            client.newWebSocket(request, new PingWebSocketListener());
                            // wait for the listener to report the connection result
                            while (mSocketStatus == null) {
                                SystemClock.sleep(200);
                            }
                            if ("socketSuccess".equalsIgnoreCase(mSocketStatus)) {
                                Logger.d("haha", "socket通 = " + curIP + " ;debugSocketStatus = " + mSocketStatus);
                                ips[0] = curIP;
                                WeexDevtoolImpl.startWeexDebug(url);
                                mSocketStatus = null;
                                break;

                            }
                            mSocketStatus = null;
                        }
                        if (ips[0] == null) {
                            PlatformUtil.invokeMethod("io.dcloud.feature.weex.WeexDevtoolImpl",
                                    "setDebugSocketStatus", null,
                                    new Class[]{String.class},
                                    new Object[]{"socketFailed"});
                        }

                    }
                }).start();
            } else {

                Logger.d("haha", "单ip直接连接");
                ips[0] = ip;
                finalUrl = "ws://" + ips[0] + ":" + port + "/debugProxy/native/" + channelId;
            }
            if (ips[0] != null) {
                PlatformUtil.invokeMethod("io.dcloud.feature.weex.WeexDevtoolImpl",
                        "setCurrentPingIP", null,
                        new Class[]{String.class},
                        new Object[]{ips[0]});
            }

            Logger.d("haha", "所有ip = " + ip);
            Logger.d("haha", "connect host = " + finalUrl);
            if (PdrUtil.isEmpty(ip)) {
                Logger.d("haha", "解析失败");
                return "false";
            }

            Logger.d("haha", "解析成功，开始调试");
            DOM.setNativeMode(false);
            Logger.d("haha", "thread = " + Looper.myLooper());

            final String debugUrl = finalUrl;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    startWeexDebug(debugUrl);
                }
            }).start();

        } catch (JSONException e) {
            e.printStackTrace();
            return "false";
        }

        return "true";
    }

    /**
     * Blocks its caller: it sleeps in 1 s steps until the Weex engine is initialized, then waits a
     * fixed 3 s more. For that reason both callers run it on a background thread.
     */
    public static void startWeexDebug(final String debugUrl) {
        if (PdrUtil.isEmpty(debugUrl)) {
            return;
        }
        while (!WXSDKEngine.isInitialized()) {
            Logger.d("haha", "WXSDKEngine未启动");
            SystemClock.sleep(1000);
        }
        SystemClock.sleep(3000);

        // The WXEnvironment flags and the reload are applied on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d("haha", "开启js_debug模式");
                if (debugUrl != null) {
                    // The proxy URL and debug flags must be set before reload so the reloaded
                    // engine connects to the debug proxy.
                    WXEnvironment.sRemoteDebugProxyUrl = debugUrl;
                }
                WXEnvironment.sDebugServerConnectable = true;
                WXEnvironment.sRemoteDebugMode = true;
                WXLogUtils.setIsDebug(false);
                WXSDKEngine.reload();
            }
        });
    }

    /**
     * Probe-only listener: reachability is all it checks, so on open it reports success and closes
     * at once with the normal closure code 1000.
     */
    private final static class PingWebSocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            mSocketStatus = "socketSuccess";
            webSocket.close(1000, "close");
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {

            // It writes only while the status is pending, so a failure reported after a successful
            // open cannot overwrite "socketSuccess".
            if (mSocketStatus == null) {
                mSocketStatus = "socketFailed";
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Logger.d("haha", "onClose=====================");
        }
    }


    /**
     * Does nothing while a receiver is already registered, so repeated calls never register twice.
     */
    public static void registerReloadReceiver(final Application application) {
        if (mReloadReceiver != null) {
            return;
        }
        mReloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The instance manager is reached by reflection; weexDebugReload runs only when
                // "self" returns an instance.
                Object instance = PlatformUtil.invokeMethod("io.dcloud.feature.weex.WeexInstanceMgr", "self", null);
                if (instance != null) {
                    PlatformUtil.invokeMethod("io.dcloud.feature.weex.WeexInstanceMgr", "weexDebugReload", instance);
                }
            }
        };
        // Both the server broadcast and the framework reload action trigger the same reload.
        IntentFilter filter = new IntentFilter("SERVER_SEND_BROAD_CAST");
        filter.addAction("js_framework_reload");
        LocalBroadcastManager.getInstance(application).registerReceiver(mReloadReceiver, filter);
    }

    public static void unregisterReceiver(Context context) {
        if (mReloadReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mReloadReceiver);
            // Cleared so registerReloadReceiver can register a fresh receiver later.
            mReloadReceiver = null;
        }
    }

}
