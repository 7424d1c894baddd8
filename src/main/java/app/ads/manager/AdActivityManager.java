package app.ads.manager;

import android.content.Context;
import android.content.Intent;

import com.android.flutter.FlutterApp;

import app.ads.activity.RewardActivity;
import app.ads.activity.SplashActivity;
import app.ads.callback.RewardListener;

/**
 * Starts the splash and reward screens, and holds the one listener they report to and the extra
 * tag of the reward ad that played (the type of the network that served it).
 */
public class AdActivityManager {
    /** The ecpm AdManager asks for by default, handed on as the closed ad's count. */
    public static final String DEFAULT_ECPM = "9";

    private static volatile AdActivityManager instance;
    private RewardListener listener;
    private String extraTag;

    public static AdActivityManager getInstance() {
        if (instance == null) {
            synchronized (AdActivityManager.class) {
                if (instance == null) {
                    instance = new AdActivityManager();
                }
            }
        }
        return instance;
    }

    public RewardListener getListener() {
        return listener;
    }

    public void setListener(RewardListener listener) {
        this.listener = listener;
    }

    public String getExtraTag() {
        return extraTag;
    }

    public void setExtraTag(String extraTag) {
        this.extraTag = extraTag;
    }

    public void startWelcomeActivity(String adPost, String scene, RewardListener listener) {
        this.listener = listener;
        start(new Intent(getContext(), SplashActivity.class)
                .putExtra(SplashActivity.EXTRA_AD_POST, adPost)
                .putExtra(SplashActivity.EXTRA_SCENE, scene));
    }

    /** The reward screen shows the ad through AdManager.showRewardVideoAd, the path `cache` preloads. */
    public void startRewardActivity(String adPost, String scene, String msg, int gravity, int delaySecond, RewardListener listener) {
        startReward(adPost, scene, msg, gravity, delaySecond, false, listener);
    }

    /** The reward screen shows the ad through loadRewardVideoDefault and showLoadedRewardVideo, the path that tracks its click and download. */
    public void showRewardWithTips(String placementId, String scene, String tips, RewardListener listener) {
        startReward(placementId, scene, tips, 0, 0, true, listener);
    }

    private void startReward(String adPost, String scene, String msg, int gravity, int delaySecond, boolean tracked, RewardListener listener) {
        this.listener = listener;
        // A tag left from an earlier ad would tell the task an ad played that didn't.
        this.extraTag = null;
        start(new Intent(getContext(), RewardActivity.class)
                .putExtra(SplashActivity.EXTRA_AD_POST, adPost)
                .putExtra(SplashActivity.EXTRA_SCENE, scene)
                .putExtra(RewardActivity.EXTRA_MSG, msg)
                .putExtra(RewardActivity.EXTRA_GRAVITY, gravity)
                .putExtra(RewardActivity.EXTRA_DELAY_SECOND, delaySecond)
                .putExtra(RewardActivity.EXTRA_TRACKED, tracked));
    }

    private Context getContext() {
        return FlutterApp.getInstance().getContext();
    }

    private void start(Intent intent) {
        getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
