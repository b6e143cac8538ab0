package unnamed;

import okhttp3.Callback;

/**
 * One request on a client; the answer comes to the callback on OkHttp's thread.
 */
public final class HttpCall {
    private final HttpClient client;
    private final HttpRequest request;

    public HttpCall(HttpClient client, HttpRequest request) {
        this.client = client;
        this.request = request;
    }

    public void enqueue(Callback callback) {
        client.client.newCall(request.request).enqueue(callback);
    }
}
