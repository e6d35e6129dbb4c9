// Stand-in for the runtime's repackaged OkHttp: hands on to okhttp3.OkHttpClient, so a WebSocket really opens.
package dc.squareup.okhttp3;

import java.util.concurrent.TimeUnit;

public final class OkHttpClient {
    private final okhttp3.OkHttpClient client;

    OkHttpClient(okhttp3.OkHttpClient client) {
        this.client = client;
    }

    public WebSocket newWebSocket(Request request, final WebSocketListener listener) {
        // Unlike OkHttp, only the open, failure and closed events reach the listener; onMessage
        // and onClosing are dropped, and each event gets a new wrapper rather than the WebSocket
        // returned here.
        return new WebSocket(client.newWebSocket(request.request, new okhttp3.WebSocketListener() {
            @Override
            public void onOpen(okhttp3.WebSocket webSocket, okhttp3.Response response) {
                listener.onOpen(new WebSocket(webSocket), new Response(response));
            }

            @Override
            public void onFailure(okhttp3.WebSocket webSocket, Throwable t, okhttp3.Response response) {
                listener.onFailure(new WebSocket(webSocket), t, response == null ? null : new Response(response));
            }

            @Override
            public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
                listener.onClosed(new WebSocket(webSocket), code, reason);
            }
        }));
    }

    /**
     * Only connectTimeout can be set, unlike OkHttp's Builder with its many other options.
     */
    public static final class Builder {
        private final okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public OkHttpClient build() {
            return new OkHttpClient(builder.build());
        }
    }
}
