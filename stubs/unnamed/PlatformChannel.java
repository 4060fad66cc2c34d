// Stand-in for the UI engine's method channel between the app and the UI. The UI side is played
// through setUiHandler (what the app invokes) and send (a call from the UI to the app's handler).
package unnamed;

public final class PlatformChannel {
    public interface Handler {
        void onMethodCall(PlatformCall call, CallResult result);
    }

    /** The UI side's receiver of what the app invokes. */
    public interface UiHandler {
        void onInvoke(String method, Object arguments, CallResult result);
    }

    private Handler handler;
    private UiHandler uiHandler;

    /** The name routes a real engine's calls; here there is one UI side per channel. */
    public PlatformChannel(String name) {
    }

    /** Sets the app's handler; null detaches it. */
    public void setMethodCallHandler(Handler handler) {
        this.handler = handler;
    }

    /** Hands a call from the app to the UI side. */
    public void invokeMethod(String method, Object arguments, CallResult result) {
        if (uiHandler != null) uiHandler.onInvoke(method, arguments, result);
    }

    public void setUiHandler(UiHandler uiHandler) {
        this.uiHandler = uiHandler;
    }

    /** Sends a call from the UI side to the app's handler; with none set it is not implemented. */
    public void send(PlatformCall call, CallResult result) {
        if (handler != null) handler.onMethodCall(call, result);
        else result.notImplemented();
    }
}
