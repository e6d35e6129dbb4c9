// Stand-in for the runtime's repackaged OkHttp: hands on to okhttp3.Request.
package dc.squareup.okhttp3;

public final class Request {
    final okhttp3.Request request;

    Request(okhttp3.Request request) {
        this.request = request;
    }

    /**
     * Only url and build are offered, unlike OkHttp's Request.Builder, which also sets headers,
     * method and body.
     */
    public static final class Builder {
        private final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

        public Builder url(String url) {
            builder.url(url);
            return this;
        }

        public Request build() {
            return new Request(builder.build());
        }
    }
}
