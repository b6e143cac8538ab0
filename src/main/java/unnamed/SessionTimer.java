package unnamed;

/**
 * Start of the app session, shared by every MainActivity of the process.
 */
public final class SessionTimer {
    public static SessionTimer instance;
    public long startTime;
}
