package app.ads.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.anythink.rewardvideo.api.ATRewardVideoAd;

import app.ads.callback.RewardVideoListener;
import app.ads.manager.AdManager;
import app.ads.manager.AdActivityManager;
import app.ads.model.AdParams;
import app.toast.TopToast;

import static app.ads.activity.SplashActivity.listener;

/**
 * The reward screen: shows the reward video through AdManager (the auto path, or the tracked
 * load-then-show path), shows the tip with TopToast, reports to AdActivityManager's listener and
 * finishes after a close or an error.
 */
public class RewardActivity extends Activity implements RewardVideoListener {
    public static final String EXTRA_MSG = "msg";
    public static final String EXTRA_GRAVITY = "gravity";
    public static final String EXTRA_DELAY_SECOND = "delaySecond";
    public static final String EXTRA_TRACKED = "tracked";

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String msg = getIntent().getStringExtra(EXTRA_MSG);
        if (!TextUtils.isEmpty(msg)) {
            handler.postDelayed(() -> {
                if (isFinishing()) return;
                TopToast toast = new TopToast(this);
                toast.setGravity(getIntent().getIntExtra(EXTRA_GRAVITY, 0));
                toast.showMessage(msg);
            }, getIntent().getIntExtra(EXTRA_DELAY_SECOND, 0) * 1000L);
        }
        String adPost = getIntent().getStringExtra(SplashActivity.EXTRA_AD_POST);
        if (getIntent().getBooleanExtra(EXTRA_TRACKED, false)) {
            AdManager.getInstance().loadRewardVideoDefault(adPost, this);
        } else {
            AdManager.getInstance().showRewardVideoAd(this, adPost, this);
        }
    }

    @Override
    public void onRewardVideoLoaded(ATRewardVideoAd rewardVideoAd) {
        if (listener() != null) listener().onSuccess();
        AdManager.getInstance().showLoadedRewardVideo(this, this);
    }

    /** The auto-loaded video started playing. */
    @Override
    public void onVideoMessage(String message) {
        if (listener() != null) listener().onSuccess();
        onShow();
    }

    @Override
    public void onShow() {
        if (listener() != null) listener().onRewardTips(getIntent().getStringExtra(SplashActivity.EXTRA_SCENE));
    }

    @Override
    public void onClick() {
        if (listener() != null) listener().onClick();
    }

    @Override
    public void onRewardVerify() {
        if (listener() != null) listener().onRewardVerify();
    }

    @Override
    public void onClose() {
        if (listener() != null) listener().onRewardInfo(new AdParams(AdActivityManager.getInstance().getExtraTag(), AdActivityManager.DEFAULT_ECPM));
        finish();
    }

    @Override
    public void onError(int code, String msg, String adInfo) {
        if (listener() != null) listener().onError(code, msg, adInfo);
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
