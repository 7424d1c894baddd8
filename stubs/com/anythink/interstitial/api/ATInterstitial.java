// Stand-in for the AnyThink SDK's interstitial ad (see ATSDK for how loads go).
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.core.api.AdViewer;

public class ATInterstitial {
    private final String placementId;
    private ATInterstitialListener listener;
    private boolean ready;

    public ATInterstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        ATSDK.load(placementId, () -> {
            ready = true;
            listener.onInterstitialAdLoaded();
        }, listener::onInterstitialAdLoadFail);
    }

    public void show(Activity activity) {
        if (!ready) {
            listener.onInterstitialAdVideoError(new AdError(ATSDK.NOT_READY, "interstitial is not ready"));
            return;
        }
        ready = false;
        final ATAdInfo info = AdViewer.info(placementId);
        AdViewer.shown(new AdViewer.Shown() {
            public void click() {
                listener.onInterstitialAdClicked(info);
            }

            public void reward() {
            }

            public void close() {
                listener.onInterstitialAdClose(info);
            }
        }, null, info);
        listener.onInterstitialAdShow(info);
    }
}
