// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), not the real SDK.
// getView: onAdShowStart when first attached to a window, onAdClicked on performClick; a click on the
// child tagged "skip" calls onSkippedAd, else onAdShowEnd comes 5 s after the show (main looper).
package com.kwad.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class KsSplashScreenAd extends KsBaseAd {

    public static final long SHOW_MILLIS = 5000;

    private SplashScreenAdInteractionListener listener;
    private boolean ended;

    KsSplashScreenAd(KsScene scene) {
        super(scene);
    }

    public View getView(Context context, SplashScreenAdInteractionListener listener) {
        this.listener = listener;
        FrameLayout view = adView(context, "splash");
        view.addView(label(context, "skip", v -> {
            if (!ended) {
                ended = true;
                this.listener.onSkippedAd();
            }
        }));
        return view;
    }

    @Override
    void onShow() {
        listener.onAdShowStart();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!ended) {
                ended = true;
                listener.onAdShowEnd();
            }
        }, SHOW_MILLIS);
    }

    @Override
    void onClick() {
        listener.onAdClicked();
    }

    public interface SplashScreenAdInteractionListener {
        void onAdClicked();

        void onAdShowEnd();

        void onAdShowError(int code, String msg);

        void onAdShowStart();

        void onDownloadTipsDialogCancel();

        void onDownloadTipsDialogDismiss();

        void onDownloadTipsDialogShow();

        void onSkippedAd();
    }
}
