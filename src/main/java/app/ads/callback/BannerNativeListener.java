package app.ads.callback;

import com.anythink.banner.api.ATBannerView;
import com.anythink.nativead.api.ATNative;

public interface BannerNativeListener {
    void onBannerLoaded(ATBannerView bannerView);

    void onNativeLoaded(ATNative atNative);

    void onError(int code, String msg, String adInfo);

    void onClose();
}
