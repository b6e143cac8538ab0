/*
 * Computes whole seconds since SessionTimer.startTime (for example 45999 ms gives 45 s), logs
 * them, then reposts itself on the same Handler, so it repeats every 30 s until removed.
 */
package unnamed;

import android.os.Handler;
import android.util.Log;

/**
 * Logs the session's length and runs again every 30 seconds.
 */
public final class SessionCheckTask implements Runnable {
    private final SessionTimer timer;
    private final Handler handler;

    public SessionCheckTask(SessionTimer timer, Handler handler) {
        this.timer = timer;
        this.handler = handler;
    }

    @Override
    public void run() {
        long seconds = (System.currentTimeMillis() - timer.startTime) / 1000L;
        Log.d("SessionCheckTask", "Session length: " + seconds + " s");
        handler.postDelayed(this, 30000L);
    }
}
