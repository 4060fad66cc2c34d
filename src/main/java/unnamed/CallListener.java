/*
 * Callback type held in CallService.callListener and invoked by CallRunnable when the user hangs
 * up.
 */
package unnamed;

/** Told when the user hangs up from the ongoing-call notification. */
public interface CallListener {
    void onHangUp();
}
