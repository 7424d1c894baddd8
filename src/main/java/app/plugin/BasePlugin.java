/*
 * Shared base for the channel plugins. It holds the activity and MethodChannel that subclasses use
 * through sendEvent, invokeWithResult and getActivity, and it offers typed readers for call
 * arguments that fall back to a default instead of throwing. setupChannel, called directly or
 * through attachActivity or attachEngine, must run first; until a channel exists, sendEvent and
 * invokeWithResult do nothing. The main-thread handler is created lazily on the first post.
 */
package app.plugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public abstract class BasePlugin implements MethodChannel.MethodCallHandler {
    public static final String TAG = "BasePlugin";
    public Activity activity;
    public MethodChannel channel;
    private Handler handler;

    /**
     * Each numeric or boolean reader returns its default (false or 0) when the call is null, the
     * key is absent, the value is null (unboxing throws), or the value is of another boxed type
     * (the cast throws); the exception is printed and swallowed.
     */
    public boolean getBoolArgument(MethodCall methodCall, String key) {
        if (methodCall != null && methodCall.hasArgument(key)) {
            try {
                return methodCall.argument(key);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public double getDoubleArgument(MethodCall methodCall, String key) {
        if (methodCall != null && methodCall.hasArgument(key)) {
            try {
                return methodCall.argument(key);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int getIntArgument(MethodCall methodCall, String key) {
        if (methodCall != null && methodCall.hasArgument(key)) {
            try {
                return methodCall.argument(key);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public long getLongArgument(MethodCall methodCall, String key) {
        if (methodCall != null && methodCall.hasArgument(key)) {
            try {
                return methodCall.argument(key);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Unlike the numeric readers, a key that is present with a null value returns null here, since
     * no unboxing happens; only a null call, a missing key or a failed cast gives "".
     */
    public String getStringArgument(MethodCall methodCall, String key) {
        if (methodCall != null && methodCall.hasArgument(key)) {
            try {
                return methodCall.argument(key);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public boolean isActivityAlive() {
        // True only while an activity is set and it is not finishing.
        return activity != null && !activity.isFinishing();
    }

    public void sendEvent(String evt, Object data) {
        if (channel != null) {
            channel.invokeMethod(evt, data);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public void invokeWithResult(String method, Object arguments, MethodChannel.Result result) {
        if (channel != null) {
            channel.invokeMethod(method, arguments, result);
        }
    }

    public void attachActivity(Activity activity, FlutterEngine flutterEngine) {
        // Passing a null name means only the activity is stored and no channel is created.
        setupChannel(activity, flutterEngine, null);
    }

    public void setupChannel(Activity activity, FlutterEngine flutterEngine, String channelName) {
        this.activity = activity;
        // A null or empty name stops after storing the activity, leaving any channel created
        // earlier as it is.
        if (TextUtils.isEmpty(channelName)) {
            return;
        }
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), channelName);
        // Registers this object as the handler, so incoming calls reach the subclass's
        // onMethodCall.
        channel.setMethodCallHandler(this);
    }

    public void attachEngine(FlutterEngine flutterEngine, String channelName) {
        // Stores a null activity, so plugins attached this way cannot use getActivity or
        // isActivityAlive.
        setupChannel(null, flutterEngine, channelName);
    }

    /**
     * The handler binds to the main looper, so posts from any thread run on the main thread.
     */
    public void postToMainThread(Runnable runnable) {
        if (this.handler == null) {
            this.handler = new Handler(Looper.getMainLooper());
        }
        handler.post(runnable);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
