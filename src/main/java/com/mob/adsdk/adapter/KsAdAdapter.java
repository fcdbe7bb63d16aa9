/*
 * Connects the host ad layer's AdAdapter contract to the KsAdSDK library. init builds an SdkConfig
 * and starts the library. Each load method turns an AdSlot's numeric position id into a KsScene,
 * asks the library's load manager for ads and wraps the result in the host's ad interfaces. Most
 * load paths first call reinitIfAppIdChanged, and each library error callback passes its code to
 * reinitOnErrorCode, so the library can be restarted with the app id, config and flags that init
 * stored. Those fields are state shared by all calls, so init must run before any load method.
 * Content, live, feed and horizontal feed pages are returned directly as Fragments instead of
 * through load callbacks.
 */
package com.mob.adsdk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsContentPage;
import com.kwad.sdk.api.KsCustomController;
import com.kwad.sdk.api.KsDrawAd;
import com.kwad.sdk.api.KsEntryElement;
import com.kwad.sdk.api.KsFeedAd;
import com.kwad.sdk.api.KsInterstitialAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsSplashScreenAd;
import com.kwad.sdk.api.KsVideoPlayConfig;
import com.kwad.sdk.api.SdkConfig;
import com.kwad.sdk.api.core.KsAdSdkApi;
import com.kwad.sdk.api.model.AdExposureFailedReason;
import com.mob.adsdk.AdSdk;

import adbase.config.entity.AdSlot;
import adbase.config.entity.AppConfig;
import adbase.util.ActivityUtils;
import adbase.util.IdGenerator;
import adbase.util.ReflectUtils;
import adbase.util.SdkEnv;
import adbase.util.StringCodec;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Adapter whose fields keep the settings from init so reinitialisation can reuse them. Loaded ads
 * keep no state here: each one is captured only by the anonymous wrappers handed to the host
 * listener.
 */
public class KsAdAdapter implements AdAdapter {

    /**
     * Created in init with the no-argument constructor, so it is bound to the looper of the thread
     * that called init. The banner and unsupported-interstitial paths post through it, so init
     * must have run first.
     */
    public Handler mainHandler;
    /**
     * App id taken from init's config and compared with SdkEnv.getAppId() to decide whether the
     * library must be restarted.
     */
    public String appId;
    /**
     * Config kept for restarts. reinitOnErrorCode does nothing while it is null.
     */
    public AppConfig appConfig;
    /**
     * Passed to every init call. When it is true, the custom controller tells the library it may
     * not read installed packages.
     */
    public boolean personalAdsLimited;
    /**
     * Debug flag that init stores and that every restart passes back into SdkConfig.
     */
    public boolean debugMode;
    /**
     * Set by applyPrivacyFlag, so the reflective call is tried at most once for each adapter
     * instance.
     */
    public boolean reflectionApplied;

    /**
     * Stores the config and options before starting the library, so later restarts have them. It
     * then starts the library with reinit false, which skips SdkEnv.prepare, and reports the
     * boolean outcome. On failure onFail receives null.
     */
    @Override
    public void init(Context context, AppConfig config, final AdAdapter.InitOptions options,
                     AdAdapter.InitCallback initCallback) {
        appId = config.getAppId();
        mainHandler = new Handler();
        appConfig = config;
        debugMode = options.isDebug();
        personalAdsLimited = options.isPersonalAdsLimited();
        if (initSdkWithConfig(context, config, debugMode, personalAdsLimited, false)) {
            initCallback.onSuccess();
        } else {
            initCallback.onFail(null);
        }
    }

    /**
     * Restart entry point used by both reinit helpers. It passes reinit true, so SdkEnv.prepare
     * runs first. It does not update the stored fields; it reuses whatever values it is given.
     */
    public final boolean initSdk(Context context, AppConfig config, boolean debugMode, boolean personalAdsLimited) {
        return initSdkWithConfig(context, config, debugMode, personalAdsLimited, true);
    }

    /**
     * Returns KsAdSDK.init's result for a config built from the AppConfig keys. Any Throwable,
     * including one from a null config, is turned into false, so callers only ever see a boolean.
     */
    public final boolean initSdkWithConfig(Context context, AppConfig config, boolean debugMode,
                                           boolean personalAdsLimited, boolean reinit) {
        // Only restarts prepare SdkEnv; the first start from init skips this step.
        if (reinit) {
            SdkEnv.prepare();
        }
        try {
            // The controller captures this call's personalAdsLimited argument, not the field. For
            // example, passing true makes canReadInstalledPackages answer false whenever the
            // library asks later.
            KsCustomController controller = new KsCustomController() {
                @KsAdSdkApi
                @Override
                public boolean canReadInstalledPackages() {
                    return !personalAdsLimited;
                }
            };
            SdkConfig sdkConfig = new SdkConfig.Builder()
                    .appId(config.getAppId())
                    .appKey(config.getAppKey())
                    .appWebKey(config.getAppWebKey())
                    .showNotification(true)
                    .debug(debugMode)
                    .customController(controller)
                    .build();
            return KsAdSDK.init(context, sdkConfig);
        } catch (Throwable t) {
            return false;
        }
    }

    // Runs once: invokes a static boolean switch through reflection.
    public final void applyPrivacyFlag() {
        // The flag is set after the try block, so a failed reflective attempt also counts and is
        // never retried.
        if (reflectionApplied) {
            return;
        }
        try {
            // The class and method names both come from StringCodec. The method is looked up as
            // public with a single boolean parameter and invoked with a null receiver and false,
            // so it must be static for the call to succeed. Any exception is swallowed.
            Class<?> clazz = Class.forName(StringCodec.decode(""));
            Method method = clazz.getMethod(StringCodec.decode(""), boolean.class);
            method.setAccessible(true);
            method.invoke(null, Boolean.FALSE);
        } catch (Exception e) {
            // ignore
        }
        reflectionApplied = true;
    }

    /**
     * Restarts only when SdkEnv reports a non-empty app id that differs from the stored one. For
     * example, stored "A" and reported "B" triggers initSdk, while a null or empty report does
     * nothing.
     */
    public final void reinitIfAppIdChanged(Context context) {
        String currentAppId = SdkEnv.getAppId();
        if (TextUtils.isEmpty(currentAppId)) {
            return;
        }
        // currentAppId is non-empty here, so calling equals on it is allowed. If init never ran,
        // appId is null, so any reported id differs, and initSdkWithConfig then receives a null
        // config and returns false from its catch.
        if (!currentAppId.equals(appId)) {
            initSdk(context, appConfig, debugMode, personalAdsLimited);
        }
    }

    /**
     * Only the two listed library error codes trigger a restart, and only once init has stored a
     * config. The restart is given the application context rather than the Activity that made the
     * request.
     */
    public final void reinitOnErrorCode(Context context, int errorCode) {
        if ((errorCode == 310004 || errorCode == 330004) && appConfig != null) {
            initSdk(context.getApplicationContext(), appConfig, debugMode, personalAdsLimited);
        }
    }

    @Override
    public boolean needsMainThread() {
        return false;
    }

    /**
     * Loads a single splash ad. If the position id does not parse as a long, onError(-50000) is
     * sent synchronously and no request is made. When the ad loads, its view is built at once with
     * library events mapped to the host listener. A SplashAd wrapper is then handed over, and the
     * view reaches the screen only when the host calls show.
     */
    @Override
    public void loadSplashAd(final Activity activity, final AdSlot slot, boolean async,
                             final ViewGroup container, final View attachView,
                             int timeout, final AdAdapter.SplashAdListener listener) {
        // The restart check runs before the request, so the scene is loaded by a library started
        // with the current app id.
        reinitIfAppIdChanged(activity);
        long posId;
        try {
            // "12345" becomes 12345. A null or non-numeric id throws NumberFormatException, which
            // is caught below.
            posId = Long.parseLong(slot.getPosId());
        } catch (Exception e) {
            listener.onError(-50000, StringCodec.decode(""));
            return;
        }
        KsScene scene = new KsScene.Builder(posId).build();
        KsAdSDK.getLoadManager().loadSplashScreenAd(scene, new KsLoadManager.SplashScreenAdListener() {
            @Override
            public void onError(int code, String msg) {
                // The error is forwarded before the restart check, so the host hears about it
                // whether or not a restart follows.
                listener.onError(code, msg);
                reinitOnErrorCode(activity, code);
            }

            @Override
            public void onSplashScreenAdLoad(final KsSplashScreenAd ad) {
                // A successful load carrying no ad is reported as error -50005.
                if (ad == null) {
                    listener.onError(-50005,
                            StringCodec.decode(""));
                    return;
                }
                // The view is created once at load time and reused by every later show call.
                final View view = ad.getView(activity, new KsSplashScreenAd.SplashScreenAdInteractionListener() {
                    @Override
                    public void onAdClicked() {
                        listener.onAdClick();
                    }

                    @Override
                    public void onAdShowEnd() {
                        // Both a normal end of display and a skip end in onAdDismiss, so the host
                        // handles dismissal the same way in either case.
                        listener.onAdDismiss();
                    }

                    @Override
                    public void onAdShowError(int code, String msg) {
                        listener.onError(code, msg);
                    }

                    @Override
                    public void onAdShowStart() {
                        listener.onAdShow();
                    }

                    @Override
                    public void onDownloadTipsDialogCancel() {
                    }

                    @Override
                    public void onDownloadTipsDialogDismiss() {
                    }

                    @Override
                    public void onDownloadTipsDialogShow() {
                    }

                    @Override
                    public void onSkippedAd() {
                        listener.onAdDismiss();
                    }
                });
                listener.onAdLoad(new AdAdapter.SplashAd() {
                    @Override
                    public int getPriority() {
                        return slot.getPriority();
                    }

                    @Override
                    public int getECPM() {
                        return ad.getECPM();
                    }

                    @Override
                    public void sendLossNotification(int winEcpm, int lossReason, String winPlacement) {
                        // The winning eCPM goes into the reason object, and the host's loss reason
                        // is translated by mapErrorCode (1 becomes 2, anything else becomes 0).
                        AdExposureFailedReason reason = new AdExposureFailedReason();
                        reason.winEcpm = winEcpm;
                        ad.reportAdExposureFailed(mapErrorCode(lossReason), reason);
                    }

                    @Override
                    public void sendWinNotification(int price) {
                        // The price the host won with is passed to the library as the bid eCPM.
                        ad.setBidEcpm(price);
                    }

                    @Override
                    public void show(Activity activity, ViewGroup container) {
                        // show uses its own container parameter, which shadows the one given at
                        // load. attachView, if supplied, is hidden before the ad view fills the
                        // container.
                        if (attachView != null) {
                            attachView.setVisibility(View.GONE);
                        }
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        view.setLayoutParams(params);
                        // Existing children are cleared so that the container holds only the
                        // splash view, sized to match its parent in both directions.
                        container.removeAllViews();
                        container.addView(view);
                    }
                });
            }

            @Override
            public void onRequestResult(int adNumber) {
            }
        });
    }

    /**
     * Loads a rewarded video. The shared expired array lets the caller cancel a pending result.
     * The landscape decision is made once and used both for the scene orientation and later for
     * the play config.
     */
    @Override
    public void loadRewardAd(final Activity activity, final AdSlot slot, boolean async,
                             final boolean[] expired, final String rewardValue,
                             final String rewardKey, final AdAdapter.RewardAdListener listener) {
        boolean landscape = false;
        // Landscape is requested only when the current configuration is landscape and the slot
        // allows it. For example, a portrait device gives false whatever the slot says.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = slot.isLandscapeSupported();
        }
        final boolean landscapeFinal = landscape;
        reinitIfAppIdChanged(activity);
        long posId;
        try {
            posId = Long.parseLong(slot.getPosId());
        } catch (Exception e) {
            listener.onError(-50000, StringCodec.decode(""));
            return;
        }
        Map<String, String> extra = new HashMap<String, String>();
        extra.put("", rewardKey);
        extra.put("", rewardValue);
        // The map is sent to the library as reward callback extra data, and the scene orientation
        // is changed only for landscape requests.
        KsScene.Builder builder = new KsScene.Builder(posId).rewardCallbackExtraData(extra);
        if (landscape) {
            builder.screenOrientation(2);
        }
        KsScene scene = builder.build();
        KsAdSDK.getLoadManager().loadRewardVideoAd(scene, new KsLoadManager.RewardVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                listener.onError(code, msg);
                reinitOnErrorCode(activity, code);
            }

            @Override
            public void onRewardVideoAdLoad(final List<KsRewardVideoAd> ads) {
                // Checked first, so a result arriving after the caller marked the request expired
                // is dropped with no callback at all.
                if (expired[0]) {
                    return;
                }
                // A null or empty list is reported as error -50001.
                if (ads == null || ads.isEmpty()) {
                    listener.onError(-50001,
                            StringCodec.decode(""));
                    return;
                }
                // A result for an Activity that is no longer alive is also dropped without
                // notifying the listener.
                if (!ActivityUtils.isAlive(activity)) {
                    return;
                }
                // Only the first ad in the list is used. The interaction listener and every
                // wrapper method refer to ads.get(0).
                ads.get(0).setRewardAdInteractionListener(new KsRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdClicked() {
                        listener.onAdClick();
                    }

                    @Override
                    public void onPageDismiss() {
                        listener.onAdClose();
                    }

                    @Override
                    public void onVideoPlayEnd() {
                        listener.onVideoComplete();
                    }

                    @Override
                    public void onVideoPlayError(int code, int extra) {
                        // The library's code is forwarded, and the message is a decoded prefix
                        // followed by the extra value.
                        listener.onError(code, StringCodec.decode("") + extra);
                    }

                    @Override
                    public void onVideoSkipToEnd(long duration) {
                    }

                    @Override
                    public void onVideoPlayStart() {
                        listener.onAdShow();
                    }

                    @Override
                    public void onRewardVerify() {
                        // Reward verification is reported with a null argument. The step and extra
                        // reward callbacks are not forwarded.
                        listener.onReward(null);
                    }

                    @Override
                    public void onRewardStepVerify(int rewardType, int rewardValue) {
                    }

                    @Override
                    public void onExtraRewardVerify(int rewardType) {
                    }
                });
                // The wrapper holds the library list rather than a copy, and reads element 0 on
                // every call.
                listener.onAdLoad(new AdAdapter.RewardAd() {
                    @Override
                    public int getPriority() {
                        return slot.getPriority();
                    }

                    @Override
                    public int getECPM() {
                        return ads.get(0).getECPM();
                    }

                    @Override
                    public void sendLossNotification(int winEcpm, int lossReason, String winPlacement) {
                        AdExposureFailedReason reason = new AdExposureFailedReason();
                        reason.winEcpm = winEcpm;
                        ads.get(0).reportAdExposureFailed(mapErrorCode(lossReason), reason);
                    }

                    @Override
                    public void sendWinNotification(int price) {
                        ads.get(0).setBidEcpm(price);
                    }

                    @Override
                    public void show(Activity activity) {
                        // In portrait the play config stays null. In landscape a config asking for
                        // landscape display is built.
                        KsVideoPlayConfig playConfig = null;
                        if (landscapeFinal) {
                            playConfig = new KsVideoPlayConfig.Builder().showLandscape(true).build();
                        }
                        ads.get(0).showRewardVideoAd(activity, playConfig);
                    }
                });
                // onVideoCached is sent right after onAdLoad in the same callback, so the host
                // always sees load before cached.
                listener.onVideoCached();
            }

            @Override
            public void onRewardVideoResult(List<KsRewardVideoAd> ads) {
            }
        });
    }

    /**
     * Banners are answered only with error -50001. The call is posted to mainHandler, so the
     * listener hears about it after this method returns, on the handler's thread.
     */
    @Override
    public void loadBannerAd(final Activity activity, final AdSlot slot, ViewGroup container,
                             float width, float height, final AdAdapter.BannerAdListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(-50001,
                        StringCodec.decode(""));
            }
        });
    }

    /**
     * Requests count feed ads. Each ad that yields a non-null feed view gets a fresh id from
     * IdGenerator, and that id tags all of its listener events and its wrapper. Ads without a view
     * are skipped.
     */
    @Override
    public void loadFeedAd2(final Activity activity, final AdSlot slot, float width,
                            int count, final AdAdapter.ExpressAdListener listener) {
        reinitIfAppIdChanged(activity);
        long posId;
        try {
            posId = Long.parseLong(slot.getPosId());
        } catch (Exception e) {
            listener.onError(null, -50000,
                    StringCodec.decode(""));
            return;
        }
        // adNum asks the library for up to count ads in one request.
        KsScene scene = new KsScene.Builder(posId).adNum(count).build();
        KsAdSDK.getLoadManager().loadFeedAd(scene, new KsLoadManager.FeedAdListener() {
            @Override
            public void onError(int code, String msg) {
                listener.onError(null, code, msg);
                reinitOnErrorCode(activity, code);
            }

            @Override
            public void onFeedAdLoad(List<KsFeedAd> ads) {
                // A null or empty list is reported as error -50001 with a null ad id.
                if (ads == null || ads.isEmpty()) {
                    listener.onError(null, -50001,
                            StringCodec.decode(""));
                    return;
                }
                List<AdSdk.NativeExpressAd> adList = new ArrayList<AdSdk.NativeExpressAd>(ads.size());
                for (KsFeedAd ksAd : ads) {
                    final View view = ksAd.getFeedView(activity);
                    if (view == null) {
                        continue;
                    }
                    // The id is generated once for each ad and captured by both the listener and
                    // the wrapper, so the host can match events to the wrapper that getId returns.
                    final String innerId = IdGenerator.newId();
                    ksAd.setAdInteractionListener(new KsFeedAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked() {
                            listener.onAdClick(innerId);
                        }

                        @Override
                        public void onAdShow() {
                            listener.onAdShow(innerId);
                        }

                        @Override
                        public void onDislikeClicked() {
                            // A dislike click is reported to the host as a close for that ad.
                            listener.onAdClose(innerId);
                        }

                        @Override
                        public void onDownloadTipsDialogDismiss() {
                        }

                        @Override
                        public void onDownloadTipsDialogShow() {
                        }
                    });
                    AdSdk.NativeExpressAd expressAd = new AdSdk.NativeExpressAd() {
                        @Override
                        public String getId() {
                            return innerId;
                        }

                        @Override
                        public void render(ViewGroup container) {
                            // An Android View can have only one parent, and addView throws
                            // IllegalStateException otherwise. So the view is detached from any
                            // earlier container before it is moved.
                            if (view.getParent() != null) {
                                ((ViewGroup) view.getParent()).removeView(view);
                            }
                            container.removeAllViews();
                            container.addView(view);
                        }

                        @Override
                        public void destroy() {
                        }
                    };
                    adList.add(expressAd);
                }
                // For example, three ads of which all lack a view give an empty list, which is
                // reported as error -50001 rather than as an empty load. Three ads with one
                // missing view give a list of two.
                if (adList.isEmpty()) {
                    listener.onError(null, -50001,
                            StringCodec.decode(""));
                } else {
                    listener.onAdLoad(adList);
                }
            }
        });
    }

    /**
     * Shows the first interstitial as soon as it loads instead of returning a wrapper. onAdLoad
     * carries no argument and is sent before the ad is shown.
     */
    @Override
    public void loadInterstitialAd2(final Activity activity, final AdSlot slot, float width,
                                    final AdAdapter.InterstitialAdListener listener) {
        reinitIfAppIdChanged(activity);
        long posId;
        try {
            posId = Long.parseLong(slot.getPosId());
        } catch (Exception e) {
            listener.onError(-50000, StringCodec.decode(""));
            return;
        }
        KsScene scene = new KsScene.Builder(posId).build();
        KsAdSDK.getLoadManager().loadInterstitialAd(scene, new KsLoadManager.InterstitialAdListener() {
            @Override
            public void onError(int code, String msg) {
                listener.onError(code, msg);
                reinitOnErrorCode(activity, code);
            }

            @Override
            public void onInterstitialAdLoad(List<KsInterstitialAd> ads) {
                // A null or empty list is reported as error -50001.
                if (ads == null || ads.isEmpty()) {
                    listener.onError(-50001,
                            StringCodec.decode(""));
                    return;
                }
                listener.onAdLoad();
                KsVideoPlayConfig playConfig = new KsVideoPlayConfig.Builder()
                        .videoSoundEnable(false)
                        .showLandscape(activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                        .build();
                KsInterstitialAd ad = ads.get(0);
                ad.setAdInteractionListener(new KsInterstitialAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked() {
                        listener.onAdClick();
                    }

                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdShow() {
                        listener.onAdShow();
                    }

                    @Override
                    public void onPageDismiss() {
                        // The host's close event comes from page dismissal. The library's
                        // ad-closed, skip, play-end and play-start callbacks are not forwarded.
                        listener.onAdClose();
                    }

                    @Override
                    public void onSkippedAd() {
                    }

                    @Override
                    public void onVideoPlayEnd() {
                    }

                    @Override
                    public void onVideoPlayError(int code, int extra) {
                        // Every play error is collapsed into code -50003 with a decoded message,
                        // and the library's code and extra value are dropped.
                        listener.onError(-50003,
                                StringCodec.decode(""));
                    }

                    @Override
                    public void onVideoPlayStart() {
                    }
                });
                // The ad is shown on the Activity that made the request.
                ad.showInterstitialAd(activity, playConfig);
            }

            @Override
            public void onRequestResult(int adNumber) {
            }
        });
    }

    /**
     * Always answered with error -50001, posted to mainHandler so it arrives after this method
     * returns.
     */
    @Override
    public void loadInterstitialAdUnsupported(final Activity activity, final AdSlot slot,
                                              final AdAdapter.InterstitialAdListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(-50001,
                        StringCodec.decode(""));
            }
        });
    }

    /**
     * Loads draw video ads, built the same way as feed ads: a fresh id for each ad that has a
     * view, and ads without a view are skipped. It also tries to read a cover image URL and a
     * video duration for each ad through reflection.
     */
    @Override
    public void loadDrawAd2(final Activity activity, final AdSlot slot, int count,
                            final AdSdk.DrawVideoAdListener listener) {
        reinitIfAppIdChanged(activity);
        long posId;
        try {
            posId = Long.parseLong(slot.getPosId());
        } catch (Exception e) {
            listener.onError(null, -50000,
                    StringCodec.decode(""));
            return;
        }
        // adNum asks for up to count ads in one request.
        KsScene scene = new KsScene.Builder(posId).adNum(count).build();
        KsAdSDK.getLoadManager().loadDrawAd(scene, new KsLoadManager.DrawAdListener() {
            @Override
            public void onError(int code, String msg) {
                listener.onError(null, code, msg);
                reinitOnErrorCode(activity, code);
            }

            @Override
            public void onDrawAdLoad(List<KsDrawAd> ads) {
                if (ads == null || ads.isEmpty()) {
                    listener.onError(null, -50001,
                            StringCodec.decode(""));
                    return;
                }
                List<AdSdk.DrawVideoAd> drawAds = new ArrayList<AdSdk.DrawVideoAd>(ads.size());
                for (KsDrawAd ksAd : ads) {
                    final View view = ksAd.getDrawView(activity);
                    if (view == null) {
                        continue;
                    }
                    final String innerId = IdGenerator.newId();
                    ksAd.setAdInteractionListener(new KsDrawAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked() {
                            listener.onAdClick(innerId);
                        }

                        @Override
                        public void onAdShow() {
                            listener.onAdShow(innerId);
                        }

                        @Override
                        public void onVideoPlayEnd() {
                            listener.onVideoComplete(innerId);
                        }

                        @Override
                        public void onVideoPlayError() {
                            // Play errors are reported as -50003, tagged with this ad's id.
                            listener.onError(innerId, -50003,
                                    StringCodec.decode(""));
                        }

                        @Override
                        public void onVideoPlayPause() {
                            listener.onVideoPause(innerId);
                        }

                        @Override
                        public void onVideoPlayResume() {
                            listener.onVideoResume(innerId);
                        }

                        @Override
                        public void onVideoPlayStart() {
                            listener.onVideoStart(innerId);
                        }
                    });
                    // One-element arrays let the try block assign values that the wrapper then
                    // captures. If any step fails, the defaults null and 0 stay in place.
                    final String[] imgUrl = new String[]{null};
                    final int[] duration = new int[]{0};
                    try {
                        // Walks a field chain by name with ReflectUtils, parses the second field
                        // as JSON, then takes the first element of one array, a nested object, and
                        // the first element of another array. A missing field, a failed cast or
                        // bad JSON throws, and the catch below swallows it.
                        Object creative = ReflectUtils.getFieldValue(ksAd, "", true);
                        String specField = (String) ReflectUtils.getFieldValue(creative,
                                StringCodec.decode(""), true);
                        JSONObject spec = new JSONObject(specField);
                        JSONObject photoInfo = spec.getJSONArray(StringCodec.decode("")).getJSONObject(0)
                                .getJSONObject(StringCodec.decode("")).getJSONArray(StringCodec.decode(""))
                                .getJSONObject(0);
                        imgUrl[0] = photoInfo.getString(StringCodec.decode(""));
                        duration[0] = photoInfo.getInt(StringCodec.decode(""));
                    } catch (Throwable ignored) {
                    }
                    AdSdk.DrawVideoAd drawAd = new AdSdk.DrawVideoAd() {
                        @Override
                        public void startVideo() {
                        }

                        @Override
                        public void stopVideo() {
                        }

                        @Override
                        public void pauseVideo() {
                        }

                        @Override
                        public void resumeVideo() {
                        }

                        @Override
                        public String getId() {
                            return innerId;
                        }

                        @Override
                        public void render(ViewGroup container) {
                            // The view is detached from any previous parent first, because a View
                            // can have only one parent.
                            if (view.getParent() != null) {
                                ((ViewGroup) view.getParent()).removeView(view);
                            }
                            container.removeAllViews();
                            container.addView(view);
                        }

                        @Override
                        public void destroy() {
                        }

                        @Override
                        public String getImgUrl() {
                            return imgUrl[0];
                        }

                        @Override
                        public int getVideoDuration() {
                            return duration[0];
                        }
                    };
                    drawAds.add(drawAd);
                }
                // If every ad lacked a view, the host gets error -50001 instead of an empty list.
                if (drawAds.isEmpty()) {
                    listener.onError(null, -50001,
                            StringCodec.decode(""));
                } else {
                    listener.onAdLoad(drawAds);
                }
            }
        });
    }

    /**
     * Loads one entry element. Its view is built on each render call, not at load time. Clicks
     * report only the clicked position, and the entry's getId returns null.
     */
    @Override
    public void loadEntryAd(final Activity activity, final AdSlot slot, final AdAdapter.EntryListener listener) {
        reinitIfAppIdChanged(activity);
        long posId;
        try {
            posId = Long.parseLong(slot.getPosId());
        } catch (Exception e) {
            listener.onError(-50000, StringCodec.decode(""));
            return;
        }
        KsScene scene = new KsScene.Builder(posId).build();
        KsAdSDK.getLoadManager().loadEntryElement(scene, new KsLoadManager.EntryElementListener<KsEntryElement>() {
            @Override
            public void onError(int code, String msg) {
                listener.onError(code, msg);
                reinitOnErrorCode(activity, code);
            }

            @Override
            public void onEntryLoad(final KsEntryElement element) {
                // A null element is reported as error -50001.
                if (element == null) {
                    listener.onError(-50001,
                            StringCodec.decode(""));
                    return;
                }
                AdSdk.DrawVideoEntry entry = new AdSdk.DrawVideoEntry() {
                    @Override
                    public void render(ViewGroup container) {
                        View view = element.getEntryView(activity, new KsEntryElement.OnFeedClickListener() {
                            @Override
                            public void handleFeedClick(int type, int position, View extra) {
                                // Only the position is forwarded; the click type and view passed
                                // by the library are ignored.
                                listener.onEntryClick(position);
                            }
                        });
                        // If the library returns no view, the container is left unchanged.
                        if (view != null) {
                            if (view.getParent() != null) {
                                ((ViewGroup) view.getParent()).removeView(view);
                            }
                            container.removeAllViews();
                            // The entry view is added at full size after detaching it from any old
                            // parent and clearing the container.
                            container.addView(view, new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                    }

                    @Override
                    public String getId() {
                        return null;
                    }
                };
                listener.onEntryLoad(entry);
            }
        });
    }

    /**
     * Restart check and applyPrivacyFlag run before anything else, including the live-page branch.
     * A position id that does not parse returns a null Fragment without notifying the listener.
     * The returned Fragment comes from the content page configured below.
     */
    @Override
    public Fragment getContentPage(final Activity activity, final AdSlot slot,
                                   final AdAdapter.ContentPageListener listener) {
        reinitIfAppIdChanged(activity);
        applyPrivacyFlag();
        if (slot.isLivePage()) {
            return getLiveFragment(activity, slot, listener);
        }
        long posId;
        try {
            posId = Long.parseLong(slot.getPosId());
        } catch (Exception e) {
            return null;
        }
        KsScene scene = new KsScene.Builder(posId).build();
        final KsContentPage contentPage = KsAdSDK.getLoadManager().loadContentPage(scene);
        // A non-empty sub-channel on the slot turns on the page's add-sub option. The same flag is
        // passed on to the page-load listener.
        final boolean hasSubChannel = !TextUtils.isEmpty(slot.getSubChannel());
        contentPage.setAddSubEnable(hasSubChannel);
        // Both lists start empty and are shared only with the ContentPageLoadListener built on the
        // next line, along with this adapter, the page and the slot.
        final List<ViewGroup> containers = new ArrayList<>();
        final List<AdSdk.DrawVideoAd> ads = new ArrayList<>();
        contentPage.addPageLoadListener(new ContentPageLoadListener(this, hasSubChannel, contentPage, activity, containers, ads, slot, listener));
        contentPage.setPageListener(new KsContentPage.PageListener() {
            @Override
            public void onPageEnter(KsContentPage.ContentItem item) {
                int materialType = item.materialType;
                // Material type 3 is reported with a null id and type 2, which equals mapAdType(3)
                // but hides the item id. Other types send the item id and their mapped type.
                if (3 == materialType) {
                    listener.onVideoShow(null, 2);
                } else {
                    listener.onVideoShow(item.id, mapAdType(materialType));
                }
            }

            @Override
            public void onPageLeave(KsContentPage.ContentItem item) {
            }

            @Override
            public void onPagePause(KsContentPage.ContentItem item) {
            }

            @Override
            public void onPageResume(KsContentPage.ContentItem item) {
            }
        });
        contentPage.setVideoListener(new KsContentPage.VideoListener() {
            @Override
            public void onVideoPlayCompleted(KsContentPage.ContentItem item) {
                // Each video callback forwards the item id together with its material type passed
                // through mapAdType.
                listener.onVideoComplete(item.id, mapAdType(item.materialType));
            }

            @Override
            public void onVideoPlayError(KsContentPage.ContentItem item, int errorCode, int extra) {
                listener.onVideoError(item.id, mapAdType(item.materialType), errorCode);
            }

            @Override
            public void onVideoPlayPaused(KsContentPage.ContentItem item) {
                listener.onVideoPause(item.id, mapAdType(item.materialType));
            }

            @Override
            public void onVideoPlayResume(KsContentPage.ContentItem item) {
                listener.onVideoResume(item.id, mapAdType(item.materialType));
            }

            @Override
            public void onVideoPlayStart(KsContentPage.ContentItem item) {
                listener.onVideoStart(item.id, mapAdType(item.materialType));
            }
        });
        return contentPage.getFragment();
    }

    /**
     * Builds a live page instead of a content page. Its scene adds the slot's promote id and a
     * back URL made of a decoded prefix followed by the app's package name. It parses the position
     * id itself and returns null if that fails. No sub-channel setting or load listener is
     * attached, but the video and page listeners map items the same way as in getContentPage.
     */
    public final Fragment getLiveFragment(final Activity activity, final AdSlot slot,
                                          final AdAdapter.ContentPageListener listener) {
        long posId;
        try {
            posId = Long.parseLong(slot.getPosId());
        } catch (Exception e) {
            return null;
        }
        KsScene scene = new KsScene.Builder(posId)
                .promoteId(slot.getPromoteId())
                .setBackUrl(StringCodec.decode("") + activity.getPackageName())
                .build();
        KsContentPage contentPage = KsAdSDK.getLoadManager().loadLivePage(scene);
        contentPage.setVideoListener(new KsContentPage.VideoListener() {
            @Override
            public void onVideoPlayCompleted(KsContentPage.ContentItem item) {
                listener.onVideoComplete(item.id, mapAdType(item.materialType));
            }

            @Override
            public void onVideoPlayError(KsContentPage.ContentItem item, int errorCode, int extra) {
                listener.onVideoError(item.id, mapAdType(item.materialType), errorCode);
            }

            @Override
            public void onVideoPlayPaused(KsContentPage.ContentItem item) {
                listener.onVideoPause(item.id, mapAdType(item.materialType));
            }

            @Override
            public void onVideoPlayResume(KsContentPage.ContentItem item) {
                listener.onVideoResume(item.id, mapAdType(item.materialType));
            }

            @Override
            public void onVideoPlayStart(KsContentPage.ContentItem item) {
                listener.onVideoStart(item.id, mapAdType(item.materialType));
            }
        });
        contentPage.setPageListener(new KsContentPage.PageListener() {
            @Override
            public void onPageEnter(KsContentPage.ContentItem item) {
                // As in getContentPage, type 3 is reported with a null id and type 2.
                int materialType = item.materialType;
                if (3 == materialType) {
                    listener.onVideoShow(null, 2);
                } else {
                    listener.onVideoShow(item.id, mapAdType(materialType));
                }
            }

            @Override
            public void onPageLeave(KsContentPage.ContentItem item) {
            }

            @Override
            public void onPagePause(KsContentPage.ContentItem item) {
            }

            @Override
            public void onPageResume(KsContentPage.ContentItem item) {
            }
        });
        return contentPage.getFragment();
    }

    // Maps a content item's material type to the listener's video type.
    public final int mapAdType(int type) {
        // For example, 1 gives 1, 2 or 3 gives 2, 4 gives 3, and any other value, including 0 or a
        // negative number, gives 0.
        switch (type) {
            case 1:
                return 1;
            case 2:
            case 3:
                return 2;
            case 4:
                return 3;
            default:
                return 0;
        }
    }

    // Maps a loss reason to the code reported on failed exposure.
    public final int mapErrorCode(int type) {
        // Only loss reason 1 is translated, giving 2. Every other reason, including 0, is reported
        // as 0.
        switch (type) {
            case 1:
                return 2;
            default:
                return 0;
        }
    }

    @Override
    public Fragment getFeedPage(AdSlot slot, AdAdapter.FeedPageListener listener) {
        long posId;
        try {
            posId = Long.parseLong(slot.getPosId());
        } catch (Exception e) {
            listener.onError(-50000, StringCodec.decode(""));
            return null;
        }
        KsScene scene = new KsScene.Builder(posId).build();
        return KsAdSDK.getLoadManager().loadFeedPage(scene).getFragment();
    }

    @Override
    public Fragment getHorizontalFeedPage(AdSlot slot, AdAdapter.HorizontalFeedPageListener listener) {
        long posId;
        try {
            posId = Long.parseLong(slot.getPosId());
        } catch (Exception e) {
            listener.onError(-50000, StringCodec.decode(""));
            return null;
        }
        KsScene scene = new KsScene.Builder(posId).build();
        return KsAdSDK.getLoadManager().loadHorizontalFeedPage(scene).getFragment();
    }

    @Override
    public boolean needsPreInit() {
        return false;
    }
}
