/*
 * Bridges Flutter method calls to native ad display, preloading, platform views and ad logging.
 * The singleton's onMethodCall turns method names into numeric type codes ("6" splash, "2"
 * interstitial, "4" reward video) and passes them through the showAdvert overloads. Each show
 * builds a new ChannelPlugin subclass that opens its own MethodChannel and forwards the ad's
 * lifecycle callbacks to Dart as events such as didShow, didClose and didError, with JSON text as
 * the payload. registerPlatformViews sets up the main channel and the native and banner view
 * factories, and the report methods send an adLog JSON event to Dart.
 */
package app.advert;

import android.content.Context;
import android.text.TextUtils;

import com.android.flutter.BaseActivity;
import com.android.flutter.FlutterApp;
import com.android.natives.mod.widget.Express;
import com.anythink.interstitial.api.ATInterstitial;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.ads.callback.InterstitialListener;
import app.ads.callback.RewardListener;
import app.ads.manager.AdManager;
import app.ads.manager.AdActivityManager;
import app.ads.model.AdParams;
import app.ads.model.AdSlotConfig;
import app.ads.util.AdLog;
import app.ads.util.AdSizeHelper;
import app.advert.core.ads.view.ExpressPlatformView;
import app.plugin.BasePlugin;

/**
 * 广告统一管理插件
 */
@SuppressWarnings({"ALL", "SameParameterValue"})
public class AdvertPlugin extends BasePlugin {

    /**
     * 主渠道
     */
    private static final String MAIN_CHANNEL = "advert.plugin";
    /**
     * 开屏广告渠道
     */
    private static final String SPLASH_CHANNEL = "advert.splash.plugin";
    /**
     * 插屏广告渠道
     */
    private static final String TABLE_CHANNEL = "advert.table.plugin";

    /**
     * 视频广告渠道
     */
    private static final String VIDEO_CHANNEL = "advert.video.plugin";
    /**
     * 原生广告渠道
     */
    private static final String NATIVE_CHANNEL = "advert.native.plugin";

    /**
     * 横幅广告渠道
     */
    private static final String BANNER_CHANNEL = "advert.banner.plugin";

    // Volatile so that the double-checked locking in getInstance never hands out a reference to a
    // half-built plugin on another thread.
    private static volatile AdvertPlugin instance;

    // Lazily creates the one shared plugin. The second null check inside the lock stops two
    // threads that both saw null from each building an instance.
    public static AdvertPlugin getInstance() {
        if (instance == null) {
            synchronized (AdvertPlugin.class) {
                if (instance == null) {
                    instance = new AdvertPlugin();
                }
            }
        }
        return instance;
    }

    // Fixes gravity at 0 and forwards the delay. For example, showAdvert("4", id, scene, msg, 3)
    // ends in showAdvertWithDelay with gravity 0 and delaySecond 3.
    private void showAdvert(String type, String id, String scene, String msg, int delaySecond) {
        showAdvertWithDelay(type, id, scene, msg, 0, delaySecond);
    }

    // Uses scene "0" when the caller gives none, then falls through the overload chain to
    // showAdvertWithDelay with null tips and 0 delay.
    private void showAdvertDefault(String type, String id) {
        showAdvertWithScene(type, id, "0");
    }

    // Drops the tip text (null), so a reward video opened this way shows no tips message.
    private void showAdvertWithScene(String type, String id, String scene) {
        showAdvertWithTips(type, id, scene, null);
    }

    // Sets the delay to 0 seconds. Of these overloads, only showAdvertWithDelay can carry a
    // caller-supplied gravity.
    private void showAdvertWithTips(String type, String id, String scene, String msg) {
        showAdvert(type, id, scene, msg, 0);
    }

    // Final step of every showAdvert overload. It picks the ad kind from the type code and starts
    // a new per-kind ChannelPlugin, so each show gets a fresh listener bound to its own id.
    private void showAdvertWithDelay(String type, String id, String scene, String msg, int gravity, int delaySecond) {
        AdLog.debug(TAG, "showAdv-->adType:" + type + ",adPost:" + id + ",scene:" + scene + ",delaySecond:" + delaySecond + ",tips:" + msg + ",gravity:" + gravity);
        // A missing type or id ends the call silently. Flutter still receives true from
        // onMethodCall.
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) return;
        // 6:开屏 4:激励视频 2:插屏
        if ("6".equals(type)) {
            // A type code other than 6, 4 or 2 reaches none of these branches and shows nothing.
            new SplashPlugin().showSplash(id, scene);
        } else if ("4".equals(type)) {
            new VideoPlugin().showRewardVideo(id, scene, msg, gravity, delaySecond);
        } else if ("2".equals(type)) {
            new TablePlugin().showInterstitial(id, scene);
        }
    }

    // Warms the ad cache for a type code without showing anything. Splash loads with null
    // callbacks, and interstitial and reward video load against the current activity with no
    // listener, so Dart learns nothing of the load result.
    private void preloadAd(String type, String id) {
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) return;
        // 6:开屏 2:插屏 4:激励视频
        if ("6".equals(type)) {
            AdManager.getInstance().loadSplash(id, null, null);
        } else if ("2".equals(type)) {
            AdManager.getInstance().loadInterstitialAuto(getActivity(), id, null);
        } else if ("4".equals(type)) {
            AdManager.getInstance().loadRewardVideoAuto(getActivity(), id, null);
        }
    }

    // Entry point for the main channel. Arguments are read by key, for example "video" takes id,
    // scene, tips, gravity and delaySecond, and each method routes to the matching show or preload
    // path.
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The initSDK arguments are logged as *** so the key and secret never reach the log.
        AdLog.debug(TAG, "onMethodCall:call-->method:" + call.method + ",arguments:" + ("initSDK".equals(call.method) ? "***" : call.arguments));
        if ("initSDK".equals(call.method)) {
            new InitPlugin().initSdk(getStringArgument(call, "key"), getStringArgument(call, "sec"));
        } else if ("splash".equals(call.method)) {
            showAdvertWithScene("6", getStringArgument(call, "id"), getStringArgument(call, "scene"));
        } else if ("table".equals(call.method)) {
            showAdvertWithScene("2", getStringArgument(call, "id"), getStringArgument(call, "scene"));
        } else if ("video".equals(call.method)) {
            showAdvertWithDelay("4", getStringArgument(call, "id"), getStringArgument(call, "scene"), getStringArgument(call, "tips"), getIntArgument(call, "gravity"), getIntArgument(call, "delaySecond"));
        } else if ("cache".equals(call.method)) {
            preloadAd(getStringArgument(call, "type"), getStringArgument(call, "id"));
        }
        // Replies true to every call, including unknown methods and calls rejected for empty
        // arguments, so the Dart side cannot use the reply as a sign that an ad was shown.
        if (result != null) result.success(true);
    }

    /**
     * 注册主渠道及原生、横幅广告视图
     */
    public void registerPlatformViews(BaseActivity baseActivity, FlutterEngine provider) {
        // The main channel is handled by this plugin's own onMethodCall through setupChannel.
        setupChannel(baseActivity, provider, MAIN_CHANNEL);
        // Type "1" is passed to the view factory for native views, and type "3" below for banners.
        // Each factory keeps its own type, so the two registrations don't share state.
        new NativeViewFactory().registerView(provider, "1", NATIVE_CHANNEL);
        new NativeViewFactory().registerView(provider, "3", BANNER_CHANNEL);
    }

    // Takes adType before scene but calls sendVideoAdLog with scene first. The order is swapped
    // here on purpose, so keep it when editing either signature.
    public void reportVideoAd(String adSource, String adType, String scene, String adCode, String adStatus, String event) {
        sendVideoAdLog(adSource, scene, adType, adCode, adStatus, event);
    }

    // Also swaps adType and scene to match sendBannerAdLog, which logs with ad_status "3".
    public void reportBannerAd(String adSource, String adType, String scene, String adCode) {
        sendBannerAdLog(adSource, scene, adType, adCode);
    }

    // Base for the per-ad channels. It holds the ad position id so listener callbacks can tag
    // their events, plus the channel name and the MethodChannel that events go out on.
    public class ChannelPlugin implements MethodChannel.MethodCallHandler {
        public String adPost;
        public String channelName;
        public MethodChannel channel;

        /**
         * Leaves channel null, so sendEvent and invokeWithResult on such an instance do nothing.
         * InitPlugin relies on this constructor.
         */
        public ChannelPlugin() {
        }

        //原生发送数据给flutter
        public void sendEvent(final String method, final Object params) {
            AdLog.debug(TAG, "invokeMethod-->method:" + method + ",params:" + params);
            try {
                // When channel is null the event is dropped quietly, and any Throwable is only
                // printed, so a failed send never reaches the ad callback.
                if (channel != null) {
                    // Flutter platform channels must be called on the main thread, and ad SDK
                    // callbacks can arrive elsewhere, so the invoke is posted through the outer
                    // plugin.
                    AdvertPlugin.this.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reads channel again when the posted task runs, because the field is
                            // public and may have been cleared in the meantime.
                            MethodChannel current = channel;
                            if (current != null)
                                current.invokeMethod(method, params);
                        }
                    });
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends a call and passes Dart's reply to result. Unlike sendEvent it does not post to the
         * main thread, so callers must already be on it.
         */
        public void invokeWithResult(final String method, final Object params, final MethodChannel.Result result) {
            try {
                MethodChannel current = channel;
                if (current != null) {
                    current.invokeMethod(method, params, result);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Each instance opens a MethodChannel on the app-wide engine's messenger and sets itself
         * as handler. Building a new plugin for the same name replaces the earlier handler for
         * that channel.
         */
        public ChannelPlugin(String name) {
            channelName = name;
            channel = new MethodChannel(FlutterApp.getInstance().getFlutterEngine().getDartExecutor().getBinaryMessenger(), channelName);
            channel.setMethodCallHandler(this);
        }

        //flutter发送数据到原生
        @Override
        public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        }
    }

    /**
     * SDK初始化
     */
    public class InitPlugin extends ChannelPlugin {
        /**
         * Uses the no-argument base constructor, so SDK init opens no channel and sends no events.
         */
        public InitPlugin() {
            super();
        }

        /**
         * Initialises the ad manager with the key and secret from initSDK. It passes no listener,
         * so Dart gets no success or failure for init.
         */
        public void initSdk(String appId, String secrecy) {
            AdLog.debug(TAG, "init-->appId:" + appId);
            AdManager.getInstance().initWithListener(appId, secrecy, null);
        }
    }

    /**
     * 开屏广告
     */
    public class SplashPlugin extends ChannelPlugin {
        public SplashPlugin() {
            super(SPLASH_CHANNEL);
        }

        /**
         * Opens the splash screen activity and maps its RewardListener callbacks onto
         * splash-channel events. adPost is captured as final so each payload carries the id of the
         * splash being shown.
         */
        public void showSplash(final String adPost, String scene) {
            AdLog.debug(TAG, "ScreenPlugin:show-->adPost:" + adPost + ",scene:" + scene);
            // Stored in the shared base field as well as captured by the listener below.
            this.adPost = adPost;
            //启动开屏界面
            AdActivityManager.getInstance().startWelcomeActivity(adPost, scene, new RewardListener() {
                @Override
                public void onRewardTips(String scene) {
                    sendEvent("didShow", "{\"id\":\"" + adPost + "\",\"scene\":\"" + scene + "\"}");
                }

                @Override
                public void onRewardInfo(AdParams adInfo) {
                    // Clears the activity manager's listener before announcing didClose, so later
                    // callbacks from that activity no longer reach this plugin.
                    AdActivityManager.getInstance().setListener(null);
                    sendEvent("didClose", "{\"id\":\"" + adPost + "\"}");
                }

                @Override
                public void onClick() {
                    sendEvent("didClick", "{\"id\":\"" + adPost + "\"}");
                }

                @Override
                public void onError(int code, String msg, String adInfo) {
                    AdLog.error(TAG, "ScreenPlugin:onError-->code:" + code + ",message:" + msg + ",adInfo:" + adInfo);
                    sendEvent("didError", "{\"id\":\"" + adPost + "\",\"message\":\"" + msg + "\"}");
                }

                @Override
                public void onRewardVerify() {
                    sendEvent("didRewardVerify", "{\"id\":\"" + adPost + "\"}");
                }

                @Override
                public void onSuccess() {
                    sendEvent("didSuccess", "{\"id\":\"" + adPost + "\"}");
                }

                @Override
                public void onRewardProgress(int count) {

                }
            });
        }
    }

    /**
     * 视频广告
     */
    public class VideoPlugin extends ChannelPlugin {
        public VideoPlugin() {
            super(VIDEO_CHANNEL);
        }

        /**
         * Opens the reward video activity with tips, gravity and start delay, and relays its
         * callbacks to the video channel.
         */
        public void showRewardVideo(final String adPost, String scene, String msg, int gravity, int delaySecond) {
            AdLog.debug(TAG, "RewardPlugin:show-->adPost:" + adPost + ",scene:" + scene + ",delaySecond:" + delaySecond + ",tips:" + msg + ",gravity:" + gravity);
            this.adPost = adPost;
            //启动视频界面
            AdActivityManager.getInstance().startRewardActivity(adPost, scene, msg, gravity, delaySecond, new RewardListener() {
                @Override
                public void onRewardTips(String scene) {
                    sendEvent("didShow", "{\"id\":\"" + adPost + "\",\"scene\":\"" + scene + "\"}");
                    // Logs the impression through the singleton's banner log. For example, scene
                    // "2" gives ad_source "8", ad_type "4", ad_status "3", error_code "0", an
                    // empty event and ad_code set to this position id.
                    AdvertPlugin.getInstance().sendBannerAdLog("8", scene, "4", adPost);
                }

                @Override
                public void onRewardInfo(AdParams adInfo) {
                    // Clears the cached reward video and the listener before reporting close, so
                    // the next show starts with no leftover ad or callback.
                    AdManager.getInstance().clearRewardVideo();
                    AdActivityManager.getInstance().setListener(null);
                    // The ecpm field is filled from adInfo.getCount() and becomes "0" when no ad
                    // info is passed.
                    sendEvent("didClose", "{\"id\":\"" + adPost + "\",\"ecpm\":\"" + (adInfo == null ? "0" : adInfo.getCount()) + "\"}");
                }

                @Override
                public void onClick() {
                    sendEvent("didClick", "{\"id\":\"" + adPost + "\"}");
                }

                @Override
                public void onError(int code, String msg, String adInfo) {
                    AdLog.error(TAG, "RewardPlugin:onError-->code:" + code + ",message:" + msg + ",adInfo:" + adInfo);
                    sendEvent("didError", "{\"id\":\"" + adPost + "\",\"message\":\"" + msg + "\"}");
                }

                @Override
                public void onRewardVerify() {
                    sendEvent("didRewardVerify", "{\"id\":\"" + adPost + "\"}");
                }

                @Override
                public void onSuccess() {
                    sendEvent("didSuccess", "{\"id\":\"" + adPost + "\"}");
                }

                @Override
                public void onRewardProgress(int count) {

                }
            });

        }
    }

    /**
     * 插屏、插页广告
     */
    public class TablePlugin extends ChannelPlugin {
        /**
         * Created with each TablePlugin and reads adPost only when a callback fires, so it tags
         * events with the id set by the latest showInterstitial call.
         */
        private InterstitialListener listener = new InterstitialListener() {

            @Override
            public void onInterstitialLoaded(ATInterstitial atInterstitial) {

                // Shows the interstitial only when the activity is still alive and the ad object
                // exists. Otherwise it reports didError with a fixed message.
                if (isActivityAlive() && atInterstitial != null) {
                    atInterstitial.show(activity);

                    // didSuccess is sent right after show is requested, before the ad's own onShow
                    // callback reports didShow.
                    sendEvent("didSuccess", "{\"id\":\"" + adPost + "\"}");
                } else {
                    sendEvent("didError", "{\"id\":\"" + adPost + "\",\"message\":\"activity is finish or ad not exist!\"}");
                }
            }

            @Override
            public void onClick() {
                sendEvent("didClick", "{\"id\":\"" + adPost + "\"}");
            }

            @Override
            public void onClose() {
                // Drops the cached interstitial on close so a later show has to load a new one.
                AdManager.getInstance().clearInterstitial();
                sendEvent("didClose", "{\"id\":\"" + adPost + "\"}");
            }

            @Override
            public void onError(int code, String msg, String adInfo) {
                AdLog.error(TAG, "InsertPlugin:onError-->code:" + code + ",message:" + msg + ",adInfo:" + adInfo);
                sendEvent("didError", "{\"id\":\"" + adPost + "\",\"message\":\"" + msg + "\"}");
            }

            @Override
            public void onShow() {
                sendEvent("didShow", "{\"id\":\"" + adPost + "\"}");
            }
        };

        public TablePlugin() {
            super(TABLE_CHANNEL);
        }

        /**
         * The id must be stored before the manager call, because the listener may fire during it
         * and reads adPost for its payloads.
         */
        public void showInterstitial(String adPost, String scene) {
            this.adPost = adPost;
            AdManager.getInstance().showInterstitialAd(getActivity(), adPost, listener);
        }

    }

    // Banner-style log: ad_status "3", error_code "0" and an empty event.
    public void sendBannerAdLog(String adSource, String scene, String adType, String adCode) {
        sendAdLog(adSource, scene, adType, adCode, "3", "0", "");
    }

    // Video-style log: ad_status "4", with the caller's status code and event name.
    public void sendVideoAdLog(String adSource, String scene, String adType, String adCode, String adStatusCode, String event) {
        sendAdLog(adSource, scene, adType, adCode, "4", adStatusCode, event);
    }

    // Builds the adLog payload and sends it to Dart through the plugin's own sendEvent as JSON
    // text.
    private void sendAdLog(String adSource, String scene, String adType, String adCode, String adStatus, String adStatusCode, String event) {
        // Both callers pass a fixed ad_status, so in practice an empty adCode is the only input
        // that drops a log.
        if (TextUtils.isEmpty(adCode) || TextUtils.isEmpty(adStatus)) return;
        // 未传场景时默认为9
        if (TextUtils.isEmpty(scene)) scene = "9";
        JSONObject json = new JSONObject();
        try {
            // A missing slot config doesn't stop the log. site_id falls back to "default" and
            // soft_id to "0".
            AdSlotConfig adSlotConfig = AdSizeHelper.getInstance().getSlotConfig();
            json.put("ad_source", adSource);
            json.put("ad_type", adType);
            json.put("ad_code", adCode);
            json.put("ad_position", scene);
            json.put("site_id", adSlotConfig == null ? "default" : adSlotConfig.getPosId());
            json.put("soft_id", adSlotConfig == null ? "0" : adSlotConfig.getAdType());
            json.put("ad_status", adStatus);
            json.put("error_code", adStatusCode);
            json.put("event", event);
            json.put("package_name", AdSizeHelper.getInstance().getPackageName());
            json.put("app_version", AdSizeHelper.getInstance().getAppVersion());
            json.put("ad_log_type", "3");
            AdLog.debug(TAG, "adLog-->json:" + json.toString());
            // Sent as a string, not a map, so the Dart side must decode the JSON itself.
            sendEvent("adLog", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 原生、横幅广告视图工厂
     */
    public class NativeViewFactory extends PlatformViewFactory {

        /**
         * Set only by registerView. A factory built with the type constructor but never registered
         * passes a null messenger to its views.
         */
        private BinaryMessenger messenger;
        private String viewType;

        public NativeViewFactory() {
            super(new StandardMessageCodec());
        }

        /**
         * Records the view type, then registers this factory under name unless the engine's shim
         * registry already reports a plugin of that name. In that case it returns before the
         * messenger is stored.
         */
        public void registerView(FlutterEngine provider, String type, String name) {
            if (provider == null) return;
            viewType = type;
            ShimPluginRegistry shimPluginRegistry = new ShimPluginRegistry(provider);
            if (shimPluginRegistry.hasPlugin(name)) {
                return;
            }
            this.messenger = provider.getDartExecutor().getBinaryMessenger();
            provider.getPlatformViewsController().getRegistry().registerViewFactory(name, this);
        }

        @Override
        public PlatformView create(Context context, int viewId, Object object) {
            // Each created view gets a new Express widget, the shared messenger, the view id and
            // this factory's type. Creation params are passed only when Dart sent a Map, otherwise
            // null.
            return new ExpressPlatformView(new Express(context), messenger, viewId, object instanceof Map ? (Map) object : null, viewType);
        }

        /**
         * Sets the view type at construction and uses the shared codec instance. registerView
         * still has to be called to register the factory and set the messenger.
         */
        public NativeViewFactory(String type) {
            super(StandardMessageCodec.INSTANCE);
            viewType = type;
        }
    }
}
