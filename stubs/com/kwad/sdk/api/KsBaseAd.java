// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), not the real SDK: what its ads share.
// getECPM() is posId % 1000; setBidEcpm and reportAdExposureFailed are recorded for tests.
package com.kwad.sdk.api;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kwad.sdk.api.model.AdExposureFailedReason;

public abstract class KsBaseAd {

    final KsScene scene;
    KsVideoPlayConfig playConfig;
    private int bidEcpm = -1;
    private int failedCode = -1;
    private AdExposureFailedReason failedReason;
    private boolean shown;

    KsBaseAd(KsScene scene) {
        this.scene = scene;
    }

    public KsScene getScene() {
        return scene;
    }

    public int getECPM() {
        return (int) (scene.getPosId() % 1000);
    }

    public void setBidEcpm(int ecpm) {
        bidEcpm = ecpm;
    }

    // The price of the win notification, -1 if none came.
    public int getBidEcpm() {
        return bidEcpm;
    }

    public void reportAdExposureFailed(int code, AdExposureFailedReason reason) {
        failedCode = code;
        failedReason = reason;
    }

    // The code of the loss notification, -1 if none came.
    public int getExposureFailedCode() {
        return failedCode;
    }

    public AdExposureFailedReason getExposureFailedReason() {
        return failedReason;
    }

    // The config the ad was last shown with (reward, interstitial).
    public KsVideoPlayConfig getPlayConfig() {
        return playConfig;
    }

    // A view that calls onShow() just after it is first attached to a window, and onClick() on a click.
    FrameLayout adView(Context context, String text) {
        FrameLayout view = new FrameLayout(context);
        view.addView(label(context, text, null));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!shown) {
                    shown = true;
                    v.post(KsBaseAd.this::onShow);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        view.setOnClickListener(v -> onClick());
        return view;
    }

    static TextView label(Context context, String text, View.OnClickListener click) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTag(text);
        if (click != null) {
            label.setOnClickListener(click);
        }
        return label;
    }

    void onShow() {
    }

    void onClick() {
    }
}
