/*
 * A full-screen activity that loads the splash ad into a bare FrameLayout and fills its result
 * Intent as callbacks arrive. Only dismissal, an error or Back ends it. Each of these goes through
 * finishWithResult, so whichever comes first sets the result and the later ones are ignored.
 */
package com.mob.adsdk.reactlibrary.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.mob.adsdk.AdSdk;

/**
 * Shows the app's splash ad full screen, then finishes with a result holding "id", "code" (0 on
 * dismissal or Back) and "message", as AdModule reads them.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * One Intent collects the extras across several callbacks before it becomes the result.
     */
    private final Intent mResult = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        AdSdk.getInstance().loadSplashAd(this, container, new AdSdk.SplashAdListener() {
            @Override
            public void onAdLoad(String id) {
                // The id is stored at load time, so a Back press before dismissal still reports
                // which ad was loaded.
                mResult.putExtra("id", id);
            }

            @Override
            public void onAdShow(String id) {
            }

            @Override
            public void onAdClick(String id) {
            }

            @Override
            public void onAdDismiss(String id) {
                mResult.putExtra("id", id);
                finishWithResult();
            }

            @Override
            public void onError(String id, int code, String message) {
                // "code" and "message" are put only on error, so the other endings carry no "code"
                // extra at all.
                mResult.putExtra("id", id).putExtra("code", code).putExtra("message", message);
                finishWithResult();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    private void finishWithResult() {
        // Once finish has run, isFinishing is true, so a dismissal arriving after Back neither
        // replaces the result nor finishes twice.
        if (!isFinishing()) {
            setResult(RESULT_OK, mResult);
            finish();
        }
    }

}
