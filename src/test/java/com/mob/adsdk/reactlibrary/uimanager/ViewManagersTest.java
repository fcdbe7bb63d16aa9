/*
 * Robolectric tests for the four React Native view managers, with AdSdk initialised for app id
 * demo and a FragmentActivity as the current activity. mount creates a manager's ContainerView,
 * makes it the activity's content and hands it a src prop, the way React Native does. The ad load
 * then completes only once idle runs the main looper. events filters the JavaScript events by the
 * view's id and turns each into a compact string, so a test can assert on the exact sequence. The
 * draw-feed tests also look up the fragment each view hosts by the view's id.
 */
package com.mob.adsdk.reactlibrary.uimanager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.mob.adsdk.AdConfig;
import com.mob.adsdk.AdSdk;
import com.mob.adsdk.R;
import com.mob.adsdk.reactlibrary.view.ContainerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewManagersTest {

    private FragmentActivity activity;
    private ReactApplicationContext context;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        context = new ReactApplicationContext(activity);
        context.setCurrentActivity(activity);
        // Every test starts with a freshly initialised SDK, so the managers' loads have an app id
        // to answer to.
        AdSdk.getInstance().init(activity, new AdConfig.Builder().appId("demo").build(), null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the manager's view on screen and gives it src, as React Native does; no looper run. */
    private ContainerView mount(BaseAdViewManager manager, JavaOnlyMap src) {
        ContainerView view = manager.createView(new ThemedReactContext(context, activity));
        // Attaches the view to the window before its props arrive, matching the order used by the
        // host.
        activity.setContentView(view);
        manager.updateProperties(view, JavaOnlyMap.of("src", src));
        return view;
    }

    /** The "onEvent"s JavaScript got for the view: event, with the other values but the id. */
    private List<String> events(View view) {
        List<String> events = new ArrayList<>();
        for (ReactContext.JsEvent e : context.getJsEvents()) {
            // Matches on the view's id, so each view's list holds only its own events, even when
            // several are mounted.
            if (e.target == view.getId()) {
                ReadableMap map = (ReadableMap) e.data;
                StringBuilder s = new StringBuilder(map.getString("event"));
                // Only these three keys are rendered, each as an int; id is left out because its
                // value is not fixed, e.g. "onClick pos=0".
                for (String key : new String[]{"videoType", "pos", "code"}) {
                    if (map.hasKey(key)) {
                        s.append(' ').append(key).append('=').append(map.getInt(key));
                    }
                }
                events.add(s.toString());
            }
        }
        return events;
    }

    @Test
    public void drawVideoAdViewRendersTheAdThenForwardsItsEvents() {
        ContainerView view = mount(new DrawVideoAdViewManager(), JavaOnlyMap.of("unitId", "draw_video"));
        idle();
        // The first child is the rendered ad, so clicking it must add onAdClick after the playback
        // events.
        view.getChildAt(0).performClick();
        assertEquals(asList("onAdLoad", "onAdShow", "onVideoStart", "onAdClick"), events(view));
    }

    @Test
    public void viewsOfOneManagerEachGetTheirOwnAdAndADroppedViewNone() {
        for (BaseAdViewManager manager : new BaseAdViewManager[]{new DrawVideoAdViewManager(), new DrawVideoEntryViewManager()}) {
            JavaOnlyMap src = JavaOnlyMap.of("unitId", manager instanceof DrawVideoAdViewManager ? "draw_video" : "draw_entry");
            ContainerView dropped = mount(manager, src);
            // The view is dropped before idle runs its load, so that late answer must not add a
            // child to it; each later view still gets exactly one.
            manager.onDropViewInstance(dropped);
            idle();
            ContainerView first = mount(manager, src);
            idle();
            ContainerView second = mount(manager, src);
            idle();
            assertEquals(0, dropped.getChildCount());
            assertEquals(1, first.getChildCount());
            assertEquals(1, second.getChildCount());
        }
    }

    @Test
    public void drawVideoEntryViewRendersTheEntryAndReportsClicksWithPosition() {
        ContainerView view = mount(new DrawVideoEntryViewManager(), JavaOnlyMap.of("unitId", "draw_entry"));
        idle();
        view.getChildAt(0).performClick();
        assertEquals(asList("onLoad", "onClick pos=0"), events(view));
    }

    @Test
    public void bannerAdViewForwardsTheAdaptersAnswer() {
        ContainerView view = mount(new BannerAdViewManager(),
                JavaOnlyMap.of("unitId", "banner", "width", 320, "height", 50));
        idle();
        // The banner adapter answers with an error, and the manager forwards its code unchanged as
        // code=-50001.
        assertEquals(asList("onError code=-50001"), events(view));
    }

    @Test
    public void drawFeedViewHostsTheContentPageWithDrawAdsInItsSubItemsAndTheLivePage() {
        ContainerView view = mount(new DrawFeedViewManager(), JavaOnlyMap.of("unitId", "draw_feed"));
        // Fires the global-layout callback by hand; the fragment lookup that follows expects the
        // page to be in place by then.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        ViewGroup page = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(view.getId()).getView();
        assertEquals("content_page", page.getTag());
        ViewGroup sub = (ViewGroup) page.getChildAt(0);
        // Before the looper runs, the first sub item shows the d2_ic_loading image, checked
        // through its resource id.
        ImageView loading = (ImageView) ((ViewGroup) sub.getChildAt(0)).getChildAt(0);
        assertEquals(R.mipmap.d2_ic_loading, shadowOf(loading.getDrawable()).getCreatedFromResId());
        idle();
        // After idling, the loading image has been replaced by the view tagged draw.
        assertEquals("draw", ((ViewGroup) sub.getChildAt(0)).getChildAt(0).getTag());
        assertEquals(asList("onVideoShow videoType=1", "onVideoStart videoType=1", "onVideoStart videoType=2",
                "onVideoStart videoType=2"), events(view));

        // A unitId of live yields a live_page fragment, found after only an idle with no layout
        // dispatch, and reports videoType 3.
        ContainerView live = mount(new DrawFeedViewManager(), JavaOnlyMap.of("unitId", "live"));
        idle();
        assertEquals("live_page", activity.getSupportFragmentManager().findFragmentById(live.getId()).getView().getTag());
        assertEquals(asList("onVideoShow videoType=3", "onVideoStart videoType=3"), events(live));
    }

    @Test
    public void drawFeedViewsOfOneManagerEachHostAPageThatLeavesWithItsView() {
        DrawFeedViewManager manager = new DrawFeedViewManager();
        ContainerView first = mount(manager, JavaOnlyMap.of("unitId", "draw_feed"));
        first.getViewTreeObserver().dispatchOnGlobalLayout();
        ContainerView second = mount(manager, JavaOnlyMap.of("unitId", "draw_feed"));
        second.getViewTreeObserver().dispatchOnGlobalLayout();
        FragmentManager fragments = activity.getSupportFragmentManager();
        assertNotNull(fragments.findFragmentById(second.getId()));
        // Dropping a view must remove its own fragment while leaving the fragment of the other
        // view from the same manager in place.
        manager.onDropViewInstance(second);
        assertNull(fragments.findFragmentById(second.getId()));
        assertNotNull(fragments.findFragmentById(first.getId()));
    }
}
