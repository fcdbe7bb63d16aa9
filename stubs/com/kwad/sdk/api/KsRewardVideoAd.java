// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), not the real SDK.
// showRewardVideoAd plays through on the main looper: onVideoPlayStart, onRewardVerify, onVideoPlayEnd,
// onPageDismiss.
package com.kwad.sdk.api;

import android.app.Activity;

public class KsRewardVideoAd extends KsBaseAd {

    private RewardAdInteractionListener listener;

    KsRewardVideoAd(KsScene scene) {
        super(scene);
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the activity and puts nothing on screen, unlike the real SDK, which plays a video ad
     * before these callbacks.
     */
    public void showRewardVideoAd(Activity activity, KsVideoPlayConfig config) {
        playConfig = config;
        KsLoadManager.post(() -> {
            listener.onVideoPlayStart();
            listener.onRewardVerify();
            listener.onVideoPlayEnd();
            listener.onPageDismiss();
        });
    }

    public interface RewardAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayEnd();

        void onVideoPlayError(int code, int extra);

        void onVideoSkipToEnd(long duration);

        void onVideoPlayStart();

        void onRewardVerify();

        void onRewardStepVerify(int rewardType, int rewardValue);

        void onExtraRewardVerify(int rewardType);
    }
}
