// Stand-in for the Flutter embedding's MethodChannel: the members the sources call.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.receive(name, method, arguments);
    }

    /** Dart's side records the call; no Dart code answers it here. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        // The callback is never called here; in Flutter it gets the success, error or
        // notImplemented of the call.
        messenger.receive(name, method, arguments);
    }
}
