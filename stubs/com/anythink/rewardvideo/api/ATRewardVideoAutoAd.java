// Stand-in for the AnyThink SDK's auto-loaded reward videos: init loads each placement, a show
// uses the loaded ad up.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.core.api.AdViewer;

import java.util.HashSet;
import java.util.Set;

public class ATRewardVideoAutoAd {
    private static final Set<String> ready = new HashSet<>();

    public static void init(Context context, String[] placementIds, ATRewardVideoAutoLoadListener listener) {
        for (final String placementId : placementIds) {
            ATSDK.load(placementId, () -> {
                ready.add(placementId);
                listener.onRewardVideoAutoLoaded(placementId);
            }, error -> listener.onRewardVideoAutoLoadFail(placementId, error));
        }
    }

    public static boolean isAdReady(String placementId) {
        return ready.contains(placementId);
    }

    public static void show(Activity activity, String placementId, final ATRewardVideoAutoEventListener listener) {
        final ATAdInfo info = AdViewer.info(placementId);
        if (!ready.remove(placementId)) {
            listener.onRewardedVideoAdPlayFailed(new AdError(ATSDK.NOT_READY, "reward video is not ready"), info);
            return;
        }
        AdViewer.shown(new AdViewer.Shown() {
            public void click() {
                listener.onRewardedVideoAdPlayClicked(info);
            }

            public void reward() {
                listener.onRewardedVideoAdPlayEnd(info);
                listener.onReward(info);
            }

            public void close() {
                listener.onRewardedVideoAdClosed(info);
            }
        }, null, info);
        listener.onRewardedVideoAdPlayStart(info);
    }
}
