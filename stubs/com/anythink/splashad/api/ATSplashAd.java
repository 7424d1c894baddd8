// Stand-in for the AnyThink SDK's splash ad (see ATSDK for how loads go): show puts the ad's
// content into the given container.
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdContent;
import com.anythink.core.api.AdError;
import com.anythink.core.api.AdViewer;

import java.util.Map;

public class ATSplashAd {
    private final String placementId;
    private final ATSplashAdListener listener;
    private Map<String, Object> localExtra;
    private boolean ready;

    public ATSplashAd(Context context, String placementId, ATSplashAdListener listener, Object mediationRequestInfo) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
        this.localExtra = localExtra;
    }

    public void loadAd() {
        ATSDK.load(placementId, () -> {
            ready = true;
            // This stub always passes false and never calls onAdLoadTimeout, though the listener's
            // timeout flag and callback show that the SDK's own loads can time out.
            listener.onAdLoaded(false);
        }, listener::onNoAdError);
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show(Activity activity, ViewGroup container) {
        if (!ready) {
            listener.onNoAdError(new AdError(ATSDK.NOT_READY, "splash is not ready"));
            return;
        }
        ready = false;
        container.addView(AdContent.create(activity, "Splash", placementId),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final ATAdInfo info = AdViewer.info(placementId);
        AdViewer.shown(new AdViewer.Shown() {
            public void click() {
                listener.onAdClick(info);
            }

            public void reward() {
            }

            public void close() {
                listener.onAdDismiss(info, new ATSplashAdExtraInfo());
            }
        }, null, info);
        listener.onAdShow(info);
    }
}
