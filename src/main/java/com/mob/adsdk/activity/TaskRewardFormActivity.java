/*
 * Shows an ad's web page in a WebFragment and grants the reward when the page's script calls
 * completeTask through the "bloomTask" bridge. startActivity puts the listener in the shared
 * static field and launches the activity. The first complete, error-free load marks the ad shown,
 * reports it and starts the countdown, while a load error reports -80003 and finishes. Pausing
 * removes message 1 from the base handler and resuming reposts it, so the countdown runs only in
 * the foreground.
 */
package com.mob.adsdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.mob.adsdk.WebFragment;

import com.mob.adsdk.adapter.AdAdapter;
import d2.entity.AdEntity;
import d2.report.VideoReportInfo;
import d2.report.EventReporter;
import d2.report.ClickInfo;

public class TaskRewardFormActivity extends BaseTaskRewardActivity {

    public String pageUrl;
    /**
     * Set by onReceivedError so that a later onPageFinished for the failed page cannot report a
     * show.
     */
    public boolean loadFailed;
    public WebFragment webFragment;

    public static void startActivity(Context context, AdEntity adEntity, AdAdapter.RewardAdListener adListener) {
        Intent intent = new Intent(context, TaskRewardFormActivity.class);
        // FLAG_ACTIVITY_NEW_TASK when started from a non-activity context
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("adEntity", adEntity);
        BaseTaskRewardActivity.adListener = adListener;
        context.startActivity(intent);
    }

    // Called by the page's script through the "bloomTask" bridge
    @JavascriptInterface
    public void completeTask(Object params) {
        // Bridge methods run on a WebView thread rather than the UI thread; the argument is
        // ignored.
        handleTaskComplete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (adEntity == null || TextUtils.isEmpty(adEntity.getPageUrl())) {
            finish();
        } else {
            pageUrl = adEntity.getPageUrl();
            loadWebPage();
        }
    }

    /**
     * Never calls super, so the back key cannot dismiss the ad.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webFragment != null) {
            // Detaching the bridge means the page can no longer reach completeTask after
            // destruction.
            webFragment.removeJavascriptObject("bloomTask");
        }
    }

    public void loadWebPage() {
        webFragment = WebFragment.newInstance(pageUrl, false, true, false);
        webFragment.addJavascriptObject(this, "bloomTask");
        webFragment.setOnWebListener(new WebFragment.OnWebListener() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // Report the show only once, after the page has fully loaded without error
                if (!adShown && !loadFailed && webView.getProgress() >= 100) {
                    adShown = true;
                    showGuideTip();
                    refreshCountdown();
                    if (adListener != null) {
                        adListener.onAdShow();
                    }
                    EventReporter.getInstance().reportEvent(adEntity, 11, rootLayout.getWidth(), rootLayout.getHeight());
                    EventReporter.getInstance().reportVideoEvent(adEntity, 1405, rootLayout.getWidth(), rootLayout.getHeight(), new VideoReportInfo(adEntity.getRewardDuration(), 0L, 0L, 1L, 0L, 1, 1, 1, 0));
                }
            }

            @Override
            public boolean onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                loadFailed = true;
                if (adListener != null) {
                    adListener.onError(-80003, "网页加载失败");
                }
                // Zeroing the count and removing message 1 stop any running countdown before the
                // activity finishes.
                countdownSeconds = 0;
                handler.removeMessages(1);
                closeButton.setVisibility(View.INVISIBLE);
                finish();
                return true;
            }
        });
        // Attaches the fragment synchronously and does not throw if the activity state has already
        // been saved.
        getSupportFragmentManager().beginTransaction().add(100000, webFragment).commitNowAllowingStateLoss();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeMessages(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshCountdown();
    }

    public final void handleTaskComplete() {
        // The count is zeroed first so the message posted next finds no time left.
        countdownSeconds = 0;
        handler.sendEmptyMessage(1);
        EventReporter.getInstance().reportClick(adEntity, 1404, new ClickInfo());
    }

    public final void refreshCountdown() {
        // hasMessages keeps a second message chain from starting, e.g. when onResume runs after
        // onPageFinished already posted one; nothing starts before the show or at a zero count.
        if (adShown && !handler.hasMessages(1) && countdownSeconds > 0) {
            closeButton.setVisibility(View.VISIBLE);
            handler.sendEmptyMessage(1);
        }
    }
}
