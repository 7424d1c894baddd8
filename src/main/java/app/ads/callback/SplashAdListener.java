package app.ads.callback;

import com.anythink.splashad.api.ATSplashAd;

public interface SplashAdListener extends BaseAdListener {
    void onSuccess(ATSplashAd splashAd);

    void onClick();

    void onClose();

    void onTimeOut();
}
