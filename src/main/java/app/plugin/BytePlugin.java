/*
 * Bridges the "byte.plugin" channel to an analytics logger. "initSDK" builds an AppConfig from
 * "appid" and "appChannel" and initialises AppLog, "register" reports an account registration, and
 * "login" sets the user id and reports a login. Every call, known or not, is answered with null.
 */
package app.plugin;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.flutter.FlutterApp;

import app.api.AccountEvents;
import app.api.AppConfig;
import app.api.AppLog;
import app.api.ErrorCallback;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class BytePlugin extends BasePlugin {
    private static final String CHANNEL_NAME = "byte.plugin";

    private void initSdk(String appId, String channel) {
        final Context context = FlutterApp.getInstance().getContext();
        // Without an application context, initialisation quietly does nothing, yet the call is
        // still answered with success.
        if (context == null) return;
        final AppConfig appConfig = new AppConfig(appId, channel);

        // All settings go onto appConfig before initLogger, which receives the finished config;
        // errors reported to the callback are ignored.
        appConfig.setLogLevel(0);

        appConfig.setErrorCallback(new ErrorCallback() {
            @Override
            public void onError(String errorInfo, Throwable e) {
            }
        });

        appConfig.setAbEnabled(false);

        appConfig.setAutoTrackEnabled(false);

        AppLog.setLogEnabled(true);

        AppLog.initLogger(context, appConfig);
    }

    public void attachToEngine(FlutterEngine flutterEngine) {
        attachEngine(flutterEngine, CHANNEL_NAME);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("initSDK".equals(call.method)) {
            initSdk(getStringArgument(call, "appid"), getStringArgument(call, "appChannel"));
        } else if ("register".equals(call.method)) {
            AccountEvents.register("wechat", true);
        } else if ("login".equals(call.method)) {
            // The raw "uid" argument is used twice: first as the logger's unique user id, then in
            // the login event.
            AppLog.setUserUniqueId(call.argument("uid"));
            AccountEvents.login(call.argument("uid"), true);
        }
        if (result != null)
            result.success(null);
    }
}
