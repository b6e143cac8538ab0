/*
 * Collects a URL and a method with its body on one OkHttp Request.Builder. Each build call wraps a
 * Request built from the current settings in an HttpRequest.
 */
package unnamed;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builds an {@link HttpRequest} on OkHttp's request builder.
 */
public final class RequestBuilder {
    private final Request.Builder builder = new Request.Builder();

    public void url(String url) {
        builder.url(url);
    }

    public void method(String method, RequestBody body) {
        builder.method(method, body);
    }

    public HttpRequest build() {
        return new HttpRequest(builder.build());
    }
}
