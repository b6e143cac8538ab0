package unnamed;

/**
 * Kinds of page load errors, each with its own error page and retries.
 */
public enum ErrorType {
    UNKNOWN,
    NO_INTERNET,
    DNS_ERROR,
    TIMEOUT,
    CONNECTION_REFUSED,
    SSL_ERROR,
    SERVER_ERROR
}
