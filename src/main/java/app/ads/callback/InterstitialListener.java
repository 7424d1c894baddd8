package app.ads.callback;

import com.anythink.interstitial.api.ATInterstitial;

public interface InterstitialListener extends BaseAdListener {
    void onInterstitialLoaded(ATInterstitial atInterstitial);

    void onClick();

    void onClose();
}
