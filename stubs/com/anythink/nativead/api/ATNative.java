// Stand-in for the AnyThink SDK's native ad loader (see ATSDK for how loads go). The loaded ad
// is shown by showIn, which puts its content into a container and reports nothing further.
package com.anythink.nativead.api;

import android.content.Context;
import android.view.ViewGroup;

import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdContent;

import java.util.Map;

public class ATNative {
    private final String placementId;
    private final ATNativeNetworkListener listener;
    private Map<String, Object> localExtra;
    private boolean loaded;

    public ATNative(Context context, String placementId, ATNativeNetworkListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
        this.localExtra = localExtra;
    }

    public void makeAdRequest() {
        ATSDK.load(placementId, () -> {
            loaded = true;
            listener.onNativeAdLoaded();
        }, listener::onNativeAdLoadFail);
    }

    /** Shows the loaded ad's content in container; false when nothing was loaded. */
    public boolean showIn(ViewGroup container) {
        if (!loaded) return false;
        container.addView(AdContent.create(container.getContext(), "Native", placementId));
        return true;
    }
}
