// Stand-in for the UI engine's reply to a method call.
package unnamed;

public interface CallResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
