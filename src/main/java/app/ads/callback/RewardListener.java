package app.ads.callback;

import app.ads.model.AdParams;

/**
 * What the splash and reward screens report (see AdActivityManager).
 */
public interface RewardListener {
    void onSuccess();

    /** The ad shows in the given scene. */
    void onRewardTips(String scene);

    void onClick();

    void onRewardVerify();

    void onRewardProgress(int progress);

    /** The ad closed. */
    void onRewardInfo(AdParams params);

    void onError(int code, String msg, String adInfo);
}
