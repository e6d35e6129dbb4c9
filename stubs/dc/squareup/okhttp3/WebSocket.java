// Stand-in for the runtime's repackaged OkHttp: hands on to okhttp3.WebSocket.
package dc.squareup.okhttp3;

public final class WebSocket {
    private final okhttp3.WebSocket webSocket;

    WebSocket(okhttp3.WebSocket webSocket) {
        this.webSocket = webSocket;
    }

    public boolean close(int code, String reason) {
        return webSocket.close(code, reason);
    }
}
