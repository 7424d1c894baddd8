/*
 * Connects the "mq.plugin" channel to a customer-chat SDK. "initSDK" initialises MQConfig with an
 * app id and installs lifecycle hooks for the SDK's conversation screen, and "show" opens that
 * screen with client info sent from Dart. Both need the activity passed to attachToEngine; without
 * it they return silently. Every call is answered with true, whether it did anything or failed.
 */
package app.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.meiqia.core.MQManager;
import com.meiqia.core.callback.OnInitCallback;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;
import com.meiqia.meiqiasdk.callback.MQActivityLifecycleCallback;
import com.meiqia.meiqiasdk.util.MQConfig;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class MeiqiaPlugin extends BasePlugin {
    private static final String CHANNEL_NAME = "mq.plugin";

    private void initMeiqia(String appId) {
        // An empty or absent "id" skips initialisation entirely.
        if (TextUtils.isEmpty(appId)) return;
        if (this.activity == null) return;

        // The SDK gets the application context rather than the activity, and both init callbacks
        // are empty, so success or failure is never reported to Dart.
        MQConfig.init(this.activity.getApplicationContext(), appId, new OnInitCallback() {
            @Override
            public void onSuccess(String clientId) {
                //成功回调
            }

            @Override
            public void onFailure(int code, String message) {
                //失败回调
            }
        });

        // These hooks tie the chat service to the conversation screen: it is opened when the
        // screen starts and closed when it stops, so the service runs only while that screen is
        // visible.
        MQConfig.setActivityLifecycleCallback(new MQActivityLifecycleCallback() {
            @Override
            public void onActivityCreated(MQConversationActivity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStopped(MQConversationActivity activity) {
                // A null activity is skipped, since its application context is needed to reach
                // MQManager.
                if (activity != null) {
                    MQManager.getInstance(activity.getApplicationContext()).closeMeiqiaService();
                }
            }

            @Override
            public void onActivityStarted(MQConversationActivity activity) {
                if (activity != null) {
                    MQManager.getInstance(activity.getApplicationContext()).openMeiqiaService();
                }
            }

            @Override
            public void onActivityResumed(MQConversationActivity activity) {

            }

            @Override
            public void onActivityPaused(MQConversationActivity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(MQConversationActivity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(MQConversationActivity activity) {

            }
        });

    }

    private void showConversation(HashMap<String, String> info) {
        if (activity == null) return;

        // 初始化聊天界面
        Intent intent = new MQIntentBuilder(activity)
                .updateClientInfo(info)
                .build();
        activity.startActivity(intent);
    }

    public void attachToEngine(Activity activity, FlutterEngine flutterEngine) {
        setupChannel(activity, flutterEngine, CHANNEL_NAME);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("initSDK".equals(call.method)) {
            initMeiqia(getStringArgument(call, "id"));
        } else if ("show".equals(call.method) && call.hasArgument("info")) {
            // A value that is not a string map fails its cast inside this try, as does any failure
            // to start the activity; both are only printed.
            try {
                showConversation(call.argument("info"));
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        if (result != null)
            result.success(true);
    }
}
