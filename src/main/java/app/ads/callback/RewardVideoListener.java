package app.ads.callback;

import com.anythink.rewardvideo.api.ATRewardVideoAd;

public interface RewardVideoListener extends BaseAdListener {
    void onRewardVideoLoaded(ATRewardVideoAd rewardVideoAd);

    void onClick();

    void onClose();

    void onRewardVerify();

    /** "0" when the auto-loaded video starts playing. */
    void onVideoMessage(String message);
}
