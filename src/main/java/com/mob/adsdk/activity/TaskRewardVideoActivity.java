/*
 * Plays a rewarded video ad full screen and switches to an end card when playback completes or
 * fails. startActivity hands the ad entity over through the intent and the listener through a
 * static field, then onCreate builds the player with a loading spinner on top. Player state
 * changes drive the rest. The first shown frame removes the spinner, adds the mute bar, info card
 * and action button, and lets the close countdown run, while completion or error shows the end
 * card and releases the player. Both action buttons share one touch listener that reports the
 * click and passes it to DownloadManager, and one download listener that rewrites their text with
 * progress for this ad's download URL.
 */
package com.mob.adsdk.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mob.adsdk.R;

import com.mob.adsdk.adapter.AdAdapter.RewardAdListener;
import d2.callback.ImageLoadListener;
import d2.entity.AdEntity;
import d2.data.DownloadProgress;
import d2.download.DownloadManager;
import d2.error.LoadFailReason;
import d2.image.ImageFetcher;
import d2.report.ClickInfo;
import d2.report.EventReporter;
import d2.report.VideoReportInfo;
import d2.util.BitmapUtils;
import d2.util.UiUtils;
import d2.util.ViewUtils;
import d2.video.VideoPlayerView;

import java.io.File;

public class TaskRewardVideoActivity  extends BaseTaskRewardActivity {

    /**
     * Created in setupVideoPlayer; it stays null when onCreate finishes early, which is why the
     * lifecycle methods check it.
     */
    public VideoPlayerView videoPlayer;
    public FrameLayout loadingLayer;
    public ImageView muteButton;
    /**
     * Exists only after addEndCard runs, so setAdText checks it for null.
     */
    public TextView endCardButton;
    /**
     * Infinite rotation of the loading icon; it must be cancelled on the first frame and in
     * onDestroy or it keeps running.
     */
    public ObjectAnimator loadingAnimator;

    public TaskRewardVideoActivity() {
    }

    public static void startActivity(Context context, AdEntity entity, RewardAdListener adListener) {
        Intent intent = new Intent(context, TaskRewardVideoActivity.class);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, otherwise Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("adEntity", entity);
        // The listener goes into a static field of the base class rather than the intent, so every
        // instance shares it and a later launch replaces it.
        BaseTaskRewardActivity.adListener = adListener;
        context.startActivity(intent);
    }

    /**
     * Adds a full-size player to videoContainer, sets the ad's video URL and routes its state
     * changes to reporting, overlay setup and the end card before starting playback. The
     * STATE_FIRST_SHOWN branch uses loadingLayer and loadingAnimator, which addLoadingOverlay
     * creates right after this method in onCreate.
     */
    public void setupVideoPlayer() {
        videoPlayer = new VideoPlayerView(this);
        videoContainer.addView(videoPlayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoPlayer.setUrl(adEntity.getVideoUrl());
        videoPlayer.setOnPlayStateChangedListener(new VideoPlayerView.OnPlayStateChangedListener() {
            @Override
            public void onPlayStateChanged(int state) {
                switch(state) {
                    case VideoPlayerView.STATE_ERROR:
                        // playback error
                        if (adListener != null) {
                            adListener.onError(-1, "视频播放出错");
                        }

                        // An error ends the ad the same way as completion, replacing the video
                        // with the end card.
                        showEndCard();
                        break;
                    case VideoPlayerView.STATE_PAUSED:
                        // Message 1 drives the close countdown; removing it stops the countdown
                        // while paused, and STATE_PLAYING or onResume queue it again.
                        handler.removeMessages(1);
                        break;
                    case VideoPlayerView.STATE_PLAYING:
                        // This does nothing until adShown is true and skips when message 1 is
                        // already queued, so repeated PLAYING states do not stack countdowns.
                        startCloseCountdown();
                        break;
                    case VideoPlayerView.STATE_FIRST_SHOWN:
                        // ad shown: report it and build the overlay controls
                        if (adListener != null) {
                            adListener.onAdShow();
                        }

                        // startCloseCountdown checks this flag, so the countdown can only start
                        // from here on.
                        adShown = true;
                        EventReporter.getInstance().reportEvent(adEntity, 11, videoPlayer.getWidth(), videoPlayer.getHeight());
                        loadingLayer.setVisibility(View.GONE);
                        loadingAnimator.cancel();
                        addMuteBar();
                        addInfoCard(videoContainer);
                        bindButton(actionButton);
                        // The guide tip appears 5000 ms after the first frame.
                        rootLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showGuideTip();
                            }
                        }, 5000L);
                        // The duration is divided by 1000 with integer division, so 15500 becomes
                        // 15.
                        EventReporter.getInstance().reportVideoEvent(adEntity, 1405, videoPlayer.getWidth(), videoPlayer.getHeight(), new VideoReportInfo(videoPlayer.getDuration() / 1000L, 0L, 0L, 1L, 0L, 1, 1, 1, 0));
                        break;
                    case VideoPlayerView.STATE_COMPLETED:
                        // playback completed
                        if (adListener != null) {
                            adListener.onVideoComplete();
                        }
                        // Same report shape as the first-frame one, but the full duration fills
                        // the third value and the fifth value is 1.
                        EventReporter.getInstance().reportVideoEvent(adEntity, 1406, videoPlayer.getWidth(), videoPlayer.getHeight(), new VideoReportInfo(videoPlayer.getDuration() / 1000L, 0L, videoPlayer.getDuration() / 1000L, 1L, 1L, 1, 1, 1, 0));

                        showEndCard();
                        break;
                    default:
                }

            }
        });
        videoPlayer.start();
    }

    /**
     * Builds a bar across the top of the video, placed below the status bar plus tipMargin,
     * holding the mute toggle at its start.
     */
    public final void addMuteBar() {
        LinearLayout muteBar = new LinearLayout(this);
        muteBar.setOrientation(LinearLayout.HORIZONTAL);
        muteBar.setGravity(Gravity.CENTER_VERTICAL);
        muteBar.setPadding(paddingLarge, 0, paddingLarge, 0);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dimen45);
        barParams.topMargin = UiUtils.getStatusBarHeight(this) + tipMargin;
        videoContainer.addView(muteBar, barParams);
        muteButton = new ImageView(this);
        muteButton.setImageResource(videoPlayer.isMute() ? R.mipmap.d2_ic_voice_off : R.mipmap.d2_ic_voice_on);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoPlayer != null) {
                    // The new state is computed before it is applied so the report tells which way
                    // the toggle goes: 1411 when muting, 1412 when unmuting.
                    boolean isMute = !videoPlayer.isMute();
                    if (isMute) {
                        EventReporter.getInstance().reportVideoEvent(adEntity, 1411, videoPlayer.getWidth(), videoPlayer.getHeight(), new VideoReportInfo(videoPlayer.getDuration() / 1000L, 0L, 0L, 1L, 0L, 1, 1, 1, 0));
                    } else {
                        EventReporter.getInstance().reportVideoEvent(adEntity, 1412, videoPlayer.getWidth(), videoPlayer.getHeight(), new VideoReportInfo(videoPlayer.getDuration() / 1000L, 0L, 0L, 1L, 0L, 1, 1, 1, 0));
                    }

                    videoPlayer.setMute(isMute);
                    // The icon is read back from the player rather than from isMute, so it follows
                    // the state the player actually holds.
                    muteButton.setImageResource(videoPlayer.isMute() ? R.mipmap.d2_ic_voice_off : R.mipmap.d2_ic_voice_on);
                }

            }
        });
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(dimen30, dimen30);
        muteBar.addView(muteButton, itemParams);
        // A zero-size spacer with weight 1 takes all remaining width, keeping the button at the
        // start of the bar.
        itemParams = new LinearLayout.LayoutParams(0, 0);
        itemParams.weight = 1.0F;
        View spacer = new View(this);
        muteBar.addView(spacer, itemParams);
    }

    /**
     * Covers the video with a tinted layer and a spinning loading icon until the first frame
     * shows; it is added after the player, so it is drawn above it.
     */
    public final void addLoadingOverlay() {
        loadingLayer = new FrameLayout(this);
        loadingLayer.setBackgroundColor(-1291845632);
        loadingLayer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoContainer.addView(loadingLayer);
        ImageView loadingView = new ImageView(this);
        loadingView.setImageResource(R.mipmap.d2_ic_loading);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(titleBarHeight, titleBarHeight);
        loadingParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        // One full turn every 1500 ms, linear and repeating forever; STATE_FIRST_SHOWN and
        // onDestroy cancel it.
        ObjectAnimator rotation = ObjectAnimator.ofFloat(loadingView, "rotation", 0.0F, 360.0F);
        rotation.setDuration(1500L);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.start();
        loadingAnimator = rotation;
        loadingLayer.addView(loadingView, loadingParams);
    }

    /**
     * Lays the end card over the video: an optional cover filling the area, a tinted layer above
     * it, and a centred column of icon, title, description and action button.
     */
    public final void addEndCard() {
        FrameLayout endCardLayout = new FrameLayout(this);
        endCardLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoContainer.addView(endCardLayout);
        // With no cover URL the cover layer is skipped, leaving only the tinted layer.
        if (!TextUtils.isEmpty(adEntity.getCoverUrl())) {
            ImageView coverView = new ImageView(this);
            coverView.setScaleType(ImageView.ScaleType.FIT_XY);
            endCardLayout.addView(coverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageFetcher.getInstance().displayImage(adEntity.getCoverUrl(), coverView, new ImageLoadListener() {
                @Override
                public void onLoadingStarted(String url, View view) {
                }

                @Override
                public void onLoadingFailed(String url, View view, LoadFailReason reason) {
                }

                @Override
                public void onLoadingComplete(String url, View view, Bitmap bitmap) {
                    // The loaded bitmap is blurred before display; if blurring yields null,
                    // nothing is set on the view.
                    if (bitmap != null) {
                        bitmap = BitmapUtils.blur(TaskRewardVideoActivity.this, bitmap);
                    }

                    if (bitmap != null) {
                        coverView.setImageBitmap(bitmap);
                    }

                }

                @Override
                public void onLoadingCancelled(String url, View view) {
                }
            });
        }

        // Added after the cover so it is drawn on top of it; the content column lives inside this
        // layer.
        FrameLayout dimLayer = new FrameLayout(this);
        dimLayer.setBackgroundColor(-1290397916);
        endCardLayout.addView(dimLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setPadding(dimen50, 0, dimen50, 0);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.CENTER;
        dimLayer.addView(contentLayout, contentParams);
        ImageView iconView = new ImageView(this);
        contentLayout.addView(iconView, new LinearLayout.LayoutParams(dimen84, dimen84));
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageFetcher.getInstance().displayImage(adEntity.getIconUrl(), iconView);
        TextView titleView = new TextView(this);
        titleView.setText(adEntity.getTitle());
        titleView.setTextSize(18.0F);
        titleView.getPaint().setFakeBoldText(true);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.topMargin = buttonCornerRadius;
        contentLayout.addView(titleView, itemParams);
        TextView descView = new TextView(this);
        descView.setText(adEntity.getDescription());
        descView.setTextSize(12.0F);
        descView.setTextColor(Color.WHITE);
        // Descriptions are capped at five lines.
        descView.setMaxLines(5);
        descView.setGravity(Gravity.CENTER);
        itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.topMargin = cardTopMargin;
        contentLayout.addView(descView, itemParams);
        this.endCardButton = new TextView(this);
        this.endCardButton.setGravity(Gravity.CENTER);
        this.endCardButton.setTextColor(Color.WHITE);
        this.endCardButton.setTextSize(15.0F);
        GradientDrawable background = new GradientDrawable();
        background.setColor(-12545793);
        background.setCornerRadius(dimen25);
        this.endCardButton.setBackground(background);
        itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dimen45);
        itemParams.topMargin = dimen62;
        itemParams.leftMargin = itemParams.rightMargin = itemParams.bottomMargin = buttonCornerRadius;
        contentLayout.addView(this.endCardButton, itemParams);
        // Binding gives this button the same text, click and touch handling as the in-video action
        // button.
        bindButton(this.endCardButton);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an entity or a video URL there is nothing to play, so the activity closes before
        // any view is built and the fields set later stay null.
        if (adEntity == null || TextUtils.isEmpty(adEntity.getVideoUrl())) {
            this.finish();
        } else {
            this.setupVideoPlayer();
            this.addLoadingOverlay();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.videoPlayer != null) {
            this.videoPlayer.release();
        }

        if (this.loadingAnimator != null) {
            this.loadingAnimator.cancel();
        }

        // Unregisters the download listener that bindButton added, so DownloadManager stops
        // calling into this destroyed activity.
        DownloadManager.getInstance().removeListener(this.downloadListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.videoPlayer != null) {
            this.videoPlayer.pause();
        }

        // Stops the close countdown while the activity is in the background.
        this.handler.removeMessages(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.videoPlayer != null) {
            this.videoPlayer.resume();
        }

        // Restarts the countdown stopped in onPause; it does nothing until the ad has shown.
        this.startCloseCountdown();
        // While this ad is downloading, the buttons keep the progress text from downloadListener
        // instead of being reset.
        if (!DownloadManager.isDownloading(this.adEntity)) {
            this.setAdText(this.getActionText());
        }

    }

    /**
     * super is not called, so the back key never closes the ad.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Shows the close button and queues message 1 only after the ad has shown and only when no
     * such message is pending; STATE_PLAYING and onResume both call it.
     */
    public final void startCloseCountdown() {
        if (this.adShown && !this.handler.hasMessages(1)) {
            this.closeButton.setVisibility(View.VISIBLE);
            this.handler.sendEmptyMessage(1);
        }

    }

    /**
     * Shared by the completion and error paths, both of which come from the player's own listener,
     * so videoPlayer is set when this runs.
     */
    public final void showEndCard() {
        if (this.bottomContainer != null) {
            this.bottomContainer.setVisibility(View.GONE);
        }

        this.addEndCard();
        this.videoPlayer.release();
    }

    /**
     * Registered with the shared DownloadManager, so each callback first checks isAdMatch to
     * ignore other ads' downloads.
     */
    public final DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {
        @Override
        public void onProgress(AdEntity entity, DownloadProgress progress) {
            if (isAdMatch(entity)) {
                // The value is scaled by 100 and truncated: a progress of 0.375 becomes (int) 37.5
                // = 37, shown as "37 % ".
                int value = (int) (progress.getProgress() * 100.0F);
                setAdText(value + " % ");
            }

        }

        @Override
        public void onComplete(AdEntity entity, File file) {
            if (isAdMatch(entity)) {
                // A finished download puts the normal action text back.
                setAdText(getActionText());
            }

        }

        @Override
        public void onFailed(AdEntity entity) {
            if (isAdMatch(entity)) {
                // A failed download also restores the normal action text.
                setAdText(getActionText());
            }

        }
    };

    /**
     * Writes to both action buttons, skipping any that has not been created yet.
     */
    public final void setAdText(String text) {
        if (this.endCardButton != null) {
            this.endCardButton.setText(text);
        }

        if (this.actionButton != null) {
            this.actionButton.setText(text);
        }

    }

    /**
     * Matches download events to this ad by download URL; a null entity or an empty URL on this ad
     * never matches, so an ad without a download link ignores all events.
     */
    public final boolean isAdMatch(AdEntity entity) {
        if (entity == null) {
            return false;
        } else {
            String adLink = adEntity.getDownloadUrl();
            if (TextUtils.isEmpty(adLink)) {
                return false;
            } else {
                return adLink.equals(entity.getDownloadUrl());
            }
        }
    }

    /**
     * Called for the in-video action button and for the end-card button; each call registers
     * downloadListener with DownloadManager, and onDestroy removes it.
     */
    public final void bindButton(final TextView button) {
        button.setText(getActionText());
        button.setOnClickListener(this.adClickListener);
        button.setOnTouchListener(this.touchListener);
        DownloadManager.getInstance().addListener(this.downloadListener);
    }

    public final View.OnClickListener adClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (adListener != null) {
                adListener.onAdClick();
            }

        }
    };
    /**
     * Keeps the touch-down coordinates between events so the release can report both ends of the
     * gesture.
     */
    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        private float downX = 0.0F;
        private float downRawX = 0.0F;
        private float downY = 0.0F;
        private float downRawY = 0.0F;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.downX = event.getX();
                    this.downRawX = event.getRawX();
                    this.downY = event.getY();
                    this.downRawY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // Presses flagged by ViewUtils.isFastClick are dropped without reporting or
                    // handling.
                    if (!ViewUtils.isFastClick()) {
                        // ClickInfo carries the down and up positions, both view-relative and raw
                        // screen values, plus the view size.
                        ClickInfo clickInfo = new ClickInfo(this.downX, this.downRawX, this.downY, this.downRawY, event.getX(), event.getRawX(), event.getY(), event.getRawY(), view.getWidth(), view.getHeight());
                        EventReporter.getInstance().reportClick(adEntity, 12, clickInfo);
                        DownloadManager.getInstance().handleClick(TaskRewardVideoActivity.this, adEntity, clickInfo);
                        // Updates the button state after DownloadManager has handled the click.
                        refreshActionState();
                        break;
                    }
            }

            // Returning false lets the view handle the touch as usual, so adClickListener still
            // receives the click.
            return false;
        }
    };
}
