/*
 * A singleton that reads per-app settings, starts the Kuaishou adapter and turns each ad request
 * for a unit into loads of that unit's slots. init must run first, because every load looks up
 * slots through slotsOf, which answers null until init succeeds; a load then reports ERROR with a
 * fresh id. Splash and reward loads request all slots at once and let Choice pick the highest bid
 * once every slot has answered. Interstitial, banner, draw and entry loads go through Waterfall,
 * one slot at a time in priority order. The units map, adapter, splash unit and user id are shared
 * instance state that each init replaces.
 */
package com.mob.adsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.mob.adsdk.adapter.AdAdapter;
import com.mob.adsdk.adapter.KsAdAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import adbase.config.entity.AdSlot;
import adbase.config.entity.AppConfig;
import adbase.util.IdGenerator;

/**
 * The library's entry point: reads the app's settings, initialises the platform adapter and routes
 * each ad unit to its slots.
 */
public class AdSdk {

    /** AdSdk's own error code: no settings for the app id, no slot for the unit, a failed init or page. */
    private static final int ERROR = -1;
    /**
     * Passed to every splash slot's load as its timeout; the example idles 6 seconds so this
     * elapses.
     */
    private static final int SPLASH_TIMEOUT = 5000;
    /** The loss reason given to the ads that a higher bid beat. */
    private static final int LOSS_LOWER_ECPM = 1;

    /**
     * Created eagerly with the class, so getInstance always returns this one object.
     */
    private static final AdSdk INSTANCE = new AdSdk();

    /**
     * Unit id to its slots, sorted by descending priority; each init clears and refills it.
     */
    private final Map<String, List<AdSlot>> units = new HashMap<>();
    /**
     * Null until init has read the settings; slotsOf treats null as no slots, so no load reaches a
     * missing adapter.
     */
    private AdAdapter adapter;
    private String splashUnitId;
    /**
     * Set from the init config and by setUserId; each reward load passes the current value to the
     * adapter.
     */
    private String userId;

    public static AdSdk getInstance() {
        return INSTANCE;
    }

    public static int getVersionCode() {
        return 1;
    }

    /**
     * Reads the app's settings (res/raw/adsdk_settings.json: per app id its Kuaishou app config,
     * splash unit and the slots of each unit) and initialises the adapter with them.
     */
    public void init(Context context, final AdConfig config, final InitListener listener) {
        // Resetting first means a failed re-init leaves no stale adapter or slots, so later loads
        // report no slot instead of using old settings.
        adapter = null;
        units.clear();
        userId = config.getUserId();
        // From API 28, Android forbids processes sharing one WebView data directory, so a non-main
        // process, whose name differs from the package name, gets its own suffix.
        if (config.isMultiProcess() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && !context.getPackageName().equals(Application.getProcessName())) {
            try {
                WebView.setDataDirectorySuffix(Application.getProcessName());
            } catch (IllegalStateException e) {
                // a WebView of this process exists already and keeps its directory
            }
        }
        final AppConfig appConfig;
        // The \A delimiter makes the whole resource a single token; an empty resource makes next()
        // throw, which falls into the catch below.
        try (Scanner settings = new Scanner(context.getResources().openRawResource(R.raw.adsdk_settings), "UTF-8")) {
            // String.valueOf turns a null app id into the key "null"; a missing key throws
            // JSONException and ends init with onError.
            JSONObject app = new JSONObject(settings.useDelimiter("\\A").next())
                    .getJSONObject(String.valueOf(config.getAppId()));
            JSONObject ks = app.getJSONObject("kuaishou");
            // optString means missing Kuaishou keys do not fail init here; only a missing kuaishou
            // or units object does.
            appConfig = new AppConfig(ks.optString("appId"), ks.optString("appKey"), ks.optString("appWebKey"));
            splashUnitId = app.optString("splashUnitId");
            JSONObject unitsJson = app.getJSONObject("units");
            for (Iterator<String> it = unitsJson.keys(); it.hasNext(); ) {
                String unitId = it.next();
                JSONArray array = unitsJson.getJSONArray(unitId);
                List<AdSlot> slots = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    slots.add(new AdSlot(array.getJSONObject(i)));
                }
                // Descending priority: slots with priorities 1, 3, 2 become 3, 2, 1; the sort is
                // stable, so equal priorities keep their settings order.
                Collections.sort(slots, new Comparator<AdSlot>() {
                    @Override
                    public int compare(AdSlot a, AdSlot b) {
                        return b.getPriority() - a.getPriority();
                    }
                });
                units.put(unitId, slots);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(ERROR, "no settings for app id " + config.getAppId());
            }
            return;
        }
        // The adapter receives the application context rather than the caller's, which may be an
        // activity.
        final Context appContext = context.getApplicationContext();
        final AdAdapter ks = new KsAdAdapter();
        adapter = ks;
        // An adapter that needs pre-init is ready before init reports success; others report at once.
        final boolean pre = ks.needsPreInit();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                ks.init(appContext, appConfig, new AdAdapter.InitOptions() {
                    @Override
                    public boolean isDebug() {
                        return config.isDebug();
                    }

                    @Override
                    public boolean isPersonalAdsLimited() {
                        // Personalised ads are never limited by this library.
                        return false;
                    }
                }, new AdAdapter.InitCallback() {
                    @Override
                    public void onSuccess() {
                        // Without pre-init, success was already reported below, so the adapter's
                        // outcome is dropped; a failure of such an adapter never reaches the
                        // listener.
                        if (pre && listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onFail(String message) {
                        if (pre && listener != null) {
                            listener.onError(ERROR, message);
                        }
                    }
                });
            }
        };
        // When the adapter needs the main thread and the caller is elsewhere, init is posted, so
        // this method returns before the adapter's init has run.
        if (ks.needsMainThread() && Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(task);
        } else {
            task.run();
        }
        // For adapters without pre-init, success is reported as soon as the init task has been run
        // or posted.
        if (!pre && listener != null) {
            listener.onSuccess();
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The unit's slots, highest priority first; null when init failed or the unit is unknown. */
    private List<AdSlot> slotsOf(String unitId) {
        List<AdSlot> slots = units.get(unitId);
        return adapter == null || slots == null || slots.isEmpty() ? null : slots;
    }

    /** Shows the app's splash unit into the container, choosing among its slots as for reward. */
    public void loadSplashAd(final Activity activity, final ViewGroup container, final SplashAdListener listener) {
        // One id per load; every callback of this load carries it, including the no-slot error.
        final String id = IdGenerator.newId();
        List<AdSlot> slots = slotsOf(splashUnitId);
        if (slots == null) {
            listener.onError(id, ERROR, "no slot for splash unit " + splashUnitId);
            return;
        }
        // Sized to the slot count, so the choice is made only after each slot has answered once.
        final Choice<AdAdapter.SplashAd> choice = new Choice<AdAdapter.SplashAd>(slots.size()) {
            @Override
            void show(AdAdapter.SplashAd ad) {
                listener.onAdLoad(id);
                ad.show(activity, container);
            }

            @Override
            void fail(int code, String message) {
                listener.onError(id, code, message);
            }
        };
        // Every slot is requested at once; each slot's listener keeps its own ad so later events
        // can be matched against the winner.
        for (final AdSlot slot : slots) {
            adapter.loadSplashAd(activity, slot, false, container, null, SPLASH_TIMEOUT, new AdAdapter.SplashAdListener() {
                private AdAdapter.SplashAd ad;

                @Override
                public void onAdLoad(AdAdapter.SplashAd ad) {
                    this.ad = ad;
                    choice.loaded(ad, slot);
                }

                @Override
                public void onAdShow() {
                    // Events from losing slots, or from a slot that never loaded (ad still null),
                    // are dropped.
                    if (choice.won(ad)) {
                        listener.onAdShow(id);
                    }
                }

                @Override
                public void onAdClick() {
                    if (choice.won(ad)) {
                        listener.onAdClick(id);
                    }
                }

                @Override
                public void onAdDismiss() {
                    if (choice.won(ad)) {
                        listener.onAdDismiss(id);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    // An error from the shown winner goes to the app; any other error counts as
                    // that slot's answer, and after the choice it is ignored.
                    if (choice.won(ad)) {
                        listener.onError(id, code, message);
                    } else {
                        choice.failed(code, message);
                    }
                }
            });
        }
    }

    /** Loads all slots of the unit and shows the chosen one once its video is cached. */
    public void loadRewardVideoAd(final Activity activity, String unitId, boolean landscape, final RewardVideoAdListener listener) {
        final String id = IdGenerator.newId();
        List<AdSlot> slots = slotsOf(unitId);
        if (slots == null) {
            listener.onError(id, ERROR, "no slot for unit " + unitId);
            return;
        }
        // The winner's onAdLoad and onVideoCached are reported together, just before the ad is
        // shown.
        final Choice<AdAdapter.RewardAd> choice = new Choice<AdAdapter.RewardAd>(slots.size()) {
            @Override
            void show(AdAdapter.RewardAd ad) {
                listener.onAdLoad(id);
                listener.onVideoCached(id);
                ad.show(activity);
            }

            @Override
            void fail(int code, String message) {
                listener.onError(id, code, message);
            }
        };
        for (final AdSlot slot : slots) {
            // The adapter gets choice's expired array itself, the same object Choice flips when it
            // decides, so it can see the decision.
            adapter.loadRewardAd(activity, slot, false, choice.expired, userId, null, new AdAdapter.RewardAdListener() {
                private AdAdapter.RewardAd ad;

                @Override
                public void onAdLoad(AdAdapter.RewardAd ad) {
                    // Only stores the ad; a slot counts as loaded when its video is cached, so
                    // every candidate can be shown without waiting.
                    this.ad = ad;
                }

                @Override
                public void onVideoCached() {
                    choice.loaded(ad, slot);
                }

                @Override
                public void onAdShow() {
                    if (choice.won(ad)) {
                        listener.onAdShow(id);
                    }
                }

                @Override
                public void onAdClick() {
                    if (choice.won(ad)) {
                        listener.onAdClick(id);
                    }
                }

                @Override
                public void onVideoComplete() {
                    if (choice.won(ad)) {
                        listener.onVideoComplete(id);
                    }
                }

                @Override
                public void onReward(String extra) {
                    if (choice.won(ad)) {
                        listener.onReward(id);
                    }
                }

                @Override
                public void onAdClose() {
                    if (choice.won(ad)) {
                        listener.onAdClose(id);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (choice.won(ad)) {
                        listener.onError(id, code, message);
                    } else {
                        choice.failed(code, message);
                    }
                }
            });
        }
    }

    public void loadInterstitialAd(final Activity activity, String unitId, final float width, final InterstitialAdListener listener) {
        final String id = IdGenerator.newId();
        List<AdSlot> slots = slotsOf(unitId);
        if (slots == null) {
            listener.onError(id, ERROR, "no slot for unit " + unitId);
            return;
        }
        // The anonymous Waterfall's load wires each slot to the app's listener; start() tries the
        // highest-priority slot.
        new Waterfall(slots) {
            @Override
            void load(AdSlot slot) {
                adapter.loadInterstitialAd2(activity, slot, width, new AdAdapter.InterstitialAdListener() {
                    private boolean loaded;

                    @Override
                    public void onAdLoad() {
                        // Marks that this slot delivered, so a later error is reported rather than
                        // moving on to another slot.
                        loaded = true;
                        listener.onAdLoad(id);
                    }

                    @Override
                    public void onAdShow() {
                        listener.onAdShow(id);
                    }

                    @Override
                    public void onAdClick() {
                        listener.onAdClick(id);
                    }

                    @Override
                    public void onAdClose() {
                        listener.onAdClose(id);
                    }

                    @Override
                    public void onError(int code, String message) {
                        // Before a load, an error tries the next slot; the app sees only the last
                        // slot's error. With three slots where the first two fail, the third
                        // loads, and if it fails too, its code is reported.
                        if (loaded || !next()) {
                            listener.onError(id, code, message);
                        }
                    }
                });
            }
        }.start();
    }

    public void loadBannerAd(final Activity activity, String unitId, final ViewGroup container, final int width, final int height,
                             final BannerAdListener listener) {
        final String id = IdGenerator.newId();
        List<AdSlot> slots = slotsOf(unitId);
        if (slots == null) {
            listener.onError(id, ERROR, "no slot for unit " + unitId);
            return;
        }
        new Waterfall(slots) {
            @Override
            void load(AdSlot slot) {
                adapter.loadBannerAd(activity, slot, container, width, height, new AdAdapter.BannerAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        // Every error moves to the next slot, whether or not this one loaded; the
                        // last slot's error reaches the app.
                        if (!next()) {
                            listener.onError(id, code, message);
                        }
                    }
                });
            }
        }.start();
    }

    /** The draw ads carry their own ids; a failed load answers with the load's id. */
    public void loadDrawVideoAd(final Activity activity, String unitId, final int count, final DrawVideoAdListener listener) {
        final String id = IdGenerator.newId();
        List<AdSlot> slots = slotsOf(unitId);
        if (slots == null) {
            listener.onError(id, ERROR, "no slot for unit " + unitId);
            return;
        }
        new Waterfall(slots) {
            @Override
            void load(AdSlot slot) {
                adapter.loadDrawAd2(activity, slot, count, new DrawVideoAdListener() {
                    private boolean loaded;

                    @Override
                    public void onAdLoad(List<DrawVideoAd> ads) {
                        loaded = true;
                        listener.onAdLoad(ads);
                    }

                    @Override
                    public void onAdShow(String adId) {
                        listener.onAdShow(adId);
                    }

                    @Override
                    public void onAdClick(String adId) {
                        listener.onAdClick(adId);
                    }

                    @Override
                    public void onVideoStart(String adId) {
                        listener.onVideoStart(adId);
                    }

                    @Override
                    public void onVideoPause(String adId) {
                        listener.onVideoPause(adId);
                    }

                    @Override
                    public void onVideoResume(String adId) {
                        listener.onVideoResume(adId);
                    }

                    @Override
                    public void onVideoComplete(String adId) {
                        listener.onVideoComplete(adId);
                    }

                    @Override
                    public void onError(String adId, int code, String message) {
                        if (loaded || !next()) {
                            // Errors of a single ad keep that ad's id; load errors, which come
                            // with a null id, use the load's id.
                            listener.onError(adId == null ? id : adId, code, message);
                        }
                    }
                });
            }
        }.start();
    }

    public void loadDrawVideoEntry(final Activity activity, String unitId, final DrawVideoEntryListener listener) {
        final String id = IdGenerator.newId();
        List<AdSlot> slots = slotsOf(unitId);
        if (slots == null) {
            listener.onError(id, ERROR, "no slot for unit " + unitId);
            return;
        }
        new Waterfall(slots) {
            @Override
            void load(AdSlot slot) {
                adapter.loadEntryAd(activity, slot, new AdAdapter.EntryListener() {
                    @Override
                    public void onEntryLoad(DrawVideoEntry entry) {
                        listener.onLoad(id, entry);
                    }

                    @Override
                    public void onEntryClick(int position) {
                        listener.onClick(id, position);
                    }

                    @Override
                    public void onError(int code, String message) {
                        // Each error tries the next slot; when none are left, the error goes to
                        // the app under the load's id.
                        if (!next()) {
                            listener.onError(id, code, message);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * The content page of the unit's first slot that gives one (a live page for a livePage slot);
     * an empty fragment after onError when there is none.
     */
    public Fragment getDrawVideoFragment(Activity activity, String unitId, final DrawVideoListener listener) {
        final String id = IdGenerator.newId();
        List<AdSlot> slots = slotsOf(unitId);
        // One listener serves every slot tried; video events pass the platform's video id, and
        // page errors use this load's id.
        AdAdapter.ContentPageListener pageListener = new AdAdapter.ContentPageListener() {
            @Override
            public void onVideoShow(String videoId, int videoType) {
                listener.onVideoShow(videoId, videoType);
            }

            @Override
            public void onVideoStart(String videoId, int videoType) {
                listener.onVideoStart(videoId, videoType);
            }

            @Override
            public void onVideoPause(String videoId, int videoType) {
                listener.onVideoPause(videoId, videoType);
            }

            @Override
            public void onVideoResume(String videoId, int videoType) {
                listener.onVideoResume(videoId, videoType);
            }

            @Override
            public void onVideoComplete(String videoId, int videoType) {
                listener.onVideoComplete(videoId, videoType);
            }

            @Override
            public void onVideoError(String videoId, int videoType, int code) {
                listener.onVideoError(videoId, videoType, code);
            }

            @Override
            public void onError(String message) {
                listener.onError(id, ERROR, message);
            }

            // The page's finish event is not forwarded to the app.
            @Override
            public void onFinish() {
            }
        };
        // A null slot list, from an unknown unit or a failed init, skips the loop; slots after the
        // first that returns a page are not asked.
        for (int i = 0; slots != null && i < slots.size(); i++) {
            Fragment fragment = adapter.getContentPage(activity, slots.get(i), pageListener);
            if (fragment != null) {
                return fragment;
            }
        }
        listener.onError(id, ERROR, "no content page for unit " + unitId);
        // Callers always get a Fragment to add, even after onError.
        return new Fragment();
    }

    /**
     * The choice among a unit's slots: waits for every slot's answer, then shows the loaded ad with
     * the highest ECPM (the higher priority on a tie), tells it that it won and the others that they
     * lost. Answers after the choice are dropped through expired.
     */
    private abstract static class Choice<T extends AdAdapter.BiddingAd> {
        /**
         * A one-element array, so this exact mutable flag can be handed to the adapter and read
         * after Choice sets it.
         */
        final boolean[] expired = {false};
        /**
         * Keeps arrival order, so when ECPM and priority both tie, the ad that loaded first wins.
         */
        private final Map<T, AdSlot> loaded = new LinkedHashMap<>();
        /**
         * Slots that have not answered yet; the choice is made when it reaches zero.
         */
        private int pending;
        /**
         * The most recent failure, reported only if no slot loaded.
         */
        private int code;
        private String message;
        private T winner;

        Choice(int count) {
            pending = count;
        }

        abstract void show(T ad);

        abstract void fail(int code, String message);

        /**
         * Compares by identity with the chosen ad; false before the choice and for null.
         */
        boolean won(T ad) {
            return ad != null && ad == winner;
        }

        void loaded(T ad, AdSlot slot) {
            if (!expired[0]) {
                loaded.put(ad, slot);
                answered();
            }
        }

        void failed(int code, String message) {
            if (!expired[0]) {
                this.code = code;
                this.message = message;
                answered();
            }
        }

        /**
         * Example: A has ECPM 10 and priority 1, B has ECPM 10 and priority 2, and C fails. On the
         * third answer B wins the tie, A is told it lost to ECPM 10 with reason 1 and B's posId, B
         * gets its win notice, and B is shown.
         */
        private void answered() {
            if (--pending > 0) {
                return;
            }
            // Set before notifying or showing, so answers that arrive during or after the show are
            // dropped by loaded and failed.
            expired[0] = true;
            for (T ad : loaded.keySet()) {
                if (winner == null || ad.getECPM() > winner.getECPM()
                        || ad.getECPM() == winner.getECPM() && ad.getPriority() > winner.getPriority()) {
                    winner = ad;
                }
            }
            // No slot loaded, so the app gets the last failure's code and message.
            if (winner == null) {
                fail(code, message);
                return;
            }
            for (T ad : loaded.keySet()) {
                if (ad != winner) {
                    ad.sendLossNotification(winner.getECPM(), LOSS_LOWER_ECPM, loaded.get(winner).getPosId());
                }
            }
            winner.sendWinNotification(winner.getECPM());
            show(winner);
        }
    }

    /** Tries the slots in priority order; next() moves on after an error, false when none is left. */
    private abstract static class Waterfall {
        private final List<AdSlot> slots;
        /**
         * The slot being tried; it only moves forward, so no slot is loaded twice.
         */
        private int index;

        Waterfall(List<AdSlot> slots) {
            this.slots = slots;
        }

        void start() {
            // slotsOf never returns an empty list, so slot 0 always exists here.
            load(slots.get(0));
        }

        abstract void load(AdSlot slot);

        /**
         * With two slots: start loads slot 0, the first next() loads slot 1 and returns true, and
         * the second returns false.
         */
        boolean next() {
            if (++index >= slots.size()) {
                return false;
            }
            load(slots.get(index));
            return true;
        }
    }

    /**
     * With a pre-init adapter these fire from the adapter's callback, possibly after init returns;
     * otherwise onSuccess fires during init.
     */
    public interface InitListener {
        void onSuccess();

        void onError(int code, String message);
    }

    public interface SplashAdListener {
        void onAdLoad(String id);

        void onAdShow(String id);

        void onAdClick(String id);

        void onAdDismiss(String id);

        void onError(String id, int code, String message);
    }

    public interface RewardVideoAdListener {
        void onAdLoad(String id);

        void onVideoCached(String id);

        void onAdShow(String id);

        void onReward(String id);

        void onAdClick(String id);

        void onVideoComplete(String id);

        void onAdClose(String id);

        void onError(String id, int code, String message);
    }

    public interface InterstitialAdListener {
        void onAdLoad(String id);

        void onAdShow(String id);

        void onAdClose(String id);

        void onAdClick(String id);

        void onError(String id, int code, String message);
    }

    public interface BannerAd {
        void destroy();

        void setRefreshInterval(int seconds);
    }

    public interface BannerAdListener {
        void onAdLoad(String id, BannerAd ad);

        void onAdShow(String id);

        void onAdClose(String id);

        void onAdClick(String id);

        void onError(String id, int code, String message);
    }

    public interface NativeExpressAd {
        String getId();

        void render(ViewGroup container);

        void destroy();
    }

    public interface DrawVideoAd {
        String getId();

        void render(ViewGroup container);

        void startVideo();

        void stopVideo();

        void pauseVideo();

        void resumeVideo();

        void destroy();

        String getImgUrl();

        int getVideoDuration();
    }

    /**
     * The adapter reports draw loads through this same type, and each ad's events carry that ad's
     * own id.
     */
    public interface DrawVideoAdListener {
        void onAdLoad(List<DrawVideoAd> ads);

        void onAdShow(String id);

        void onAdClick(String id);

        void onVideoStart(String id);

        void onVideoPause(String id);

        void onVideoResume(String id);

        void onVideoComplete(String id);

        void onError(String id, int code, String message);
    }

    public interface DrawVideoEntry {
        String getId();

        void render(ViewGroup container);
    }

    public interface DrawVideoEntryListener {
        void onLoad(String id, DrawVideoEntry entry);

        void onClick(String id, int position);

        void onError(String id, int code, String message);
    }

    /**
     * Video events carry the platform's video id and type; only onError carries the load id.
     */
    public interface DrawVideoListener {
        void onVideoShow(String id, int videoType);

        void onVideoStart(String id, int videoType);

        void onVideoPause(String id, int videoType);

        void onVideoResume(String id, int videoType);

        void onVideoComplete(String id, int videoType);

        void onVideoError(String id, int videoType, int code);

        void onError(String id, int code, String message);
    }
}
