// Stand-in for the Meiqia SDK's MQConfig: checks the app key and keeps the chat screen's
// lifecycle callback. No chat server is reached: the client id is made from the app key.
package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.meiqia.core.callback.OnInitCallback;
import com.meiqia.meiqiasdk.callback.MQActivityLifecycleCallback;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MQConfig {
    private static MQActivityLifecycleCallback lifecycleCallback;

    public static void init(Context context, String appKey, OnInitCallback callback) {
        if (TextUtils.isEmpty(appKey)) {
            callback.onFailure(400, "appKey is empty");
            return;
        }
        callback.onSuccess(UUID.nameUUIDFromBytes(appKey.getBytes(StandardCharsets.UTF_8)).toString());
    }

    public static void setActivityLifecycleCallback(MQActivityLifecycleCallback callback) {
        lifecycleCallback = callback;
    }

    public static MQActivityLifecycleCallback getActivityLifecycleCallback() {
        return lifecycleCallback;
    }
}
