/*
 * Runs a countdown "task" reward screen. It reads an AdEntity from the "adEntity" intent extra and
 * builds its whole view tree in code: a title bar with a countdown close button, a weighted video
 * container, and, for ad type 22 only, a black bottom bar. A main-looper Handler drives two loops.
 * Message 1 ticks once a second until the count reaches zero, then marks the task done, fires
 * listener callbacks and reports, and grants the reward once. Message 2 polls once a second until
 * the advertised package is installed, then jumps the countdown to its end. The static listener
 * and the handler are shared by these paths and are cleared in onDestroy.
 */
package com.mob.adsdk.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.mob.adsdk.R;

import com.mob.adsdk.adapter.AdAdapter;
import d2.download.DownloadHelper;
import d2.entity.AdEntity;
import d2.image.ImageFetcher;
import d2.report.EventReporter;
import d2.report.ClickInfo;
import d2.report.VideoReportInfo;
import d2.util.AppUtils;
import d2.util.ViewUtils;

import java.io.File;

/**
 * Layout helpers read public dimension fields and adEntity, so initDimens and a non-null adEntity
 * must come before any of them.
 */
public class BaseTaskRewardActivity extends AppCompatActivity {

    /**
     * One static slot shared by all instances; onDestroy of any instance sets it back to null.
     */
    public static AdAdapter.RewardAdListener adListener;
    /**
     * Null after onCreate only when the intent had no "adEntity" extra; in that case no layout is
     * built.
     */
    public AdEntity adEntity;

    public TextView taskLabel;
    public FrameLayout bottomContainer;
    public LinearLayout rootLayout;
    public FrameLayout videoContainer;
    public FrameLayout tipLayer;
    public TextView closeButton;
    public TextView tipText;
    public TextView actionButton;
    /**
     * Not read or written by any method in this class.
     */
    public boolean adShown;

    public int titleBarHeight;
    public int smallPadding;
    public int marginXSmall;
    public int marginTiny;
    public int paddingSmall;
    public int marginLeftMedium;
    public int marginTopMedium;
    public int cornerRadius;
    public int paddingLarge;
    public int buttonCornerRadius;
    public int buttonHeight;
    public int imageSize;
    public int cardHeight;
    public int cardTopMargin;
    public int tipMargin;
    public int bottomBarHeight;
    public int dimen25;
    public int dimen30;
    public int dimen45;
    public int dimen50;
    public int dimen62;
    public int dimen84;
    /**
     * Seeded from adEntity.getDuration() and lowered by one per one-second tick, so the duration
     * is used as a number of seconds.
     */
    public int countdownSeconds;
    /**
     * Once set, stops a later completion tick from firing close handling, callbacks and reports
     * again.
     */
    public boolean rewardGranted = false;
    /**
     * Holds only the most recently started guide animation; onDestroy cancels just that one.
     */
    public ObjectAnimator guideAnimator;

    // 1：倒计时；2：轮询检查应用是否已安装
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Countdown trace for duration 3: ticks show "3 S", "2 S" and "1 S" one second apart,
            // and the next tick finds 0 and runs completion.
            switch (msg.what) {
                case 1:
                    if (countdownSeconds > 0) {
                        closeButton.setText(countdownSeconds + " S");
                        // The next tick is scheduled before the decrement, so the label always
                        // shows the seconds left including the current one.
                        handler.sendEmptyMessageDelayed(1, 1000L);
                        countdownSeconds--;
                        return;
                    }
                    closeButton.setText("关闭");
                    taskLabel.setText("任务完成");
                    // A repeat completion, e.g. a tick still pending after resetCountdown, only
                    // rewrites the two labels and stops here.
                    if (isRewardGranted(BaseTaskRewardActivity.this)) {
                        return;
                    }
                    // Close handling is attached only at this point, after the countdown has
                    // reached zero.
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (adListener != null) {
                                adListener.onAdClose();
                            }
                            finish();
                        }
                    });

                    // With no video URL, completion also counts as video completion:
                    // onVideoComplete fires and event 1406 is reported before the reward.
                    if (TextUtils.isEmpty(adEntity.getVideoUrl())) {
                        if (adListener != null) {
                            adListener.onVideoComplete();
                        }
                        VideoReportInfo realTimeData = new VideoReportInfo(adEntity.getDuration(), 0L, adEntity.getDuration(), 1L, 1L, 1, 1, 1, 0);
                        EventReporter.getInstance().reportVideoEvent(adEntity, 1406, rootLayout.getWidth(), rootLayout.getHeight(), realTimeData);
                    }
                    if (adListener != null) {
                        adListener.onReward(null);
                    }
                    // Event 1409 is reported on every first completion, with or without a video
                    // URL.
                    VideoReportInfo realTimeData = new VideoReportInfo(adEntity.getDuration(), 0L, 0L, 1L, 0L, 1, 1, 1, 0);
                    EventReporter.getInstance().reportVideoEvent(adEntity, 1409, rootLayout.getWidth(), rootLayout.getHeight(), realTimeData);
                    // Set last, after callbacks and reports, so the check above stops any later
                    // tick.
                    setRewardGranted(BaseTaskRewardActivity.this, true);
                    return;
                case 2:
                    // With no package name, polling stops at once and the countdown is left as it
                    // is.
                    if (!TextUtils.isEmpty(adEntity.getPackageName())) {
                        if (AppUtils.isAppInstalled(BaseTaskRewardActivity.this, adEntity.getPackageName())) {
                            // The button text is refreshed first, so it reflects the installed
                            // state before the countdown is cut short.
                            actionButton.setText(getActionText());
                            resetCountdown();
                            return;
                        }
                        // Polling keeps rescheduling itself until the package is found or
                        // onDestroy clears the handler.
                        handler.sendEmptyMessageDelayed(2, 1000L);
                        return;
                    }
                    return;
                default:
            }
        }
    };

    public static boolean isRewardGranted(BaseTaskRewardActivity taskRewardActivity) {
        return taskRewardActivity.rewardGranted;
    }

    /**
     * Returns the value it stores, so a caller can assign and test in one expression.
     */
    public static boolean setRewardGranted(BaseTaskRewardActivity taskRewardActivity, boolean granted) {
        taskRewardActivity.rewardGranted = granted;
        return granted;
    }

    /**
     * Zeroes the count so the immediate tick goes straight to completion. Any tick already pending
     * still fires, but it meets the granted flag and only rewrites the labels.
     */
    public void resetCountdown() {
        countdownSeconds = 0;
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dimensions are computed first because initLayout and the helpers it calls read them.
        initDimens();
        readAdEntity(getIntent());
        // readAdEntity has already called finish in this case; returning keeps initLayout from
        // touching a null entity.
        if (adEntity == null) {
            return;
        }
        countdownSeconds = adEntity.getDuration();
        initLayout();
    }

    public final void initDimens() {
        // Each value is converted from dp once here and reused by every layout helper.
        marginXSmall = ViewUtils.dp2px(this, 2.0f);
        smallPadding = ViewUtils.dp2px(this, 4.0f);
        marginTiny = ViewUtils.dp2px(this, 3.0f);
        paddingSmall = ViewUtils.dp2px(this, 8.0f);
        marginLeftMedium = ViewUtils.dp2px(this, 10.0f);
        marginTopMedium = ViewUtils.dp2px(this, 12.0f);
        cornerRadius = ViewUtils.dp2px(this, 13.0f);
        paddingLarge = ViewUtils.dp2px(this, 18.0f);
        buttonCornerRadius = ViewUtils.dp2px(this, 20.0f);
        buttonHeight = ViewUtils.dp2px(this, 37.0f);
        titleBarHeight = ViewUtils.dp2px(this, 40.0f);
        imageSize = ViewUtils.dp2px(this, 67.0f);
        cardHeight = ViewUtils.dp2px(this, 86.0f);
        cardTopMargin = ViewUtils.dp2px(this, 6.0f);
        tipMargin = ViewUtils.dp2px(this, 15.0f);
        dimen25 = ViewUtils.dp2px(this, 25.0f);
        dimen30 = ViewUtils.dp2px(this, 30.0f);
        dimen45 = ViewUtils.dp2px(this, 45.0f);
        dimen50 = ViewUtils.dp2px(this, 50.0f);
        dimen62 = ViewUtils.dp2px(this, 62.0f);
        bottomBarHeight = ViewUtils.dp2px(this, 81.0f);
        dimen84 = ViewUtils.dp2px(this, 84.0f);
    }

    public final void readAdEntity(Intent intent) {
        // A null intent leaves adEntity null without calling finish; only a missing extra finishes
        // the activity.
        if (intent != null) {
            adEntity = intent.getParcelableExtra("adEntity");
            if (adEntity == null) {
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending message 1 and 2, so no tick or poll touches this
        // activity's views after destruction.
        handler.removeCallbacksAndMessages(null);
        if (guideAnimator != null) {
            // Cancels the infinite guide animation, which would otherwise keep running.
            guideAnimator.cancel();
        }
        adListener = null;
    }

    /**
     * Choice order: with both a download URL and a package name, "open" if the app is installed,
     * else "install" if a non-empty downloaded file exists, else "download". Missing either field
     * gives "view details".
     */
    public String getActionText() {
        if (!TextUtils.isEmpty(adEntity.getDownloadUrl())) {
            String packageName = adEntity.getPackageName();
            if (!TextUtils.isEmpty(packageName)) {
                if (AppUtils.isAppInstalled(this, packageName)) {
                    return "立即打开";
                }
                File file = DownloadHelper.getDownloadedFile(this, adEntity);
                if (file == null || file.length() <= 0) {
                    return "点击下载";
                }
                return "立即安装";
            }
        }
        return "查看详情";
    }

    /**
     * Uses the same decision tree as getActionText, so a change to one should be matched in the
     * other to keep the button and the tip in step.
     */
    public final String getTipText() {
        if (!TextUtils.isEmpty(adEntity.getDownloadUrl())) {
            String packageName = adEntity.getPackageName();
            if (!TextUtils.isEmpty(packageName)) {
                if (AppUtils.isAppInstalled(this, packageName)) {
                    return "点击后打开跳过等待时间";
                }
                File file = DownloadHelper.getDownloadedFile(this, adEntity);
                if (file == null || file.length() <= 0) {
                    return "点击后下载跳过等待时间";
                }
                return "点击后安装跳过等待时间";
            }
        }
        return "点击后跳转跳过等待时间";
    }

    /**
     * Hides the tips first. With a package name, an installed app ends the countdown at once;
     * otherwise a one-second install poll starts. Each call that reaches the poll branch starts
     * its own poll chain.
     */
    public void refreshActionState() {
        hideTips();
        if (!TextUtils.isEmpty(adEntity.getPackageName())) {
            if (AppUtils.isAppInstalled(this, adEntity.getPackageName())) {
                resetCountdown();
            } else {
                handler.sendEmptyMessageDelayed(2, 1000L);
            }
        }
    }

    public final void hideTips() {
        // Null checks are needed because tipLayer and tipText are created only in the ad type 22
        // branch of showGuideTip.
        if (tipLayer != null) {
            tipLayer.setVisibility(View.GONE);
        }
        if (tipText != null) {
            tipText.setVisibility(View.GONE);
        }
    }

    /**
     * Adds to rootLayout, so initLayout must create rootLayout before calling this. It also
     * assigns closeButton and taskLabel, which the countdown handler writes to.
     */
    public void addTitleBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setPadding(paddingLarge, 0, paddingLarge, 0);
        frameLayout.setBackgroundColor(Color.parseColor("#CA3838"));

        closeButton = new TextView(this);
        closeButton.setTextSize(14.0f);
        closeButton.setTextColor(Color.parseColor("#333333"));
        closeButton.setBackgroundResource(R.drawable.d2_shape_corner_22);
        closeButton.setLines(1);
        closeButton.setEllipsize(TextUtils.TruncateAt.END);
        closeButton.setPadding(cornerRadius, smallPadding, cornerRadius, marginTiny);
        closeButton.setVisibility(View.INVISIBLE);

        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        frameLayout.addView(closeButton, closeParams);

        taskLabel = new TextView(this);
        // Label wording depends on the style: standard style asks the user to submit information,
        // ad type 22 asks for click-and-install.
        if (isStandardStyle()) {
            taskLabel.setText("提交信息完成任务");
        } else {
            taskLabel.setText("点击并安装完成任务");
        }
        taskLabel.setTextColor(Color.parseColor("#FFFFFF"));
        taskLabel.setTextSize(17.0f);
        taskLabel.setGravity(Gravity.CENTER);
        frameLayout.addView(taskLabel);
        rootLayout.addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleBarHeight));
    }

    /**
     * Adds the action button and logo to bottomContainer, which initLayout creates only for ad
     * type 22, so this needs that layout. The card itself goes into the container passed in.
     */
    public void addInfoCard(FrameLayout container) {
        LinearLayout cardLayout = new LinearLayout(this);
        cardLayout.setPadding(paddingSmall, 0, paddingSmall, 0);
        cardLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.gravity = Gravity.TOP;
        cardParams.topMargin = cardTopMargin;
        container.addView(cardLayout, cardParams);

        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(-1944709340);
        cardBackground.setCornerRadius(cornerRadius);
        LinearLayout infoLayout = new LinearLayout(this);
        infoLayout.setBackgroundColor(-855638017);
        infoLayout.setGravity(Gravity.CENTER_VERTICAL);
        infoLayout.setBackground(cardBackground);
        infoLayout.setPadding(paddingSmall, 0, paddingSmall, 0);
        cardLayout.addView(infoLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cardHeight));

        ImageView iconView = new ImageView(this);
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        infoLayout.addView(iconView, new LinearLayout.LayoutParams(imageSize, imageSize));
        // Loading is left to the shared ImageFetcher; this method only binds the URL to the view.
        ImageFetcher.getInstance().displayImage(adEntity.getIconUrl(), iconView);

        LinearLayout textLayout = new LinearLayout(this);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = new TextView(this);
        titleView.setText(adEntity.getTitle());
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setLines(1);
        titleView.setTextSize(16.0f);
        titleView.setTextColor(Color.WHITE);
        titleView.getPaint().setFakeBoldText(true);
        textLayout.addView(titleView);
        TextView descriptionView = new TextView(this);
        descriptionView.setText(adEntity.getDescription());
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        descriptionView.setMaxLines(1);
        descriptionView.setTextSize(12.0f);
        descriptionView.setTextColor(Color.WHITE);
        LinearLayoutCompat.LayoutParams descriptionParams = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        descriptionParams.topMargin = marginTopMedium;
        textLayout.addView(descriptionView, descriptionParams);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = marginLeftMedium;
        infoLayout.addView(textLayout, textParams);

        // actionButton is kept in a field because the install poll later rewrites its text.
        actionButton = new TextView(this);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setTextColor(Color.WHITE);
        actionButton.setTextSize(15.0f);
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(-12545793);
        buttonBackground.setCornerRadius(buttonCornerRadius);
        actionButton.setBackground(buttonBackground);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);
        buttonParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        buttonParams.leftMargin = paddingSmall;
        buttonParams.rightMargin = paddingSmall;
        buttonParams.topMargin = paddingSmall;
        buttonParams.bottomMargin = paddingLarge;
        bottomContainer.addView(actionButton, buttonParams);

        ImageView logoView = new ImageView(this);
        logoView.setImageResource(R.mipmap.d2_ic_logo_video);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, marginTopMedium);
        logoParams.gravity = Gravity.START | Gravity.BOTTOM;
        logoParams.leftMargin = paddingSmall;
        logoParams.bottomMargin = marginXSmall;
        bottomContainer.addView(logoView, logoParams);
    }

    /**
     * Standard style draws a full-size overlay on videoContainer with a text, a bouncing arrow and
     * click reporting, then returns. Ad type 22 instead puts the tip text in bottomContainer and
     * an arrow layer over the video, so it needs the bottom bar.
     */
    public void showGuideTip() {
        if (isStandardStyle()) {
            final FrameLayout frameLayout = new FrameLayout(this);
            frameLayout.setBackgroundColor(-1290397916);

            TextView textView = new TextView(this);
            textView.setTextSize(19.0f);
            textView.setTextColor(Color.WHITE);
            textView.setText("填写跳过等待时间");

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = ViewUtils.dp2px(this, 128.0f);
            params.leftMargin = ViewUtils.dp2px(this, 121.0f);
            frameLayout.addView(textView, params);
            ImageView arrow = new ImageView(this);
            arrow.setImageResource(R.mipmap.d2_ic_tip_arrow);
            FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(ViewUtils.dp2px(this, 78.0f), ViewUtils.dp2px(this, 99.0f));
            arrowParams.topMargin = ViewUtils.dp2px(this, 162.0f);
            arrowParams.leftMargin = ViewUtils.dp2px(this, 157.0f);
            frameLayout.addView(arrow, arrowParams);
            // The arrow moves down 20 dp and back within each 1000 ms cycle, repeating until
            // onDestroy cancels guideAnimator.
            ObjectAnimator animator = ObjectAnimator.ofFloat(arrow, "translationY", 0.0f, ViewUtils.dp2px(this, 20.0f), 0.0f).setDuration(1000L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.start();
            guideAnimator = animator;
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            videoContainer.addView(frameLayout, layoutParams);
            // Posted on the view rather than through the handler, so removeCallbacksAndMessages in
            // onDestroy does not remove it.
            videoContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    frameLayout.setVisibility(View.GONE);
                }
            }, 8000L);
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adListener != null) {
                        adListener.onAdClick();
                    }
                }
            });
            // Records the down position so the up event can report start and end coordinates
            // together with the view size.
            frameLayout.setOnTouchListener(new View.OnTouchListener() {
                public float downX = 0.0f;
                public float downRawX = 0.0f;
                public float downY = 0.0f;
                public float downRawY = 0.0f;

                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            this.downX = event.getX();
                            this.downRawX = event.getRawX();
                            this.downY = event.getY();
                            this.downRawY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            // Taps that come too fast skip both the report and the hiding, so the
                            // overlay stays visible.
                            if (!ViewUtils.isFastClick()) {
                                ClickInfo clickInfo = new ClickInfo(this.downX, this.downRawX, this.downY, this.downRawY, event.getX(), event.getRawX(), event.getY(), event.getRawY(), v.getWidth(), v.getHeight());
                                EventReporter.getInstance().reportClick(adEntity, 12, clickInfo);
                                frameLayout.setVisibility(View.GONE);
                                break;
                            }
                            break;
                    }
                    // Returning false lets the view's own touch handling run, so the click
                    // listener above still fires after this listener.
                    return false;
                }
            });
            return;
        }
        int bottomMargin = ViewUtils.dp2px(this, 40.0f);

        tipLayer = new FrameLayout(this);

        tipText = new TextView(this);
        tipText.setTextSize(15.0f);
        tipText.setTextColor(Color.parseColor("#E9A505"));
        // Tip wording follows getTipText, chosen from the install and download state at the time
        // of the call.
        tipText.setText(getTipText());
        FrameLayout.LayoutParams tipParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        tipParams.bottomMargin = ViewUtils.dp2px(this, 15.0f);
        bottomContainer.addView(tipText, tipParams);

        ImageView arrow = new ImageView(this);
        arrow.setImageResource(R.mipmap.d2_ic_tip_arrow);
        FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(ViewUtils.dp2px(this, 78.0f), ViewUtils.dp2px(this, 99.0f));
        arrowParams.bottomMargin = bottomMargin;
        arrowParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        tipLayer.addView(arrow, arrowParams);

        ObjectAnimator animator = ObjectAnimator.ofFloat(arrow, "translationY", 0.0f, ViewUtils.dp2px(this, 40.0f), 0.0f).setDuration(1000L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.start();
        // Overwrites any earlier animator reference, so calling this twice leaves the first
        // animation uncancelled by onDestroy.
        guideAnimator = animator;
        FrameLayout.LayoutParams layerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // If videoContainer is missing, the arrow layer is not shown, but the tip text above has
        // already been added.
        if (videoContainer != null) {
            videoContainer.addView(tipLayer, layerParams);
        }
    }

    public final boolean isStandardStyle() {
        // Ad type 22 is the only non-standard style; every other type value counts as standard.
        return adEntity.getAdType() != 22;
    }

    /**
     * rootLayout must exist before addTitleBar, which adds to it. The order of addView calls gives
     * title bar, video area and, for type 22, the bottom bar from top to bottom.
     */
    public final void initLayout() {
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addTitleBar();

        videoContainer = new FrameLayout(this);
        // The fixed id lets this container be found or targeted by id after layout.
        videoContainer.setId(100000);
        // Zero height with weight 1 makes the video area take whatever height the title bar and
        // bottom bar leave.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        params.weight = 1.0f;
        rootLayout.addView(videoContainer, params);
        if (!isStandardStyle()) {
            bottomContainer = new FrameLayout(this);
            bottomContainer.setBackgroundColor(Color.BLACK);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomBarHeight);
            rootLayout.addView(bottomContainer, layoutParams);
        }
        setContentView(rootLayout);
        // Called after setContentView so the window's status bar is set once the content is in
        // place.
        applyStatusBarColor();
    }

    public final void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.WHITE);
        }
    }

}
