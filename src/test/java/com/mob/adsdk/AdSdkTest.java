/*
 * Robolectric tests that drive ad loading through AdModule, AdSdk and KsAdAdapter. setUp builds an
 * activity, wraps it in a ReactApplicationContext and initialises the module for the "demo" app.
 * Each test then triggers loads and reads back three things: the "onAdEvent"s in the context's JS
 * event list, the listener calls a proxy recorded, and the bid notes the shadow collected. The
 * main looper must be idled after each load, because results are posted to it.
 */
package com.mob.adsdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsBaseAd;
import com.kwad.sdk.api.model.AdExposureFailedReason;
import com.mob.adsdk.adapter.AdAdapter;
import com.mob.adsdk.adapter.KsAdAdapter;
import com.mob.adsdk.reactlibrary.AdModule;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import adbase.config.entity.AdSlot;
import adbase.config.entity.AppConfig;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdSdkTest.ShadowKsBaseAd.class)
public class AdSdkTest {

    /** Records the win and loss notifications that reach the stand-in's ads. */
    @Implements(KsBaseAd.class)
    public static class ShadowKsBaseAd {
        /**
         * Static, so notes made on any ad object land in one list; setUp clears it, so each test
         * starts empty.
         */
        static final List<String> NOTES = new ArrayList<>();
        /**
         * The last ad told it won; setUserIdReachesLaterRewardLoads reads its scene.
         */
        static KsBaseAd winner;
        /**
         * Robolectric injects the shadowed KsBaseAd here, which gives access to its scene's
         * position id.
         */
        @RealObject
        private KsBaseAd ad;

        @Implementation
        protected void setBidEcpm(int ecpm) {
            // A win records the bid passed in. A loss records the winning ECPM carried in its
            // reason, so both notes of one auction show the same number.
            winner = ad;
            NOTES.add("win " + ad.getScene().getPosId() + " " + ecpm);
        }

        @Implementation
        protected void reportAdExposureFailed(int code, AdExposureFailedReason reason) {
            NOTES.add("loss " + ad.getScene().getPosId() + " " + reason.winEcpm);
        }
    }

    private FragmentActivity activity;
    private ReactApplicationContext context;
    private AdModule module;
    private final List<String> calls = new ArrayList<>();
    private final Map<String, Object[]> args = new HashMap<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        context = new ReactApplicationContext(activity);
        context.setCurrentActivity(activity);
        module = new AdModule(context);
        // All flags are false here. The first test repeats init with the fourth one set and
        // expects KsAdSDK's config to be in debug.
        module.init("demo", "user-1", false, false, false);
        idle();
        // Cleared only after idling, so the list holds just the bids the test itself triggers.
        ShadowKsBaseAd.NOTES.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The "onAdEvent"s JavaScript got for eventId: event, with its code on error and "end" when set. */
    private List<String> events(int eventId, Set<String> ids) {
        List<String> events = new ArrayList<>();
        // Scans every JS event sent so far and keeps those named "onAdEvent" with this eventId.
        // Each one's id goes into ids, so a caller can check that all events of one load share a
        // single id.
        for (ReactContext.JsEvent e : context.getJsEvents()) {
            ReadableMap data = (ReadableMap) e.data;
            if (e.name.equals("onAdEvent") && data.getInt("eventId") == eventId) {
                ids.add(data.getString("id"));
                // An error with code 40003 that also carries end becomes "onError 40003 end".
                events.add(data.getString("event") + (data.hasKey("code") ? " " + data.getInt("code") : "")
                        + (data.hasKey("end") ? " end" : ""));
            }
        }
        return events;
    }

    /** A listener that records each call's name, with the code of onError. */
    private <T> T record(Class<T> type) {
        // Builds a dynamic proxy for any listener interface. Each call is appended to calls in
        // order, and its arguments are stored in args under the method name, where a later call of
        // the same name overwrites an earlier one.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, a) -> {
            // a[a.length - 2] is the code of an onError that ends with code and then message.
            calls.add(method.getName() + (method.getName().equals("onError") ? " " + a[a.length - 2] : ""));
            args.put(method.getName(), a);
            // Boolean methods answer false, because a primitive result cannot be null. Every other
            // method gets null, so the listeners used here must return void, boolean or an object.
            return method.getReturnType() == boolean.class ? false : null;
        }));
    }

    @Test
    public void initReadsTheAppsSettingsAndAnUnknownAppIdAnswersEveryLoadWithError() {
        // Re-initialising with the fourth flag set shows that the "demo" settings reach KsAdSDK,
        // both its app id and its debug switch.
        module.init("demo", "user-1", false, true, false);
        idle();
        assertEquals("ks-demo-app-id", KsAdSDK.getAppId());
        assertTrue(KsAdSDK.getConfig().debug);

        // An app id with no settings makes AdSdk init fail with -1. The reward and interstitial
        // loads that follow both end in onError -1 with end.
        AdSdk.getInstance().init(activity, new AdConfig.Builder().appId("unknown").build(), record(AdSdk.InitListener.class));
        assertEquals(asList("onError -1"), calls);
        module.showRewardVideoAd("reward", 1);
        module.showInterstitialAd("interstitial", 2);
        idle();
        // The second argument of each show call becomes the eventId of its events, which is how
        // events() keeps the two loads apart.
        assertEquals(asList("onError -1 end"), events(1, new HashSet<>()));
        assertEquals(asList("onError -1 end"), events(2, new HashSet<>()));
    }

    @Test
    public void rewardLoadsBothSlotsAndShowsTheOneWithTheHigherEcpm() {
        Set<String> ids = new HashSet<>();
        module.showRewardVideoAd("reward", 3);
        idle();
        assertEquals(asList("onAdLoad", "onVideoCached", "onAdShow", "onReward", "onVideoComplete", "onAdClose end"),
                events(3, ids));
        // All six events of the one load carry the same non-null id.
        assertEquals(1, ids.size());
        assertNotNull(ids.iterator().next());
        // 3001300 has the higher priority, 3002700 the higher ECPM
        assertEquals(asList("loss 3001300 700", "win 3002700 700"), ShadowKsBaseAd.NOTES);
    }

    @Test
    public void setUserIdReachesLaterRewardLoads() {
        module.setUserId("user-2");
        module.showRewardVideoAd("reward", 4);
        idle();
        // The reward data of the winning ad must hold the user id set after init, not the "user-1"
        // from setUp.
        assertTrue(ShadowKsBaseAd.winner.getScene().getRewardCallbackExtraData().containsValue("user-2"));
    }

    @Test
    public void rewardAndInterstitialEndInErrorForAnUnfilledSlotOrUnknownUnit() {
        module.showRewardVideoAd("reward_nofill", 5);
        module.showRewardVideoAd("nope", 6);
        module.showInterstitialAd("reward_nofill", 7);
        idle();
        // reward_nofill ends in 40003 for both ad types, and "nope" ends in -1. Each eventId gets
        // exactly one event.
        assertEquals(asList("onError 40003 end"), events(5, new HashSet<>()));
        assertEquals(asList("onError -1 end"), events(6, new HashSet<>()));
        assertEquals(asList("onError 40003 end"), events(7, new HashSet<>()));
    }

    @Test
    public void interstitialMovesToTheNextSlotOnError() {
        module.showInterstitialAd("interstitial", 8);
        idle();
        // No onError reaches JavaScript for this eventId, only the load, show and close of the ad
        // that was shown.
        assertEquals(asList("onAdLoad", "onAdShow", "onAdClose end"), events(8, new HashSet<>()));
    }

    @Test
    public void splashShowsTheSlotWithTheHigherPriorityOnAnEcpmTieIntoTheContainer() {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // The splash view is added to the container, which is the activity's content view, so
        // exactly one child is expected afterwards.
        AdSdk.getInstance().loadSplashAd(activity, container, record(AdSdk.SplashAdListener.class));
        idle();
        assertEquals(asList("onAdLoad", "onAdShow"), calls);
        assertEquals(1, container.getChildCount());
        // Both slots bid 500; 2002500 is noted as the winner and 2001500 gets a loss carrying 500.
        assertEquals(asList("loss 2001500 500", "win 2002500 500"), ShadowKsBaseAd.NOTES);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void adapterCallsThatAdSdkDoesNotRoute() throws Exception {
        // The adapter is called directly for a feed ad, feed pages and an unsupported
        // interstitial.
        KsAdAdapter adapter = new KsAdAdapter();
        adapter.init(activity, new AppConfig("1", "key", "webKey"), record(AdAdapter.InitOptions.class),
                record(AdAdapter.InitCallback.class));
        // The slot JSON uses single quotes and an unquoted key, which org.json's lenient parser
        // accepts.
        AdSlot slot = new AdSlot(new JSONObject("{posId:'9001100'}"));
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // Clears init's calls, so only the feed ad's listener calls are compared.
        calls.clear();

        adapter.loadFeedAd2(activity, slot, 300, 1, record(AdAdapter.ExpressAdListener.class));
        idle();
        ((List<AdSdk.NativeExpressAd>) args.get("onAdLoad")[0]).get(0).render(container);
        idle();
        container.getChildAt(0).performClick();
        // The close control is found by its "dislike" tag, and clicking it gives onAdClose.
        container.findViewWithTag("dislike").performClick();
        assertEquals(asList("onAdLoad", "onAdShow", "onAdClick", "onAdClose"), calls);

        assertNotNull(adapter.getFeedPage(slot, record(AdAdapter.FeedPageListener.class)));
        assertNotNull(adapter.getHorizontalFeedPage(slot, record(AdAdapter.HorizontalFeedPageListener.class)));
        calls.clear();
        adapter.loadFeedAd2(activity, new AdSlot(new JSONObject("{posId:'x'}")), 300, 1,
                record(AdAdapter.ExpressAdListener.class));
        adapter.loadInterstitialAdUnsupported(activity, slot, record(AdAdapter.InterstitialAdListener.class));
        idle();
        // In call order, the non-numeric posId gives -50000 and the unsupported interstitial gives
        // -50001.
        assertEquals(asList("onError -50000", "onError -50001"), calls);
    }
}
