/*
 * Singleton handler for the "task.method" channel that tracks one reward-ad download task through
 * numeric status codes. Dart calls "queryStatus" with an "event": 0 resets the task, 1 only
 * reports a status, and 2 may act on it by launching the installed package, installing a cached
 * file or loading a new reward ad through TaskLoader. The status comes from this object's flags,
 * ApkManager's state and the app's background time. adId, set by the ad callback, gates all of it,
 * and attachToEngine must run before events reach Dart.
 */
package app.plugin;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.ads.callback.RewardListener;
import app.ads.manager.AdManager;
import app.ads.manager.AdActivityManager;
import app.ads.manager.ApkManager;
import app.ads.model.AdParams;

import com.android.flutter.FlutterApp;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

public class TaskPlugin implements MethodChannel.MethodCallHandler {
    public static final String CHANNEL_NAME = "task.method";

    private MethodChannel channel;
    /**
     * volatile makes the double-checked locking in getInstance see a fully constructed instance
     * from any thread.
     */
    private static volatile TaskPlugin instance;
    /**
     * Seconds of background time after which a pending status 2 becomes 3; nothing in this class
     * reassigns it.
     */
    private int timeoutSeconds = 20;
    /**
     * Request id of the last reward ad; while it is null or empty, computeStatus returns 0.
     */
    private String adId;
    private String currentPackage;
    private boolean isFileCached;
    private boolean isShown;
    private boolean isBlocked;
    private boolean skipAd;
    private boolean isLimited;

    private TaskPlugin() {
    }

    public static TaskPlugin getInstance() {
        if (instance == null) {
            synchronized (TaskPlugin.class) {
                if (instance == null) {
                    instance = new TaskPlugin();
                }
            }
        }
        return instance;
    }

    /**
     * defaultState true is the acting path used by event 2, and false is the read-only path used
     * by event 1. computeStatus runs first, so its side effects (refreshing currentPackage,
     * setting skipAd, writing ApkManager's status) happen even when 5 is returned.
     */
    private int resolveStatus(boolean defaultState, String placementId, String scene, String tips) {
        int status = computeStatus();
        if (this.isLimited) {
            return 5;
        }
        // A 3 latches isBlocked, so every later call returns 3, whatever computeStatus says, until
        // reset clears the flag.
        if (3 == status) {
            isBlocked = true;
        }
        if (isBlocked || 3 == status) {
            return 3;
        }
        if (defaultState) {
            // Status 2 with the package installed: the task is marked shown, event "12" is sent,
            // and the package is launched.
            if (2 == status && ApkManager.getInstance().isPackageInstalled(getContext(), this.currentPackage)) {
                this.isShown = true;
                this.sendEventType("12");
                ApkManager.getInstance().launchPackage(getContext(), this.currentPackage);
                return 2;
            }
            File file = ApkManager.getInstance().findValidFile(adId);
            // Status 1 with a valid cached file for adId: the task is marked cached, which lets
            // computeStatus move to 2 once a package is known; event "10" is sent and installation
            // starts.
            if (1 == status && file != null) {
                this.isFileCached = true;
                this.sendEventType("10");
                ApkManager.getInstance().installApk(getContext(), file);
                return 1;
            }
            // Any other case starts a new ad load and falls through to return the unadjusted
            // status.
            this.loadAd(placementId, scene, tips);
        } else {
            if (TextUtils.isEmpty(adId)) {
                return 0;
            }
            // The read-only path repeats the acting path's checks without side effects.
            if (2 == status && ApkManager.getInstance().isPackageInstalled(getContext(), this.currentPackage)) {
                return 2;
            }
            File file = ApkManager.getInstance().findValidFile(adId);
            // For example, status 2 for package "p", not installed but with a valid file, gives 1;
            // with no file it stays 2.
            if ((1 == status || 2 == status) && file != null) {
                return 1;
            }
            if (4 == status) {
                return 4;
            }
        }
        return status;
    }

    private void invokeEvent(String method, Object data) {
        if (channel != null) {
            channel.invokeMethod(method, data);
        }
    }

    public void sendEventType(String param) {
        invokeEvent("event_type", param);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("queryStatus".equals(call.method)) {
            // The "event" argument is unboxed straight into an int.
            final int event = call.argument("event");
            final String tips = call.argument("tips");
            switch (event) {
                case 0: {
                    // Event 0 clears all task state and always answers with status 0.
                    reset();
                    if (result != null)
                        result.success("{\"status\":\"0\"}");
                }
                break;
                case 1: {
                    if (result != null)
                        result.success("{\"status\":\"" + resolveStatus(false, null, null, tips) + "\"}");
                }
                break;
                case 2: {
                    resolveStatus(true, call.argument("id"), call.argument("scene"), tips);
                }
                break;
                default:
                    if (result != null)
                        result.error("0", "unknown 'event'", null);
                    break;
            }
        }
    }

    private Context getContext() {
        return FlutterApp.getInstance().getContext();
    }

    /**
     * currentPackage is refreshed from ApkManager on every call, even when 0 is returned for a
     * missing ad id.
     */
    private int computeStatus() {
        boolean installDone = ApkManager.getInstance().isInstallDone();
        currentPackage = ApkManager.getInstance().getCurrentPackage();
        if (TextUtils.isEmpty(adId)) {
            return 0;
        }
        File ksFile = ApkManager.getInstance().findFileByType("5");
        File qqFile = ApkManager.getInstance().findFileByType("3");

        // A finished install gives 3 (and sets skipAd) before any timing: for adId "1" when no
        // package is known, and for any id when neither a type "5" nor a type "3" file exists.
        if (("1".equals(adId) && installDone && TextUtils.isEmpty(currentPackage))
                || (installDone && ksFile == null && qqFile == null)) {
            skipAd = true;
            return 3;
        }
        // Background time is truncated to whole seconds: 19999 ms gives 19, still below the
        // 20-second limit, while 20000 ms gives 20 and reaches it.
        int elapsedSeconds = (int) (FlutterApp.getInstance().getBackTimeMillis() / 1000);
        // For adId "1" the checks run in order: ApkManager status 3 with a package, a package with
        // a cached file, then isShown. Each gives 2 until the timeout and 3 after it; otherwise
        // ApkManager status 4 gives 3, and anything else gives 1.
        if ("1".equals(adId)) {
            if (3 == ApkManager.getInstance().getStatus() && !TextUtils.isEmpty(currentPackage)) {
                if (elapsedSeconds >= timeoutSeconds) {
                    return 3;
                }
                return 2;
            }
            if (!TextUtils.isEmpty(currentPackage) && isFileCached) {
                // Writing status 3 back to ApkManager means later calls take the first branch
                // above, even if isFileCached is cleared.
                ApkManager.getInstance().setStatus(3);
                if (elapsedSeconds >= timeoutSeconds) {
                    return 3;
                }
                return 2;
            }
            if (isShown) {
                if (elapsedSeconds >= timeoutSeconds) {
                    return 3;
                }
                return 2;
            }
            if (4 == ApkManager.getInstance().getStatus()) {
                return 3;
            }
            return 1;
        } else {
            // For any other id, a known package gives 2 until the timeout and 3 after it; without
            // a package the status is 1.
            if (!TextUtils.isEmpty(currentPackage)) {
                if (elapsedSeconds >= timeoutSeconds) {
                    return 3;
                }
                return 2;
            }
            return 1;
        }
    }

    private void loadAd(String placementId, String scene, String tips) {
        // Both flags are cleared before the placement check, so even a call with an empty id
        // clears them.
        ApkManager.getInstance().setInstallDone(false);
        ApkManager.getInstance().setDownloadDone(false);
        if (TextUtils.isEmpty(placementId)) {
            return;
        }
        skipAd = false;
        new TaskLoader().load(placementId, scene, tips);
    }

    private void reset() {
        // Clearing adId makes computeStatus return 0 until a new ad supplies an id; skipAd and
        // timeoutSeconds are left as they are.
        adId = null;
        ApkManager.getInstance().reset();
        ApkManager.getInstance().setDownloadDone(false);
        this.isBlocked = false;
        this.isShown = false;
        this.isFileCached = false;
        this.isLimited = false;
    }

    public void attachToEngine(FlutterEngine engine) {
        channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
    }

    /**
     * An inner class, so its ad callbacks can write the outer adId and send events through the
     * outer channel.
     */
    public class TaskLoader {
        private String placementId;

        private TaskLoader() {
        }

        public void load(String placementId, String scene, String tips) {
            this.placementId = placementId;
            AdActivityManager.getInstance()
                    .showRewardWithTips(placementId, scene, tips, new RewardListener() {
                        @Override
                        public void onRewardInfo(AdParams params) {
                            // The listener is removed from AdActivityManager as soon as ad info
                            // arrives.
                            AdActivityManager.getInstance().setListener(null);
                            // A non-empty request id becomes adId; otherwise adId is cleared,
                            // installDone is reset and AdManager's pending handler callbacks are
                            // removed. The reward video is cleared in both cases.
                            if (params != null && !TextUtils.isEmpty(params.getRequestId())) {
                                adId = params.getRequestId();
                            } else {
                                adId = null;
                                ApkManager.getInstance().setInstallDone(false);
                                AdManager.getInstance().removeHandlerCallbacks();
                            }
                            AdManager.getInstance().clearRewardVideo();
                        }

                        @Override
                        public void onClick() {
                            // A click on the ad is forwarded to Dart as event "9".
                            sendEventType("9");
                        }

                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(int code, String message, String extra) {
                        }

                        @Override
                        public void onRewardTips(String scene) {
                        }

                        @Override
                        public void onRewardProgress(int progress) {
                        }

                        @Override
                        public void onRewardVerify() {
                        }
                    });
        }
    }
}
