/*
 * Shows a native or banner ad inside a Flutter platform view. The constructor opens a method
 * channel for this one view, reads the placement id and the dp size from the creation params, and
 * asks AdManager to load the ad with this object as the listener. The listener callbacks then fill
 * or empty the Express container and report the outcome to Dart as a small JSON string carrying
 * the placement id. getView hands Flutter the same Express that the callbacks fill.
 */
package app.advert.core.ads.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.android.natives.mod.widget.Express;
import com.anythink.banner.api.ATBannerView;
import com.anythink.nativead.api.ATNative;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

import app.ads.callback.BannerNativeListener;
import app.ads.manager.AdManager;

/**
 * The native (view type "1") or banner (type "3") ad view of a Flutter platform view. Its
 * creation params: "id" (the placement id), "width" and "height" (dp). It loads the ad into its
 * Express and sends the outcome (didSuccess, didError, didClose) on the channel
 * "advert.express_TYPE_ID".
 */
public class ExpressPlatformView implements PlatformView, BannerNativeListener {
    private final Express express;
    private final MethodChannel channel;
    private final String adPost;

    public ExpressPlatformView(Express express, BinaryMessenger messenger, int viewId, Map<String, Object> params, String viewType) {
        this.express = express;
        // The view type and view id together make the name unique per view; type "1" with view id
        // 4 listens on "advert.express_1_4", so two views never hear each other's results.
        this.channel = new MethodChannel(messenger, "advert.express_" + viewType + "_" + viewId);
        // Null params leave adPost null, which is still passed to AdManager and appears as "null"
        // in every JSON string sent back.
        this.adPost = params == null ? null : (String) params.get("id");
        float width = number(params, "width");
        float height = number(params, "height");
        Context context = express.getContext();
        // Only type "1" loads a native ad, which takes an Activity, so a context that is no
        // Activity is passed on as null; every other type goes to loadBanner with the plain
        // context.
        if ("1".equals(viewType)) {
            AdManager.getInstance().loadNativeAd(context instanceof Activity ? (Activity) context : null, adPost, 1, width, this);
        } else {
            AdManager.getInstance().loadBanner(context, adPost, width, height, this);
        }
    }

    private static float number(Map<String, Object> params, String key) {
        Object value = params == null ? null : params.get(key);
        // Accepts any Number Flutter sends, Integer or Double alike; a missing key, a value of
        // another type, or null params give 0.
        return value instanceof Number ? ((Number) value).floatValue() : 0;
    }

    @Override
    public void onBannerLoaded(ATBannerView bannerView) {
        // Clearing first keeps a second load from stacking a new ad on top of the old one.
        express.removeAllViews();
        express.addView(bannerView);
        channel.invokeMethod("didSuccess", "{\"id\":\"" + adPost + "\"}");
    }

    @Override
    public void onNativeLoaded(ATNative atNative) {
        express.removeAllViews();
        atNative.showIn(express);
        channel.invokeMethod("didSuccess", "{\"id\":\"" + adPost + "\"}");
    }

    @Override
    public void onError(int code, String msg, String adInfo) {
        channel.invokeMethod("didError", "{\"id\":\"" + adPost + "\",\"message\":\"" + msg + "\"}");
    }

    @Override
    public void onClose() {
        express.removeAllViews();
        channel.invokeMethod("didClose", "{\"id\":\"" + adPost + "\"}");
    }

    @Override
    public View getView() {
        return express;
    }

    @Override
    public void dispose() {
        // Dispose only removes the ad views from the container.
        express.removeAllViews();
    }
}
