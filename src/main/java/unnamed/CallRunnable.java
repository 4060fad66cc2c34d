/*
 * Carries an action code into work run later on the main thread, passing a hang-up to
 * CallService's current listener.
 */
package unnamed;

import com.valdevio.app.CallService;

/** Work that CallService posts on the main thread; action 1 is the hang-up, told to the listener. */
public final class CallRunnable implements Runnable {
    private final int action;

    public CallRunnable(int action) {
        this.action = action;
    }

    @Override
    public void run() {
        // The listener is read when this runs, not when it is posted, so one cleared in between is
        // skipped; any action other than 1 does nothing.
        CallListener listener = CallService.callListener;
        if (action == 1 && listener != null) listener.onHangUp();
    }
}
