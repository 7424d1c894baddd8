/*
 * Exposes an app-authorization flow on the "alipay.plugin" method channel. An "auth" call reads
 * "appid" and starts the SDK's OpenAuthTask, and the outcome comes back to Dart later as a
 * separate event rather than as the call's reply. attachToEngine must run first so that the
 * activity and channel exist.
 */
package app.plugin;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.alipay.sdk.app.OpenAuthTask;
import com.android.flutter.BaseActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 支付宝授权
 */
public class AlipayPlugin extends BasePlugin {
    private static final String CHANNEL_NAME = "alipay.plugin";

    private void startAuth(String appId) {
        Map<String, String> map = new HashMap<>();
        // appId is appended as given, so a missing "appid" (read as "") still produces a URL, with
        // an empty app_id.
        map.put("url", "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id=" + appId + "&scope=auth_user&state=init");

        // The callback keeps only a weak reference, so a finished activity can be collected; if it
        // is gone when the result arrives, no event is sent at all.
        final WeakReference<Context> activityRef = new WeakReference<Context>(getActivity());
        OpenAuthTask authTask = new OpenAuthTask(getActivity());
        authTask.execute("duozhuan", OpenAuthTask.BizType.AccountAuth, map, new OpenAuthTask.Callback() {
            @Override
            public void onResult(int resultCode, String msg, Bundle bundle) {
                // 9000 授权成功
                Context context = activityRef.get();
                if (context != null) {
                    if (resultCode == 9000) {
                        // On success the "auth_code" from the bundle goes to Dart as
                        // "authSuccess"; any other result code sends msg as "authFailed".
                        String authCode = bundle.getString("auth_code");
                        sendEvent("authSuccess", authCode);
                    } else {
                        sendEvent("authFailed", msg);
                    }
                }
            }
        }, false);
    }

    public void attachToEngine(BaseActivity activity, FlutterEngine engine) {
        setupChannel(activity, engine, CHANNEL_NAME);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // "auth" is not answered through result, because its outcome arrives via sendEvent; every
        // other method is answered with an empty string.
        if ("auth".equals(call.method)) {
            startAuth(getStringArgument(call, "appid"));
        } else if (result != null) {
            result.success("");
        }
    }
}
