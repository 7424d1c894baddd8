/*
 * Wraps an ad SDK in one process-wide object that the app's Flutter side calls to start the SDK
 * and to load and show interstitial, rewarded video, splash, banner and native ads. Interstitial,
 * rewarded video and splash each keep one cached ad object and one current listener in fields. SDK
 * callbacks read those fields when they fire, so a later call that swaps a listener redirects
 * events from an ad already in flight. Cached ads are dropped on failure, close or a clear call,
 * so the next load makes a new request. Rewarded-video click and download callbacks feed
 * ApkManager with download and install state, while banner and native requests go through
 * short-lived loader objects.
 */
package app.ads.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.flutter.FlutterApp;
import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.china.api.ATAppDownloadListener;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialAutoAd;
import com.anythink.interstitial.api.ATInterstitialAutoEventListener;
import com.anythink.interstitial.api.ATInterstitialAutoLoadListener;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.ATNativeNetworkListener;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoAutoAd;
import com.anythink.rewardvideo.api.ATRewardVideoAutoEventListener;
import com.anythink.rewardvideo.api.ATRewardVideoAutoLoadListener;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.anythink.splashad.api.ATSplashAd;
import com.anythink.splashad.api.ATSplashAdExtraInfo;
import com.anythink.splashad.api.ATSplashAdListener;

import app.advert.AdvertPlugin;
import app.ads.callback.BannerNativeListener;
import app.ads.callback.BaseAdListener;
import app.ads.callback.InterstitialListener;
import app.ads.callback.RewardVideoListener;
import app.ads.callback.SplashAdListener;
import app.ads.util.AdLog;
import app.ads.util.AdSizeHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Reached only through getInstance, so every caller shares the same cached ads, listeners, showing
 * flags and handler.
 */
public class AdManager {

    /**
     * Log tag passed to AdLog by the rewarded-video download callbacks in this class.
     */
    public static final String TAG = "AdvertPlugin";

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference before construction has finished.
     */
    private volatile static AdManager instance;

    /**
     * Created lazily by getHandler. While it is still null, removeHandlerCallbacks has nothing to
     * cancel.
     */
    private Handler handler;

    /**
     * Set to true only after ATSDK.init returns, and never reset here. Every later initSdk call is
     * therefore answered with the repeat-init error.
     */
    private boolean sdkInitialized = false;

    /**
     * Cached ad objects for the manual load/show paths. Null means nothing is cached, and the
     * matching load method then builds and requests a new one.
     */
    private ATRewardVideoAd rewardVideoAd;
    private ATInterstitial interstitialAd;
    private ATSplashAd splashAd;
    /**
     * Guards for the auto show paths. While a flag is true, showRewardVideoAd or
     * showInterstitialAd rejects a new call with an "is showing" error.
     */
    private boolean rewardShowing = false;
    private boolean interstitialShowing = false;

    /**
     * Double-checked locking: the unsynchronized first test skips the lock once the instance
     * exists. The second test inside the lock stops two racing threads from each creating one.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    public String getDefaultPlacement() {
        return "0";
    }

    /**
     * Starts the chain init → initWithListener → initWithLogs → initSdk with logging on and no
     * listener. Repeat-init or empty-key failures are then reported to no one.
     */
    public void init(String appKey, String appSecrecy) {
        initWithListener(appKey, appSecrecy, null);
    }

    /**
     * Checks run in a fixed order. A repeat call is rejected first, even when its keys are empty,
     * and only then are the keys checked. Both failures use code 0 and a null tag, and success is
     * signalled through onShow.
     */
    public void initSdk(Context context, String appKey, String appSecrecy, boolean openLog, BaseAdListener baseAdListener) {
        if (sdkInitialized) {
            if (baseAdListener != null) {
                baseAdListener.onError(0, "sdk repeat init", null);
            }
            return;
        }

        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecrecy)) {
            if (baseAdListener != null) {
                baseAdListener.onError(0, "appKey or appSecrecy is avail", null);
            }
            return;
        }

        ATSDK.init(context, appKey, appSecrecy, null);
        // The single openLog flag drives both the ad-logo visibility and the SDK's network debug
        // logging.
        ATSDK.setAdLogoVisible(openLog);
        ATSDK.setNetworkLogDebug(openLog);

        // Set only after init returns, so if ATSDK.init throws, the flag stays false and a retry
        // is still allowed.
        sdkInitialized = true;
        if (baseAdListener != null) {
            baseAdListener.onShow();
        }
    }

    /**
     * Uses the Flutter application's context rather than an activity, so initialization needs no
     * foreground screen.
     */
    public void initWithLogs(String appKey, String appSecrecy, boolean openLog, BaseAdListener baseAdListener) {
        initSdk(FlutterApp.getInstance().getContext(), appKey, appSecrecy, openLog, baseAdListener);
    }

    public void initWithListener(String appKey, String appSecrecy, BaseAdListener baseAdListener) {
        initWithLogs(appKey, appSecrecy, true, baseAdListener);
    }

    /**
     * With a null activity this returns without touching the listener, so a caller waiting on it
     * hears nothing. showInterstitialAd checks the activity before it gets here.
     */
    public void loadInterstitialAuto(Activity activity, String placementId, ATInterstitialAutoLoadListener interstitialAutoLoadListener) {
        if (activity == null) {
            return;
        }
        // When no listener is given, a no-op one is substituted, so the SDK always receives a
        // listener object.
        ATInterstitialAutoAd.init(activity, new String[]{placementId}, interstitialAutoLoadListener == null ? new ATInterstitialAutoLoadListener() {
            @Override
            public void onInterstitialAutoLoaded(String unitId) {
            }

            @Override
            public void onInterstitialAutoLoadFail(String unitId, AdError adError) {
            }
        } : interstitialAutoLoadListener);
    }

    /**
     * One listener shared by the manual and auto interstitial paths. Load, show and setter calls
     * overwrite it, and every SDK callback reads the current value when it fires.
     */
    private InterstitialListener interAdListener = null;

    /**
     * Validates input, then records the callback. A cached object is reported at once through
     * onInterstitialLoaded with no readiness check. Because the object is cached before load()
     * completes, a second call during loading also takes that branch and receives the
     * not-yet-loaded object. Otherwise it creates the ad, attaches the listener and calls load.
     */
    public void loadInterstitial(Context context, String placementId, String ecpm, InterstitialListener callback) {
        if (TextUtils.isEmpty(placementId)) {
            if (callback != null) {
                // The tag is built by string concatenation: an empty id yields "8_2_", and a null
                // id yields "8_2_null".
                callback.onError(0, "postid is empty", "8_2_" + placementId);
            }
            return;
        }

        if (context == null) {
            if (callback != null) {
                callback.onError(0, "context is null", "8_2_" + placementId);
            }
            return;
        }

        // Stored before the cache check, so both the immediate cached report and later SDK events
        // go to the newest callback.
        interAdListener = callback;

        if (interstitialAd != null) {
            if (callback != null) {
                callback.onInterstitialLoaded(interstitialAd);
            }
            return;
        }

        // Assigned before load() so the listener below can pass this object to
        // onInterstitialLoaded. It also makes isInterstitialReady true from this point on.
        interstitialAd = new ATInterstitial(context, placementId);
        interstitialAd.setAdListener(new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                if (interAdListener != null) {
                    interAdListener.onInterstitialLoaded(interstitialAd);
                }
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                if (interAdListener != null) {
                    interAdListener.onError(convertErrorCode(adError), adError.getFullErrorInfo(), "8_2_" + placementId);
                }
                // Dropping the cache after a failed load lets the next loadInterstitial issue a
                // fresh request instead of returning a dead object.
                interstitialAd = null;
            }

            @Override
            public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
                if (interAdListener != null) {
                    interAdListener.onClick();
                }
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo atAdInfo) {
                if (interAdListener != null) {
                    interAdListener.onShow();
                }
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo atAdInfo) {
                if (interAdListener != null) {
                    interAdListener.onClose();
                }
                // Clearing on close makes each loaded interstitial single-use, so
                // showInterstitialWithListener after a close reports "insert ad not exist" until
                // another load.
                interstitialAd = null;
            }

            @Override
            public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {

            }

            @Override
            public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {

            }

            @Override
            public void onInterstitialAdVideoError(AdError adError) {
                if (interAdListener != null) {
                    interAdListener.onError(convertErrorCode(adError), adError.getDesc(), "8_2_" + placementId);
                }
                // A video error also drops the cached ad, matching the load-failure and close
                // handling above.
                interstitialAd = null;
            }

        });
        interstitialAd.load();
    }

    public void showInterstitialDefault(String placementId, InterstitialListener callback) {
        // The fixed DEFAULT_ECPM is passed, the same default used by loadRewardVideoDefault and
        // loadSplashDefault.
        showInterstitialByPost(placementId, AdActivityManager.DEFAULT_ECPM, callback);
    }

    /**
     * Despite its name this only loads. It passes the plugin's current activity to
     * loadInterstitial, and the cached ad is shown later by showInterstitialWithListener or
     * showInterstitial. A null activity is reported as "context is null".
     */
    public void showInterstitialByPost(String placementId, String ecpm, InterstitialListener callback) {
        loadInterstitial(AdvertPlugin.getInstance().getActivity(), placementId, ecpm, callback);
    }

    /**
     * Auto-ad path keyed by placement: check the activity, reject while a show is active, then
     * show if the SDK reports the placement ready. Otherwise it preloads and re-enters this method
     * once the load succeeds.
     */
    public void showInterstitialAd(Activity activity, String placementId, InterstitialListener callback) {
        if (activity == null) {
            if (callback != null) {
                callback.onError(0, "context is null", "8_2_" + placementId);
            }
            return;
        }

        // This rejection returns before the listener is replaced, so the ad already on screen
        // keeps reporting to its own listener.
        if (interstitialShowing) {
            if (callback != null) {
                callback.onError(0, "is showing", "8_2_" + placementId);
            }
            return;
        }

        boolean isInterAdReady = ATInterstitialAutoAd.isAdReady(placementId);

        // The new callback replaces the shared listener, which the manual path reads as well.
        this.interAdListener = callback;

        if (isInterAdReady) {
            // The flag is set before show() rather than in onInterstitialAdShow, so a second call
            // arriving before the SDK reports the show is already rejected.
            interstitialShowing = true;
            ATInterstitialAutoAd.show(activity, placementId, new ATInterstitialAutoEventListener() {
                @Override
                public void onInterstitialAdShow(ATAdInfo atAdInfo) {
                    interstitialShowing = true;
                    if (interAdListener != null) {
                        interAdListener.onShow();
                    }
                }

                @Override
                public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {

                }

                @Override
                public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {

                }

                @Override
                public void onInterstitialAdVideoError(AdError adError) {
                    interstitialShowing = false;
                    if (interAdListener != null) {
                        // Auto-path errors carry a null tag, unlike the manual path's "8_2_" tags.
                        interAdListener.onError(AdSizeHelper.getInstance().mapErrorCode(adError.getCode()), adError.getFullErrorInfo(), null);
                    }
                }

                @Override
                public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
                    interstitialShowing = true;
                    if (interAdListener != null) {
                        interAdListener.onClick();
                    }
                }

                @Override
                public void onInterstitialAdClose(ATAdInfo atAdInfo) {
                    // In the show callbacks, only close and video error reset the flag. Once
                    // either fires, another auto show is allowed.
                    interstitialShowing = false;
                    if (interAdListener != null) {
                        interAdListener.onClose();
                    }
                }
            });

        } else {
            // The else branch never set the showing flag, so the re-entry below passes the guard.
            // If the SDK now reports the placement ready, it takes the show branch.
            loadInterstitialAuto(activity, placementId, new ATInterstitialAutoLoadListener() {
                @Override
                public void onInterstitialAutoLoaded(String unitId) {
                    // Re-enters with the unit id reported by the SDK and whatever listener is
                    // current at that moment, not necessarily the callback passed to the first
                    // call.
                    showInterstitialAd(activity, unitId, interAdListener);
                }

                @Override
                public void onInterstitialAutoLoadFail(String unitId, AdError adError) {
                    // The flag was not raised on this branch, so this simply leaves it false
                    // before reporting the error.
                    interstitialShowing = false;
                    if (interAdListener != null) {
                        interAdListener.onError(AdSizeHelper.getInstance().mapErrorCode(adError.getCode()), adError.getFullErrorInfo(), null);
                    }
                }
            });
        }
    }

    /**
     * Replacing the listener here also redirects events from an interstitial that is already
     * loading or showing.
     */
    public void setInterstitialCallback(InterstitialListener callback) {
        this.interAdListener = callback;
    }

    /**
     * A null callback keeps the stored listener, unlike the load and auto-show methods, which
     * overwrite it. Errors carry the bare "8_2" tag because no placement id is known here.
     */
    public void showInterstitialWithListener(Activity activity, InterstitialListener callback) {
        if (callback != null) {
            this.interAdListener = callback;
        }
        if (activity == null || activity.isFinishing()) {
            if (interAdListener != null) {
                interAdListener.onError(0, "activity is destroy", "8_2");
            }
            return;
        }
        if (interstitialAd == null) {
            if (interAdListener != null) {
                interAdListener.onError(0, "insert ad not exist", "8_2");
            }
            return;
        }
        try {
            // Any Throwable from show() is reported through the listener first. Then
            // clearInterstitial drops both the ad and the listener, so later events from this ad
            // reach no one.
            interstitialAd.show(activity);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (interAdListener != null) {
                interAdListener.onError(0, throwable.getMessage(), "8_2");
            }
            clearInterstitial();
        }
    }

    /**
     * Shows with whatever listener an earlier load or setter stored.
     */
    public void showInterstitial(Activity activity) {
        showInterstitialWithListener(activity, null);
    }

    /**
     * A null error maps to 0. Otherwise the SDK code is translated by AdSizeHelper.mapErrorCode,
     * which the auto paths call directly.
     */
    private int convertErrorCode(AdError adError) {
        if (adError == null) return 0;
        return AdSizeHelper.getInstance().mapErrorCode(adError.getCode());
    }

    /**
     * Same contract as loadInterstitialAuto: a null activity returns silently, and a null listener
     * is replaced by a no-op one.
     */
    public void loadRewardVideoAuto(Activity activity, String placementId, ATRewardVideoAutoLoadListener rewardVideoAutoLoadListener) {
        if (activity == null) {
            return;
        }
        ATRewardVideoAutoAd.init(activity, new String[]{placementId}, rewardVideoAutoLoadListener == null ? new ATRewardVideoAutoLoadListener() {
            @Override
            public void onRewardVideoAutoLoaded(String unitId) {
            }

            @Override
            public void onRewardVideoAutoLoadFail(String unitId, AdError adError) {
            }
        } : rewardVideoAutoLoadListener);
    }

    /**
     * Current rewarded-video listener, shared by the manual and auto paths and read by every SDK
     * callback when it fires. It is set to null on close and by clearRewardVideo.
     */
    private RewardVideoListener rewardCallback = null;

    /**
     * Unlike the interstitial path, the cache is reused only when the SDK reports it ready. A
     * cached but unready ad is replaced by a new object built on the Flutter application context.
     */
    public void loadRewardVideo(String placementId, String ecpm, RewardVideoListener callback) {
        if (TextUtils.isEmpty(placementId)) {
            if (callback != null) {
                callback.onError(0, "postid is empty", "8_4_" + placementId);
            }
            return;
        }

        rewardCallback = callback;

        if (rewardVideoAd != null && rewardVideoAd.isAdReady()) {
            if (rewardCallback != null) {
                rewardCallback.onRewardVideoLoaded(rewardVideoAd);
            }
            return;
        }
        rewardVideoAd = new ATRewardVideoAd(FlutterApp.getInstance().getContext(), placementId);
        rewardVideoAd.setAdListener(new ATRewardVideoListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                if (rewardCallback != null) {
                    rewardCallback.onRewardVideoLoaded(rewardVideoAd);
                }
            }

            @Override
            public void onRewardedVideoAdFailed(AdError adError) {
                // Clears the ad before reporting. clearRewardVideo after the callback then also
                // drops the listener, so the next load starts with no cached state.
                rewardVideoAd = null;
                if (rewardCallback != null) {
                    rewardCallback.onError(convertErrorCode(adError), adError.getFullErrorInfo(), "8_4_" + placementId);
                }
                clearRewardVideo();
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
                // On play start, the network firm id is mapped through ApkManager and passed to
                // AdActivityManager as the extra tag.
                AdActivityManager.getInstance().setExtraTag(ApkManager.getInstance().mapTypeCode(atAdInfo.getNetworkFirmId()));
                if (rewardCallback != null) {
                    rewardCallback.onShow();
                }
            }

            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {

            }

            @Override
            public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
                rewardVideoAd = null;
                if (rewardCallback != null) {
                    rewardCallback.onError(convertErrorCode(adError), adError.getDesc(), "8_4_" + placementId);
                }
                clearRewardVideo();
            }

            @Override
            public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
                // Close drops both the ad and the listener, the same end state as
                // clearRewardVideo, but only after onClose has been delivered.
                rewardVideoAd = null;
                if (rewardCallback != null) {
                    rewardCallback.onClose();
                }
                rewardCallback = null;
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
                //点击
                int networkFirmId = atAdInfo.getNetworkFirmId();
                // For two specific network firm ids, ApkManager's file list for the matching
                // download directory is refreshed from listSortedFiles. Any other id sets status
                // -1 instead.
                if (8 == networkFirmId) {
                    ApkManager.getInstance().setQqFiles(ApkManager.getInstance().listSortedFiles(ApkManager.qqDownloadDir, "3"));
                } else if (28 == networkFirmId) {
                    ApkManager.getInstance().setKsFiles(ApkManager.getInstance().listSortedFiles(ApkManager.ksAdDownloadDir, "5"));
                } else {
                    ApkManager.getInstance().setStatus(-1);
                }

                AdActivityManager.getInstance().setExtraTag(ApkManager.getInstance().mapTypeCode(networkFirmId));

                // After 20 seconds on the main looper, the download is marked done if nothing has
                // marked it yet. removeHandlerCallbacks cancels this while it is still pending.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!ApkManager.getInstance().isDownloadDone()) {
                            ApkManager.getInstance().setDownloadDone(true);
                        }
                    }
                }, 20000);
                if (rewardCallback != null) {
                    rewardCallback.onClick();
                }
            }

            @Override
            public void onReward(ATAdInfo atAdInfo) {
                if (rewardCallback != null) {
                    rewardCallback.onRewardVerify();
                }
            }
        });
        // Every download event sets the triggered flag. Start, pause and failure set status 1,
        // finish sets 2, and install sets 3 or 4. Start and finish both add the file name to
        // ApkManager's pending files.
        rewardVideoAd.setAdDownloadListener(new ATAppDownloadListener() {
            @Override
            public void onDownloadStart(ATAdInfo atAdInfo, long totalBytes, long currBytes, String fileName, String appName) {
                AdLog.log(AdManager.TAG, "onDownloadStart:" + atAdInfo.toString()
                        + "\nonDownloadStart: totalBytes: " + totalBytes + "\n"
                        + "currBytes:" + currBytes + "\n"
                        + "fileName:" + fileName + "\n"
                        + "appName:" + appName);
                ApkManager.getInstance().setDownloadTriggered(true);
                ApkManager.getInstance().addPendingFile(fileName);
                ApkManager.getInstance().setStatus(1);
            }

            @Override
            public void onDownloadUpdate(ATAdInfo atAdInfo, long totalBytes, long currBytes, String fileName, String appName) {
                AdLog.log(AdManager.TAG, "onDownloadUpdate:" + atAdInfo.toString()
                        + "\nonDownloadUpdate: totalBytes: " + totalBytes + "\n"
                        + "currBytes:" + currBytes + "\n"
                        + "fileName:" + fileName + "\n"
                        + "appName:" + appName);

                ApkManager.getInstance().setDownloadTriggered(true);

            }

            @Override
            public void onDownloadPause(ATAdInfo atAdInfo, long totalBytes, long currBytes, String fileName, String appName) {
                AdLog.log(AdManager.TAG, "onDownloadPause:" + atAdInfo.toString()
                        + "\nonDownloadPause: totalBytes: " + totalBytes + "\n"
                        + "currBytes:" + currBytes + "\n"
                        + "fileName:" + fileName + "\n"
                        + "appName:" + appName);
                ApkManager.getInstance().setDownloadTriggered(true);
                ApkManager.getInstance().setStatus(1);

            }

            @Override
            public void onDownloadFinish(ATAdInfo atAdInfo, long totalBytes, String fileName, String appName) {
                AdLog.log(AdManager.TAG, "onDownloadFinish:" + atAdInfo.toString()
                        + "\nonDownloadFinish: totalBytes: " + totalBytes + "\n"
                        + "fileName:" + fileName + "\n"
                        + "appName:" + appName);
                ApkManager.getInstance().setDownloadTriggered(true);
                ApkManager.getInstance().setStatus(2);
                ApkManager.getInstance().addPendingFile(fileName);
            }

            @Override
            public void onDownloadFail(ATAdInfo atAdInfo, long totalBytes, long currBytes, String fileName, String appName) {
                AdLog.log(AdManager.TAG, "onDownloadFail:" + atAdInfo.toString()
                        + "\nonDownloadFail: totalBytes: " + totalBytes + "\n"
                        + "currBytes:" + currBytes + "\n"
                        + "fileName:" + fileName + "\n"
                        + "appName:" + appName);
                ApkManager.getInstance().setDownloadTriggered(true);
                ApkManager.getInstance().setStatus(1);
            }

            @Override
            public void onInstalled(ATAdInfo atAdInfo, String fileName, String appName) {

                AdLog.log(AdManager.TAG, "onInstalled:" + atAdInfo.toString()
                        + "\nonInstalled:\n"
                        + "fileName:" + fileName + "\n"
                        + "appName:" + appName + "\n"
                        + "getAddInstallAppName : " + ApkManager.getInstance().getCurrentPackage());

                // An install event with an empty file name is only logged and does not set the
                // triggered flag.
                if (!TextUtils.isEmpty(fileName)) {
                    ApkManager.getInstance().setDownloadTriggered(true);
                } else {
                    AdLog.log(AdManager.TAG, "loadRewardVideo-->重复安装");
                }
                // Status 4 when either the file name or ApkManager's current package is empty,
                // status 3 when both are present. The install-done flag is set in either case.
                if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(ApkManager.getInstance().getCurrentPackage())) {
                    ApkManager.getInstance().setStatus(4);
                } else {
                    ApkManager.getInstance().setStatus(3);
                }
                ApkManager.getInstance().setInstallDone(true);
            }
        });
        rewardVideoAd.load();
    }

    public void loadRewardVideoDefault(String placementId, RewardVideoListener callback) {
        loadRewardVideo(placementId, AdActivityManager.DEFAULT_ECPM, callback);
    }

    /**
     * Auto path mirroring showInterstitialAd. Here, though, rewardShowing is raised only in the
     * play-start, click and reward callbacks, so two calls made before playback starts both pass
     * the guard.
     */
    public void showRewardVideoAd(Activity activity, String placementId, RewardVideoListener callback) {
        if (activity == null) {
            if (callback != null) {
                callback.onError(0, "context is null", "8_4_" + placementId);
            }
            return;
        }
        if (rewardShowing) {
            if (callback != null) {
                callback.onError(0, "is showing", "8_4_" + placementId);
            }
            return;
        }

        boolean isRewardVideoReady = ATRewardVideoAutoAd.isAdReady(placementId);

        // Set after the guards, so rejected calls leave the listener of the active ad in place.
        rewardCallback = callback;

        if (isRewardVideoReady) {
            ATRewardVideoAutoAd.show(activity, placementId, new ATRewardVideoAutoEventListener() {
                @Override
                public void onRewardedVideoAdPlayStart(ATAdInfo adInfo) {
                    rewardShowing = true;
                    if (rewardCallback != null) {
                        // Play start is reported through onVideoMessage("0"), not onShow as on the
                        // manual path.
                        rewardCallback.onVideoMessage("0");
                    }
                }

                @Override
                public void onRewardedVideoAdPlayEnd(ATAdInfo adInfo) {

                }

                @Override
                public void onRewardedVideoAdPlayFailed(AdError error, ATAdInfo adInfo) {
                    rewardShowing = false;
                    if (rewardCallback != null) {
                        rewardCallback.onError(AdSizeHelper.getInstance().mapErrorCode(error.getCode()), error.getFullErrorInfo(), "8_4_" + placementId);
                    }
                }

                @Override
                public void onRewardedVideoAdClosed(ATAdInfo adInfo) {
                    // Close and play failure are the only show callbacks that lower the flag and
                    // allow another auto show.
                    rewardShowing = false;
                    if (rewardCallback != null) {
                        rewardCallback.onClose();
                    }
                }

                @Override
                public void onRewardedVideoAdPlayClicked(ATAdInfo adInfo) {
                    rewardShowing = true;
                    if (rewardCallback != null) {
                        rewardCallback.onClick();
                    }
                }

                @Override
                public void onReward(ATAdInfo adInfo) {
                    rewardShowing = true;
                    if (rewardCallback != null) {
                        rewardCallback.onRewardVerify();
                    }
                }
            });

        } else {
            loadRewardVideoAuto(activity, placementId, new ATRewardVideoAutoLoadListener() {
                @Override
                public void onRewardVideoAutoLoaded(String unitId) {
                    // Re-entry works as on the interstitial path. rewardShowing is still false, so
                    // the guard passes and the now-ready placement is shown with the current
                    // listener.
                    showRewardVideoAd(activity, unitId, rewardCallback);
                }

                @Override
                public void onRewardVideoAutoLoadFail(String unitId, AdError adError) {
                    rewardShowing = false;
                    if (rewardCallback != null) {
                        rewardCallback.onError(AdSizeHelper.getInstance().mapErrorCode(adError.getCode()), adError.getFullErrorInfo(), "8_4_" + placementId);
                    }
                }
            });
        }
    }

    /**
     * Also redirects events from a rewarded ad that is already loading or showing.
     */
    public void setRewardCallback(RewardVideoListener callback) {
        this.rewardCallback = callback;
    }

    /**
     * Stores the callback, even a null one, only after the activity check. It then shows the
     * cached ad with no readiness check, so a request that is still loading is shown as it stands.
     */
    public void showLoadedRewardVideo(Activity activity, RewardVideoListener callback) {
        if (activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onError(0, "activity is destroy", "8_4");
            }
            return;
        }
        this.rewardCallback = callback;
        if (rewardVideoAd == null) {
            if (callback != null) {
                callback.onError(0, "reward ad not exist", "8_4");
            }
            return;
        }
        rewardVideoAd.show(activity);
    }

    /**
     * True from the moment loadInterstitial creates the ad object, before its load completes,
     * until a failure, close or clearInterstitial clears it.
     */
    public boolean isInterstitialReady() {
        return interstitialAd != null;
    }

    /**
     * Banners are not cached. Each call builds a fresh BannerAdLoader with its own view and
     * callback, and the context is not checked here.
     */
    public void loadBanner(Context context, String placementId, float width, float height, BannerNativeListener callback) {
        if (TextUtils.isEmpty(placementId)) {
            if (callback != null) {
                callback.onError(0, "postid is empty", "8_3_" + placementId);
            }
            return;
        }

        new BannerAdLoader().loadBanner(context, placementId, width, height, callback);
    }

    /**
     * Rejects an empty id first, then a missing or finishing activity. Each call uses a fresh
     * NativeAdLoader.
     */
    public void loadNativeAd(Activity activity, String placementId, int num, float width, BannerNativeListener callback) {
        if (TextUtils.isEmpty(placementId)) {
            if (callback != null) {
                callback.onError(0, "postid is empty", "8_1_" + placementId);
            }
            return;
        }

        if (activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onError(0, "activity is destroy", "8_1_" + placementId);
            }
            return;
        }
        new NativeAdLoader().loadNative(activity, placementId, num, width, callback);
    }

    public void loadSplashDefault(String placementId, SplashAdListener callback) {
        loadSplash(placementId, AdActivityManager.DEFAULT_ECPM, callback);
    }

    private SplashAdListener splashCallback = null;

    /**
     * Reports a cached splash at once through onSuccess. Otherwise it builds a splash on the
     * Flutter application context and requests it with size extras.
     */
    public void loadSplash(String placementId, String ecpm, SplashAdListener callback) {
        if (TextUtils.isEmpty(placementId)) {
            if (callback != null) {
                callback.onError(0, "postid is empty", "8_6_" + placementId);
            }
            return;
        }

        splashCallback = callback;

        if (splashAd != null) {
            if (callback != null) {
                callback.onSuccess(splashAd);
            }
            return;
        }
        splashAd = new ATSplashAd(FlutterApp.getInstance().getContext(), placementId, new ATSplashAdListener() {

            @Override
            public void onAdLoaded(boolean isTimeout) {
                //广告加载成功
                if (splashCallback != null) {
                    // onSuccess is reported whether or not isTimeout is set.
                    splashCallback.onSuccess(splashAd);
                }
            }

            @Override
            public void onNoAdError(AdError adError) {
                //广告加载失败
                if (splashCallback != null) {
                    splashCallback.onError(convertErrorCode(adError), adError.getFullErrorInfo(), "8_6_" + placementId);
                }
                // Load failure, dismiss and timeout all end with clearSplash, so the next
                // loadSplash builds a new ad instead of returning this one.
                clearSplash();
            }

            @Override
            public void onAdShow(ATAdInfo entity) {
                //广告开始展示
                if (splashCallback != null) {
                    splashCallback.onShow();
                }
            }

            @Override
            public void onAdClick(ATAdInfo entity) {
                //广告被点击
                if (splashCallback != null) {
                    splashCallback.onClick();
                }
            }

            @Override
            public void onAdDismiss(ATAdInfo entity, ATSplashAdExtraInfo splashAdExtraInfo) {
                //广告被关闭
                if (splashCallback != null) {
                    splashCallback.onClose();
                }
                clearSplash();
            }

            @Override
            public void onAdLoadTimeout() {
                //开屏广告加载超时
                if (splashCallback != null) {
                    splashCallback.onTimeOut();
                }
                clearSplash();
            }
        }, null);

        Map<String, Object> localMap = new HashMap<>();
        // Width and height are taken from AdSizeHelper as they are, without the dpToPx conversion
        // that the banner and native loaders apply.
        localMap.put("key_width", AdSizeHelper.getInstance().getWidth());
        localMap.put("key_height", AdSizeHelper.getInstance().getHeight());
        splashAd.setLocalExtra(localMap);
        splashAd.loadAd();
    }

    /**
     * Null before any load and after any event that calls clearSplash.
     */
    public ATSplashAd getSplashAd() {
        return splashAd;
    }

    /**
     * Dropping the listener together with the ad means late callbacks from the old splash reach no
     * listener.
     */
    public void clearSplash() {
        splashAd = null;
        splashCallback = null;
    }

    public void clearRewardVideo() {
        rewardVideoAd = null;
        rewardCallback = null;
    }

    public void clearInterstitial() {
        interstitialAd = null;
        interAdListener = null;
    }

    /**
     * A null token removes every pending runnable and message on this handler, including the
     * delayed download-done check.
     */
    public void removeHandlerCallbacks() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The handler is created lazily and bound to the main looper, whichever thread first calls this
     * method. It is reused after that, so posted runnables always run on the main thread.
     */
    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Also redirects events from a splash that is already loading or showing.
     */
    public void setSplashCallback(SplashAdListener callback) {
        this.splashCallback = callback;
    }

    /**
     * Inner, non-static class so its listener can call the outer convertErrorCode. The private
     * constructor means only AdManager creates instances.
     */
    public class BannerAdLoader {

        private BannerNativeListener nativeCallback;
        private ATBannerView bannerView;

        private BannerAdLoader() {
        }

        public void loadBanner(Context context, String placementId, float width, float height, BannerNativeListener callback) {
            this.nativeCallback = callback;

            bannerView = new ATBannerView(context);
            bannerView.setPlacementId(placementId);

            Map<String, Object> localMap = new HashMap<>();
            // Width and height are converted from dp to px for both the SDK extras and the view's
            // layout. For example, height 0 gives a WRAP_CONTENT layout height, while key_height
            // still gets dpToPx(0).
            localMap.put("key_width", AdSizeHelper.getInstance().dpToPx(width));
            localMap.put("key_height", AdSizeHelper.getInstance().dpToPx(height));
            bannerView.setLocalExtra(localMap);
            bannerView.setLayoutParams(new FrameLayout.LayoutParams(
                    AdSizeHelper.getInstance().dpToPx(width),
                    height > 0 ? AdSizeHelper.getInstance().dpToPx(height) : ViewGroup.LayoutParams.WRAP_CONTENT));

            bannerView.setBannerAdListener(new ATBannerListener() {

                @Override
                public void onBannerLoaded() {
                    //Banner广告加载完成
                    if (nativeCallback != null) {
                        nativeCallback.onBannerLoaded(bannerView);
                    }
                }

                @Override
                public void onBannerFailed(AdError adError) {
                    //Banner广告加载失败
                    if (nativeCallback != null) {
                        nativeCallback.onError(convertErrorCode(adError), adError.getFullErrorInfo(), "8_3_" + placementId);
                    }
                    // Failure and close drop the view reference, so this loader no longer holds
                    // that banner.
                    bannerView = null;
                }

                @Override
                public void onBannerClicked(ATAdInfo entity) {
                    //Banner被点击
                }

                @Override
                public void onBannerShow(ATAdInfo entity) {
                    //Banner开始展示
                }

                @Override
                public void onBannerClose(ATAdInfo entity) {
                    //Banner被关闭
                    if (nativeCallback != null) {
                        nativeCallback.onClose();
                    }
                    bannerView = null;
                }

                @Override
                public void onBannerAutoRefreshed(ATAdInfo entity) {
                    //Banner自动刷新成功
                }

                @Override
                public void onBannerAutoRefreshFail(AdError adError) {
                    //Banner自动刷新失败
                }
            });
            // 开始banner广告的请求
            bannerView.loadAd();
        }
    }

    /**
     * Inner, non-static class for one native request. Its listener reports the loaded ATNative
     * object itself rather than a view.
     */
    public class NativeAdLoader {

        private BannerNativeListener callback;
        private ATNative nativeAd;

        private NativeAdLoader() {
        }

        public void loadNative(Activity activity, String placementId, int num, float width, BannerNativeListener callback) {
            this.callback = callback;
            // Inside the listener, callback refers to the method parameter, which shadows the
            // field of the same name.
            nativeAd = new ATNative(activity, placementId, new ATNativeNetworkListener() {
                @Override
                public void onNativeAdLoaded() {
                    if (callback != null) {
                        callback.onNativeLoaded(nativeAd);
                    }
                }

                @Override
                public void onNativeAdLoadFail(AdError adError) {
                    // On failure the ad reference is dropped before the error is reported.
                    nativeAd = null;
                    if (callback != null) {
                        callback.onError(convertErrorCode(adError), adError.getFullErrorInfo(), "8_1_" + placementId);
                    }
                }
            });

            // 计算好广告的参数
            Map<String, Object> localMap = new HashMap<>();
            localMap.put("key_width", AdSizeHelper.getInstance().dpToPx(width));
            // Only the width is set, converted from dp to px, and the height extra is fixed at 0.
            // The num argument is not passed to the request.
            localMap.put("key_height", 0);
            nativeAd.setLocalExtra(localMap);

            // 开始请求原生广告
            nativeAd.makeAdRequest();
        }

    }

}
