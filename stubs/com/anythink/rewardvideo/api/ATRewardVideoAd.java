// Stand-in for the AnyThink SDK's reward video ad (see ATSDK for how loads go, AdViewer for what
// a person does with it once shown).
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.china.api.ATAppDownloadListener;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.core.api.AdViewer;

public class ATRewardVideoAd {
    private final String placementId;
    private ATRewardVideoListener listener;
    private ATAppDownloadListener downloadListener;
    private boolean ready;

    public ATRewardVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    public void setAdDownloadListener(ATAppDownloadListener listener) {
        this.downloadListener = listener;
    }

    public void load() {
        ATSDK.load(placementId, () -> {
            ready = true;
            listener.onRewardedVideoAdLoaded();
        }, listener::onRewardedVideoAdFailed);
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show(Activity activity) {
        final ATAdInfo info = AdViewer.info(placementId);
        if (!ready) {
            listener.onRewardedVideoAdPlayFailed(new AdError(ATSDK.NOT_READY, "reward video is not ready"), info);
            return;
        }
        ready = false;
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
        }, downloadListener, info);
        listener.onRewardedVideoAdPlayStart(info);
    }
}
