// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), not the real SDK.
// getDrawView: onAdShow then onVideoPlayStart when first attached to a window, onAdClicked on performClick.
package com.kwad.sdk.api;

import android.content.Context;
import android.view.View;

public class KsDrawAd extends KsBaseAd {

    private AdInteractionListener listener;

    KsDrawAd(KsScene scene) {
        super(scene);
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public View getDrawView(Context context) {
        return adView(context, "draw");
    }

    @Override
    void onShow() {
        listener.onAdShow();
        listener.onVideoPlayStart();
    }

    @Override
    void onClick() {
        listener.onAdClicked();
    }

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onVideoPlayEnd();

        void onVideoPlayError();

        void onVideoPlayPause();

        void onVideoPlayResume();

        void onVideoPlayStart();
    }
}
