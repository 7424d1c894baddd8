// Stand-in for the AnyThink SDK's auto-loaded interstitials: init loads each placement, a show
// uses the loaded ad up.
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.core.api.AdViewer;

import java.util.HashSet;
import java.util.Set;

public class ATInterstitialAutoAd {
    private static final Set<String> ready = new HashSet<>();

    public static void init(Context context, String[] placementIds, ATInterstitialAutoLoadListener listener) {
        for (final String placementId : placementIds) {
            ATSDK.load(placementId, () -> {
                ready.add(placementId);
                listener.onInterstitialAutoLoaded(placementId);
            }, error -> listener.onInterstitialAutoLoadFail(placementId, error));
        }
    }

    public static boolean isAdReady(String placementId) {
        return ready.contains(placementId);
    }

    public static void show(Activity activity, String placementId, final ATInterstitialAutoEventListener listener) {
        if (!ready.remove(placementId)) {
            listener.onInterstitialAdVideoError(new AdError(ATSDK.NOT_READY, "interstitial is not ready"));
            return;
        }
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
