// Stand-in for the runtime's repackaged OkHttp: wraps okhttp3.Response.
package dc.squareup.okhttp3;

public final class Response {
    final okhttp3.Response response;

    Response(okhttp3.Response response) {
        this.response = response;
    }
}
