// Stand-in for the runtime's repackaged OkHttp: the events of okhttp3.WebSocketListener that callers hear.
package dc.squareup.okhttp3;

public abstract class WebSocketListener {
    public void onOpen(WebSocket webSocket, Response response) {
    }

    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
    }

    public void onClosed(WebSocket webSocket, int code, String reason) {
    }
}
