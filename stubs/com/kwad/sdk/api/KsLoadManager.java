// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), not the real SDK.
// Every load answers later on the main looper. A posId <= 0 or with posId % 1000 == 999 cannot be
// filled: the listener gets onError(40003, "no ad") (a content or live page: onLoadError(page, "no ad")
// when its fragment resumes). Any other posId gets scene.getAdNum() ads (default 1), each with
// getECPM() == posId % 1000. Splash and interstitial call onRequestResult(n) before the load
// callback, reward calls onRewardVideoResult(ads) before onRewardVideoAdLoad(ads).
package com.kwad.sdk.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Answers each ad load by posting answer() to the main looper, which checks canFill when it runs
 * and then either runs the fill callback or reports NO_AD. Content, live, feed and horizontal feed
 * pages are built at once with no such check, and the last two ignore the scene.
 */
public class KsLoadManager {

    public static final int NO_AD = 40003;

    static boolean canFill(long posId) {
        return posId > 0 && posId % 1000 != 999;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void answer(KsScene scene, ErrorListener listener, Runnable fill) {
        post(() -> {
            if (canFill(scene.getPosId())) {
                fill.run();
            } else {
                listener.onError(NO_AD, "no ad");
            }
        });
    }

    private static <T> List<T> ads(KsScene scene, Function<KsScene, T> make) {
        List<T> ads = new ArrayList<>();
        // An adNum of zero or less gives an empty list, yet the load callback still runs as a
        // success.
        for (int i = 0; i < scene.getAdNum(); i++) {
            ads.add(make.apply(scene));
        }
        return ads;
    }

    public void loadSplashScreenAd(KsScene scene, SplashScreenAdListener listener) {
        answer(scene, listener, () -> {
            listener.onRequestResult(1);
            listener.onSplashScreenAdLoad(new KsSplashScreenAd(scene));
        });
    }

    public void loadRewardVideoAd(KsScene scene, RewardVideoAdListener listener) {
        answer(scene, listener, () -> {
            List<KsRewardVideoAd> ads = ads(scene, KsRewardVideoAd::new);
            listener.onRewardVideoResult(ads);
            listener.onRewardVideoAdLoad(ads);
        });
    }

    public void loadInterstitialAd(KsScene scene, InterstitialAdListener listener) {
        answer(scene, listener, () -> {
            List<KsInterstitialAd> ads = ads(scene, KsInterstitialAd::new);
            listener.onRequestResult(ads.size());
            listener.onInterstitialAdLoad(ads);
        });
    }

    public void loadFeedAd(KsScene scene, FeedAdListener listener) {
        answer(scene, listener, () -> listener.onFeedAdLoad(ads(scene, KsFeedAd::new)));
    }

    public void loadDrawAd(KsScene scene, DrawAdListener listener) {
        answer(scene, listener, () -> listener.onDrawAdLoad(ads(scene, KsDrawAd::new)));
    }

    public void loadEntryElement(KsScene scene, EntryElementListener<KsEntryElement> listener) {
        answer(scene, listener, () -> listener.onEntryLoad(new KsEntryElement()));
    }

    public KsContentPage loadContentPage(KsScene scene) {
        return new KsContentPage(scene, false);
    }

    public KsContentPage loadLivePage(KsScene scene) {
        return new KsContentPage(scene, true);
    }

    public KsFeedPage loadFeedPage(KsScene scene) {
        return new KsFeedPage();
    }

    public KsHorizontalFeedPage loadHorizontalFeedPage(KsScene scene) {
        return new KsHorizontalFeedPage();
    }

    public interface ErrorListener {
        void onError(int code, String msg);
    }

    public interface SplashScreenAdListener extends ErrorListener {
        void onRequestResult(int adNumber);

        void onSplashScreenAdLoad(KsSplashScreenAd ad);
    }

    public interface RewardVideoAdListener extends ErrorListener {
        void onRewardVideoResult(List<KsRewardVideoAd> ads);

        void onRewardVideoAdLoad(List<KsRewardVideoAd> ads);
    }

    public interface InterstitialAdListener extends ErrorListener {
        void onRequestResult(int adNumber);

        void onInterstitialAdLoad(List<KsInterstitialAd> ads);
    }

    public interface FeedAdListener extends ErrorListener {
        void onFeedAdLoad(List<KsFeedAd> ads);
    }

    public interface DrawAdListener extends ErrorListener {
        void onDrawAdLoad(List<KsDrawAd> ads);
    }

    public interface EntryElementListener<T> extends ErrorListener {
        void onEntryLoad(T element);
    }
}
