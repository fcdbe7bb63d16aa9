// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), not the real SDK.
// getFeedView: onAdShow when first attached to a window, onAdClicked on performClick, onDislikeClicked
// on a click of the child tagged "dislike".
package com.kwad.sdk.api;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class KsFeedAd extends KsBaseAd {

    private AdInteractionListener listener;

    KsFeedAd(KsScene scene) {
        super(scene);
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public View getFeedView(Context context) {
        FrameLayout view = adView(context, "feed");
        view.addView(label(context, "dislike", v -> listener.onDislikeClicked()));
        return view;
    }

    @Override
    void onShow() {
        listener.onAdShow();
    }

    @Override
    void onClick() {
        listener.onAdClicked();
    }

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onDislikeClicked();

        void onDownloadTipsDialogDismiss();

        void onDownloadTipsDialogShow();
    }
}
