// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), not the real SDK.
// showInterstitialAd plays through on the main looper: onAdShow, onVideoPlayStart, onVideoPlayEnd,
// onAdClosed, onPageDismiss.
package com.kwad.sdk.api;

import android.app.Activity;

public class KsInterstitialAd extends KsBaseAd {

    private AdInteractionListener listener;

    KsInterstitialAd(KsScene scene) {
        super(scene);
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void showInterstitialAd(Activity activity, KsVideoPlayConfig config) {
        playConfig = config;
        KsLoadManager.post(() -> {
            listener.onAdShow();
            listener.onVideoPlayStart();
            listener.onVideoPlayEnd();
            listener.onAdClosed();
            listener.onPageDismiss();
        });
    }

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdClosed();

        void onAdShow();

        void onPageDismiss();

        void onSkippedAd();

        void onVideoPlayEnd();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayStart();
    }
}
