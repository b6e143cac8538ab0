// Stand-in for the OneSignal SDK (not served by the registries here): the continuation passed to asynchronous calls.
package com.onesignal;

public final class Continue {
    private Continue() {
    }

    /** Receives the result of an asynchronous call. */
    public interface Callback<T> {
        void resume(T result);
    }

    /** A continuation that discards the result. */
    public static <T> Callback<T> none() {
        return result -> { };
    }
}
