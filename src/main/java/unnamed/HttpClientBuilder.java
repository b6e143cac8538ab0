/*
 * Mutable settings for HttpClient: every timeout defaults to 10 seconds (10000 ms), with retry on.
 * The setters take seconds and store milliseconds.
 */
package unnamed;

/**
 * Timeouts and retry setting for an {@link HttpClient}.
 */
public final class HttpClientBuilder {
    public long connectTimeoutMillis = DurationUtil.secondsToMillis(10L);
    public long readTimeoutMillis = DurationUtil.secondsToMillis(10L);
    /**
     * The write timeout has no seconds setter and stays at 10000 ms unless the field is assigned
     * directly.
     */
    public long writeTimeoutMillis = DurationUtil.secondsToMillis(10L);
    public boolean retryOnConnectionFailure = true;

    public void connectTimeoutSeconds(long seconds) {
        connectTimeoutMillis = DurationUtil.secondsToMillis(seconds);
    }

    public void readTimeoutSeconds(long seconds) {
        readTimeoutMillis = DurationUtil.secondsToMillis(seconds);
    }
}
