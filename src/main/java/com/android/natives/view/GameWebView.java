package com.android.natives.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.flutter.FlutterApp;

import io.flutter.plugin.common.MethodChannel;

/**
 * The game's web view: a page's script talks to Flutter through a JavaScript channel, and Flutter
 * loads pages into it through the same MethodChannel.
 */
public class GameWebView extends WebView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MethodChannel channel;

    public GameWebView(Context context) {
        super(context);
    }

    /**
     * Turns JavaScript on and adds the interface jsChannelName, whose postMessage hands the message
     * to Flutter on channelName_channelId; Dart's loadUrl {"url"} on that channel loads a page.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void bindChannel(String jsChannelName, int channelId, String channelName) {
        // The name is channelName, an underscore and channelId: "game" and 3 give "game_3", so
        // each view needs its own id.
        channel = new MethodChannel(FlutterApp.getInstance().getFlutterEngine().getDartExecutor().getBinaryMessenger(), channelName + "_" + channelId);
        channel.setMethodCallHandler((call, result) -> {
            if ("loadUrl".equals(call.method)) {
                loadUrl(call.argument("url"));
                // Replies true once the load is asked for, not when the page has finished.
                result.success(true);
            } else {
                result.notImplemented();
            }
        });
        getSettings().setJavaScriptEnabled(true);
        // Scripts in any page loaded into this view can call postMessage.
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(final String message) {
                // The page calls from its own thread; channels are used on the main thread.
                mainHandler.post(() -> channel.invokeMethod("postMessage", message));
            }
        }, jsChannelName);
    }

    /** Unbinds the channel that bindChannel set, then destroys the view. */
    @Override
    public void destroy() {
        if (channel != null) {
            // Dart calls on this channel stop reaching the view once it is destroyed.
            channel.setMethodCallHandler(null);
        }
        super.destroy();
    }
}
