package app.ads.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.anythink.splashad.api.ATSplashAd;

import app.ads.callback.RewardListener;
import app.ads.callback.SplashAdListener;
import app.ads.manager.AdManager;
import app.ads.manager.AdActivityManager;
import app.ads.model.AdParams;

/**
 * The splash screen: loads the splash through AdManager, shows it in itself, reports to
 * AdActivityManager's listener and finishes after a close or an error.
 */
public class SplashActivity extends Activity implements SplashAdListener {
    public static final String EXTRA_AD_POST = "adPost";
    public static final String EXTRA_SCENE = "scene";

    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
        AdManager.getInstance().loadSplashDefault(getIntent().getStringExtra(EXTRA_AD_POST), this);
    }

    /** The listener the screens report to; it may be cleared while the screen shows. */
    static RewardListener listener() {
        return AdActivityManager.getInstance().getListener();
    }

    @Override
    public void onSuccess(ATSplashAd splashAd) {
        if (listener() != null) listener().onSuccess();
        splashAd.show(this, container);
    }

    @Override
    public void onShow() {
        if (listener() != null) listener().onRewardTips(getIntent().getStringExtra(EXTRA_SCENE));
    }

    @Override
    public void onClick() {
        if (listener() != null) listener().onClick();
    }

    @Override
    public void onClose() {
        if (listener() != null) listener().onRewardInfo(new AdParams(AdActivityManager.getInstance().getExtraTag(), AdActivityManager.DEFAULT_ECPM));
        finish();
    }

    @Override
    public void onTimeOut() {
        onError(0, "splash load timeout", null);
    }

    @Override
    public void onError(int code, String msg, String adInfo) {
        if (listener() != null) listener().onError(code, msg, adInfo);
        finish();
    }
}
