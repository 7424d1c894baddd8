// Stand-in for the AnyThink SDK's banner view (see ATSDK for how loads go): once loaded it shows
// the ad's content in itself and reports the show.
package com.anythink.banner.api;

import android.content.Context;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdContent;
import com.anythink.core.api.AdViewer;

import java.util.Map;

public class ATBannerView extends FrameLayout {
    private String placementId;
    private Map<String, Object> localExtra;
    private ATBannerListener listener;

    public ATBannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
        // This stub stores the map, but no load reads it, whereas the SDK passes local extras
        // along with the ad request.
        this.localExtra = localExtra;
    }

    public void setBannerAdListener(ATBannerListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        ATSDK.load(placementId, () -> {
            removeAllViews();
            addView(AdContent.create(getContext(), "Banner", placementId));
            listener.onBannerLoaded();
            final ATAdInfo info = AdViewer.info(placementId);
            AdViewer.shown(new AdViewer.Shown() {
                public void click() {
                    listener.onBannerClicked(info);
                }

                public void reward() {
                }

                public void close() {
                    removeAllViews();
                    listener.onBannerClose(info);
                }
            }, null, info);
            listener.onBannerShow(info);
        }, listener::onBannerFailed);
    }
}
