/*
 * Robolectric tests for KsAdAdapter's reward-ad loading and for ContentPageLoadListener filling
 * draw-video ads into a content page. Listener interfaces are replaced by reflective proxies from
 * record, which append each invoked method name to the shared calls list. The tests then compare
 * that list, or the filled ads list, against an expected sequence. Callbacks that are posted to
 * the main looper only show up after shadowOf(Looper.getMainLooper()).idle() runs them.
 */
package com.mob.adsdk.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsContentPage;
import com.kwad.sdk.api.KsScene;
import com.mob.adsdk.AdConfig;
import com.mob.adsdk.AdSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adbase.config.entity.AdSlot;
import adbase.config.entity.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class KsAdAdapterTest {

    private final List<String> calls = new ArrayList<>();

    /**
     * Builds a proxy that logs every method invoked on it. Boolean methods return false because
     * returning null from an invocation handler for a primitive boolean would throw on unboxing.
     */
    private <T> T record(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Only onError gets its first argument appended, e.g. "onError -50000", so the error
            // code becomes part of the compared string.
            calls.add(method.getName() + (method.getName().equals("onError") ? " " + args[0] : ""));
            return method.getReturnType() == boolean.class ? false : null;
        }));
    }

    @Test
    public void loadRewardAdAnswersBadPosIdWithErrorAndFilledSlotWithLoadThenCache() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KsAdAdapter adapter = new KsAdAdapter();
        adapter.init(activity, new AppConfig("1", "key", "webKey"), record(AdAdapter.InitOptions.class),
                record(AdAdapter.InitCallback.class));
        // Clears whatever init reported so that only the load callbacks are compared.
        calls.clear();

        // A posId of 'abc' is asserted on before the looper runs, so this error must be delivered
        // synchronously.
        adapter.loadRewardAd(activity, new AdSlot(new JSONObject("{posId:'abc'}")), false, new boolean[1], "user", "key",
                record(AdAdapter.RewardAdListener.class));
        assertEquals(Arrays.asList("onError -50000"), calls);

        calls.clear();
        adapter.loadRewardAd(activity, new AdSlot(new JSONObject("{posId:'1001'}")), false, new boolean[1], "user", "key",
                record(AdAdapter.RewardAdListener.class));
        // Runs the posted tasks; the expected order is onAdLoad first, then onVideoCached.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onAdLoad", "onVideoCached"), calls);
    }

    @Test
    public void pageStartingBeforeTheLastPagesAdsArriveAsksOnlyForItsOwnSubItems() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Initialises the AdSdk singleton with app id demo before the content page is requested.
        AdSdk.getInstance().init(activity, new AdConfig.Builder().appId("demo").build(), null);
        KsContentPage page = KsAdSDK.getLoadManager().loadContentPage(new KsScene.Builder(8001100).build());
        page.setAddSubEnable(true);
        List<ViewGroup> containers = new ArrayList<>();
        List<AdSdk.DrawVideoAd> ads = new ArrayList<>();
        ContentPageLoadListener listener = new ContentPageLoadListener(null, true, page, activity, containers, ads,
                new AdSlot(new JSONObject("{posId:'8001100',subChannel:'draw_video'}")), record(AdAdapter.ContentPageListener.class));
        listener.onLoadStart(page, 1);
        // The second start for page 1 comes before the looper has delivered the first start's ads,
        // yet the total after idling must still be 4.
        listener.onLoadStart(page, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ads.size());
    }
}
