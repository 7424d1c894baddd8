package app.plugin;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.flutter.FlutterApp;

import app.api.n;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class BytePlugin extends BasePlugin {
    private static final String CHANNEL_NAME = "byte.plugin";

    /**
     * Returns without configuring anything when the app context is unavailable.
     */
    private void initSdk(String appId, String channel) {
        final Context context = FlutterApp.getInstance().getContext();
        if (context == null) return;
        final n appConfig = new n(appId, channel);

        appConfig.k1(0);

        appConfig.Q0(new e.e.a.h_2() {
            @Override
            public void a(String errorInfo, Throwable e) {
            }
        });

        appConfig.k1(0);

        appConfig.w0(false);

        appConfig.P0(false);

        e.e.a.a.I0(true);

        e.e.a.a.L(context, appConfig);
    }

    public void attachToEngine(FlutterEngine flutterEngine) {
        attachEngine(flutterEngine, CHANNEL_NAME);
    }

    /**
     * Every method, known or not, answers null to Dart. login reads uid directly and passes it to
     * both calls, without the fallbacks of the argument helpers.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("initSDK".equals(call.method)) {
            initSdk(getStringArgument(call, "appid"), getStringArgument(call, "appChannel"));
        } else if ("register".equals(call.method)) {
            e.e.a.r.a.j("wechat", true);
        } else if ("login".equals(call.method)) {
            e.e.a.a.Z0((String) call.argument("uid"));
            e.e.a.r.a.g((String) call.argument("uid"), true);
        }
        if (result != null)
            result.success(null);
    }
}
