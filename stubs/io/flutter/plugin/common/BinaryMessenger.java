// Stand-in for the Flutter embedding's BinaryMessenger (no registry serves it). It plays Dart's
// side: call() hands a method call to the handler set for its channel, and every call that native
// code makes on a channel is recorded in invoked (and told to the listener, if any).
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    /** One call that native code made on a channel, as Dart receives it. */
    public static final class Invocation {
        public final String channel;
        public final String method;
        public final Object arguments;

        Invocation(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    /** Told of each call native code makes, as it is made. */
    public interface Listener {
        void onInvoked(Invocation invocation);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final List<Invocation> invoked = new ArrayList<>();
    public Listener listener;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        // A null handler stays under its channel here, so hasHandler still answers true; Flutter's
        // messenger removes the channel's handler when given null.
        handlers.put(channel, handler);
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /**
     * Dart calls a method on a channel; without a handler the call is not implemented. A handler's
     * RuntimeException answers the call with the error "error" and its message, as Flutter's does.
     */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
    }

    void receive(String channel, String method, Object arguments) {
        Invocation invocation = new Invocation(channel, method, arguments);
        invoked.add(invocation);
        if (listener != null) {
            listener.onInvoked(invocation);
        }
    }
}
