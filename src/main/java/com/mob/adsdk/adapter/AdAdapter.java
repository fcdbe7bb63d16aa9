/*
 * Declares what each ad platform must offer. init is handed the platform's AppConfig and
 * InitOptions and reports the outcome through InitCallback. Each load method takes an AdSlot and
 * answers only through the listener passed with that call. Splash and reward loads hand back an ad
 * object through onAdLoad; it carries priority, eCPM and win or loss notices, and its show method
 * displays it later. The page methods return Fragments for the caller to place.
 */
package com.mob.adsdk.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mob.adsdk.AdSdk;

import java.util.List;

import adbase.config.entity.AdSlot;
import adbase.config.entity.AppConfig;

/**
 * One ad platform behind AdSdk. AdSdk initialises it with the app's platform config and asks it for
 * ads slot by slot; its answers come back through the listeners below.
 */
public interface AdAdapter {

    /**
     * The outcome arrives through onSuccess, or through onFail with a message.
     */
    void init(Context context, AppConfig config, InitOptions options, InitCallback callback);

    boolean needsMainThread();

    boolean needsPreInit();

    /**
     * The caller supplies the container the splash may use, and the listener receives a SplashAd
     * to show.
     */
    void loadSplashAd(Activity activity, AdSlot slot, boolean async, ViewGroup container, View attachView,
                      int timeout, SplashAdListener listener);

    void loadRewardAd(Activity activity, AdSlot slot, boolean async, boolean[] expired, String rewardValue,
                      String rewardKey, RewardAdListener listener);

    void loadBannerAd(Activity activity, AdSlot slot, ViewGroup container, float width, float height,
                      BannerAdListener listener);

    /**
     * count asks for several ads in one call; they come back together as a list through onAdLoad.
     */
    void loadFeedAd2(Activity activity, AdSlot slot, float width, int count, ExpressAdListener listener);

    void loadInterstitialAd2(Activity activity, AdSlot slot, float width, InterstitialAdListener listener);

    void loadInterstitialAdUnsupported(Activity activity, AdSlot slot, InterstitialAdListener listener);

    void loadDrawAd2(Activity activity, AdSlot slot, int count, AdSdk.DrawVideoAdListener listener);

    void loadEntryAd(Activity activity, AdSlot slot, EntryListener listener);

    /**
     * Unlike the two feed-page methods, this one also takes the Activity.
     */
    Fragment getContentPage(Activity activity, AdSlot slot, ContentPageListener listener);

    Fragment getFeedPage(AdSlot slot, FeedPageListener listener);

    Fragment getHorizontalFeedPage(AdSlot slot, HorizontalFeedPageListener listener);

    interface InitOptions {
        boolean isDebug();

        boolean isPersonalAdsLimited();
    }

    interface InitCallback {
        void onSuccess();

        void onFail(String message);
    }

    /** A loaded ad that competes with the unit's other slots. */
    interface BiddingAd {
        /**
         * Priority and eCPM are the two values a caller can rank loaded ads by.
         */
        int getPriority();

        int getECPM();

        /**
         * A losing ad is told the winning eCPM, a reason code and the winning placement. A winner
         * is told the price.
         */
        void sendLossNotification(int winEcpm, int lossReason, String winPlacement);

        void sendWinNotification(int price);
    }

    /**
     * A loaded splash is shown into a container the caller chooses at show time, not necessarily
     * the one given to loadSplashAd.
     */
    interface SplashAd extends BiddingAd {
        void show(Activity activity, ViewGroup container);
    }

    interface RewardAd extends BiddingAd {
        void show(Activity activity);
    }

    interface SplashAdListener {
        void onAdLoad(SplashAd ad);

        void onAdShow();

        void onAdClick();

        void onAdDismiss();

        void onError(int code, String message);
    }

    interface RewardAdListener {
        void onAdLoad(RewardAd ad);

        void onVideoCached();

        void onAdShow();

        void onAdClick();

        void onVideoComplete();

        void onReward(String extra);

        void onAdClose();

        void onError(int code, String message);
    }

    interface BannerAdListener {
        void onError(int code, String message);
    }

    /**
     * Every event after onAdLoad carries an ad id, so one listener can follow each ad of a batch
     * separately.
     */
    interface ExpressAdListener {
        void onAdLoad(List<AdSdk.NativeExpressAd> ads);

        void onAdShow(String id);

        void onAdClick(String id);

        void onAdClose(String id);

        void onError(String id, int code, String message);
    }

    interface InterstitialAdListener {
        void onAdLoad();

        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onError(int code, String message);
    }

    /**
     * onEntryClick reports a position within the entry; onEntryLoad hands over the entry to show.
     */
    interface EntryListener {
        void onEntryLoad(AdSdk.DrawVideoEntry entry);

        void onEntryClick(int position);

        void onError(int code, String message);
    }

    /**
     * Every video event carries the id and videoType of its video; onVideoError also carries a
     * code. onError and onFinish concern the page as a whole.
     */
    interface ContentPageListener {
        void onVideoShow(String id, int videoType);

        void onVideoStart(String id, int videoType);

        void onVideoPause(String id, int videoType);

        void onVideoResume(String id, int videoType);

        void onVideoComplete(String id, int videoType);

        void onVideoError(String id, int videoType, int code);

        void onError(String message);

        void onFinish();
    }

    interface FeedPageListener {
        void onError(int code, String message);
    }

    interface HorizontalFeedPageListener {
        void onError(int code, String message);
    }
}
