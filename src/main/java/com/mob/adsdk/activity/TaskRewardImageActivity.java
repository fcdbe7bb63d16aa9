/*
 * Shows an image reward ad with a countdown and an action button that can start a download.
 * onCreate loads the image into videoContainer; only a successful load reports the show, starts
 * the countdown, adds the info card, binds the button and registers downloadListener, and five
 * seconds later shows the guide tip. A failed load reports -80002 and finishes. Touches on the
 * button report a click with coordinates and pass it to DownloadManager, whose progress callbacks
 * rewrite the button text for this ad only. Pause and resume stop and restart message 1 on the
 * base handler.
 */
package com.mob.adsdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mob.adsdk.adapter.AdAdapter;
import d2.download.DownloadManager;
import d2.error.LoadFailReason;
import d2.callback.ImageLoadListener;
import d2.image.ImageFetcher;
import d2.entity.AdEntity;
import d2.data.DownloadProgress;
import d2.report.VideoReportInfo;
import d2.report.EventReporter;
import d2.report.ClickInfo;
import d2.util.ViewUtils;

import java.io.File;

public class TaskRewardImageActivity extends BaseTaskRewardActivity {

    /**
     * Reached after touchListener has handled ACTION_UP, because that listener returns false and
     * the button still performs its normal click.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adListener != null) { adListener.onAdClick(); }
        }
    };

    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Local and raw coordinates of the last ACTION_DOWN, paired with the ACTION_UP coordinates
        // to build the ClickInfo.
        public float downX = 0.0F;
        public float rawDownX = 0.0F;
        public float downY = 0.0F;
        public float rawDownY = 0.0F;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.downX = event.getX();
                    this.rawDownX = event.getRawX();
                    this.downY = event.getY();
                    this.rawDownY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // Releases that ViewUtils.isFastClick flags are dropped, so quick repeated
                    // taps produce neither a report nor a second download request.
                    if (!ViewUtils.isFastClick()) {
                        ClickInfo clickInfo = new ClickInfo(this.downX, this.rawDownX, this.downY, this.rawDownY,
                                event.getX(), event.getRawX(), event.getY(), event.getRawY(), v.getWidth(), v.getHeight());
                        EventReporter.getInstance().reportClick(adEntity, 12, clickInfo);
                        DownloadManager.getInstance().handleClick(TaskRewardImageActivity.this, adEntity, clickInfo);
                        // refreshActionState is in the base class; it runs after DownloadManager
                        // has handled the click.
                        refreshActionState();
                    }
                    break;
            }
            return false;
        }
    };

    public final DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {
        @Override
        public void onProgress(AdEntity task, DownloadProgress progress) {
            if (matchesTask(task)) {
                // The progress value is treated as a fraction and truncated: 0.375 becomes 37 and
                // the button reads "37 % ".
                int percent = (int) (progress.getProgress() * 100.0f);
                setAdText(percent + " % ");
            }
        }

        @Override
        public void onComplete(AdEntity task, File file) {
            if (matchesTask(task)) {
                // On completion or failure the button goes back to its action text.
                setAdText(getActionText());
            }
        }

        @Override
        public void onFailed(AdEntity task) {
            if (matchesTask(task)) {
                setAdText(getActionText());
            }
        }
    };

    public static void startActivity(Context context, AdEntity adEntity, AdAdapter.RewardAdListener adListener) {
        Intent intent = new Intent(context, TaskRewardImageActivity.class);
        // FLAG_ACTIVITY_NEW_TASK when started from a non-activity context
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("adEntity", adEntity);
        BaseTaskRewardActivity.adListener = adListener;
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an image URL there is nothing to show, so the activity closes at once.
        if (adEntity == null || TextUtils.isEmpty(adEntity.getImageUrl())) {
            finish();
        } else {
            loadImage();
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener was added to the DownloadManager singleton in bindButton; removing it stops
        // callbacks from reaching this finished activity.
        DownloadManager.getInstance().removeListener(downloadListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeMessages(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // startCountdown does nothing until the image has loaded, because it checks adShown.
        startCountdown();

        // Restore the button text unless a download is reporting progress
        if (!DownloadManager.isDownloading(adEntity)) {
            setAdText(getActionText());
        }
    }

    public void loadImage() {
        ImageView imageView = new ImageView(this);
        // CENTER_CROP fills the whole container and crops the overflow instead of letting the
        // image box itself.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        videoContainer.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageFetcher.getInstance().displayImage(adEntity.getImageUrl(), imageView, new ImageLoadListener() {
            @Override
            public void onLoadingFailed(String url, View view, LoadFailReason failReason) {
                if (adListener != null) {
                    adListener.onError(-80002, "素材加载错误");
                }
                finish();
            }

            @Override
            public void onLoadingComplete(String url, View view, Bitmap bitmap) {
                // Sizes come from the ImageView here but from rootLayout in the 1405 report below;
                // that report passes countdownSeconds as its first value.
                EventReporter.getInstance().reportEvent(adEntity, 11, imageView.getWidth(), imageView.getHeight());
                if (adListener != null) {
                    adListener.onAdShow();
                }
                // Must be set before startCountdown, which does nothing while adShown is false.
                adShown = true;
                EventReporter.getInstance().reportVideoEvent(adEntity, 1405, rootLayout.getWidth(), rootLayout.getHeight(), new VideoReportInfo(countdownSeconds, 0L, 0L, 1L, 0L, 1, 1, 1, 0));

                startCountdown();
                addInfoCard(videoContainer);
                bindButton(actionButton);

                // The guide tip waits 5000 ms after the image appears.
                rootLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showGuideTip();
                    }
                }, 5000L);
            }

            @Override
            public void onLoadingStarted(String url, View view) {
            }

            @Override
            public void onLoadingCancelled(String url, View view) {
            }
        });
    }

    public final void startCountdown() {
        // Unlike the form activity, there is no check that countdownSeconds is above zero;
        // hasMessages keeps onResume from starting a second chain.
        if (adShown && !handler.hasMessages(1)) {
            closeButton.setVisibility(View.VISIBLE);
            handler.sendEmptyMessage(1);
        }
    }

    public final void setAdText(String text) {
        // onResume and download callbacks can run while actionButton is null, and then the text
        // update is skipped.
        if (actionButton != null) {
            actionButton.setText(text);
        }
    }

    public final void bindButton(TextView button) {
        button.setText(getActionText());
        button.setOnClickListener(clickListener);
        button.setOnTouchListener(touchListener);
        // Registered only here, after a successful image load, so download callbacks never arrive
        // before the ad has been shown.
        DownloadManager.getInstance().addListener(downloadListener);
    }

    public final boolean matchesTask(AdEntity task) {
        if (task == null) {
            return false;
        }
        String adId = adEntity.getAdId();
        // Without its own ad id this activity matches no task, so two entities that both lack an
        // id are not treated as the same ad.
        if (TextUtils.isEmpty(adId)) {
            return false;
        }
        return adId.equals(task.getAdId());
    }

}
