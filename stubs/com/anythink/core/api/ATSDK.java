// Stand-in for the AnyThink (TopOn) ad SDK's ATSDK (an ad service no registry serves). No ad
// network is reached: a load succeeds once init had a key and a secret and the placement id is
// given, and fails with an AdError that says why otherwise.
package com.anythink.core.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.function.Consumer;

public class ATSDK {
    public static final String NOT_INITIALIZED = "1";
    public static final String NO_PLACEMENT = "2";
    public static final String NOT_READY = "3";

    private static Context context;
    private static boolean initialized;
    private static boolean adLogoVisible;
    private static boolean networkLogDebug;

    public static void init(Context context, String appId, String appKey, Object networkConfig) {
        ATSDK.context = context.getApplicationContext();
        initialized = !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey);
    }

    public static void setAdLogoVisible(boolean visible) {
        adLogoVisible = visible;
    }

    public static void setNetworkLogDebug(boolean debug) {
        networkLogDebug = debug;
    }

    static Context getContext() {
        return context;
    }

    /** Posts a load's outcome to the main thread, as the SDK answers there. */
    public static void load(String placementId, Runnable loaded, Consumer<AdError> failed) {
        final AdError error = !initialized ? new AdError(NOT_INITIALIZED, "SDK not initialized: appId or appKey is empty")
                : TextUtils.isEmpty(placementId) ? new AdError(NO_PLACEMENT, "placementId is empty") : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) {
                loaded.run();
            } else {
                failed.accept(error);
            }
        });
    }
}
