/*
 * Robolectric tests for AdPackage and the AdModule it creates, run against a FragmentActivity host
 * wrapped in a ReactApplicationContext. The splash helper follows the whole path a JavaScript call
 * takes. It calls init and showSplashAd, captures the SplashActivity that was started for a result
 * and builds that activity itself. It then lets up to six seconds of delayed work run and hands
 * the result back to the context twice, expecting exactly one Callback event. The interval test
 * drives the host through stop and start and counts the splash screens that get opened.
 */
package com.mob.adsdk.reactlibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.mob.adsdk.reactlibrary.view.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdPackageTest {

    /**
     * The controller is kept rather than only its activity so that tests can drive pause, stop and
     * start on the host.
     */
    private ActivityController<FragmentActivity> host;
    private ReactApplicationContext context;
    private AdModule module;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        context = new ReactApplicationContext(host.get());
        // The module starts activities through the current activity, which is why the started
        // intent is read from the host's shadow.
        context.setCurrentActivity(host.get());
        // The cast relies on AdModule being the first native module in the list.
        module = (AdModule) new AdPackage().createNativeModules(context).get(0);
    }

    @Test
    public void packageGivesModuleAndFourViewManagers() {
        List<String> names = new ArrayList<>();
        for (ViewManager manager : new AdPackage().createViewManagers(context)) {
            names.add(manager.getName());
        }
        assertEquals("AdSdk", module.getName());
        // Pins both the names and the order of the view managers.
        assertEquals("[BannerAdView, DrawFeedView, DrawVideoAdView, DrawVideoEntryView]", names.toString());
    }

    /** showSplashAd as JS calls it; runs the SplashActivity it starts and hands its result back twice. */
    private JavaOnlyMap splash(String appId, boolean back) {
        module.init(appId, "u1", false, false, false);
        // Lets work posted by init finish before the splash is requested.
        shadowOf(Looper.getMainLooper()).idle();
        module.showSplashAd(context.createCallback());
        ShadowActivity.IntentForResult started = shadowOf(host.get()).getNextStartedActivityForResult();
        assertEquals(SplashActivity.class.getName(), started.intent.getComponent().getClassName());
        // Robolectric records started activities but does not launch them, so the splash is built
        // here from the captured intent with its extras.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, started.intent).setup().get();
        if (back) {
            splash.onBackPressed();
        }
        // Advances the looper clock by six seconds so that delayed tasks in that span run and the
        // splash can finish by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(splash.isFinishing());
        // Both dismissal and error finish with RESULT_OK; the outcome travels in the result
        // intent.
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
        Intent result = shadowOf(splash).getResultIntent();
        context.onActivityResult(host.get(), started.requestCode, Activity.RESULT_OK, result);
        // Delivering the same result a second time must produce no further JavaScript event, since
        // a callback fires at most once.
        context.onActivityResult(host.get(), started.requestCode, Activity.RESULT_OK, result);
        assertEquals(1, context.getJsEvents().size());
        ReactContext.JsEvent event = context.getJsEvents().get(0);
        assertEquals("Callback", event.module);
        return (JavaOnlyMap) event.data;
    }

    @Test
    public void splashDismissalReachesCallbackOnce() {
        JavaOnlyMap data = splash("demo", false);
        assertEquals("onAdDismiss", data.getString("event"));
        assertNotNull(data.getString("id"));
    }

    @Test
    public void splashErrorReachesCallbackWithCodeAndMessage() {
        JavaOnlyMap data = splash("no-such-app", false);
        assertEquals("onError", data.getString("event"));
        // An unknown app id yields code -1 and a non-empty message.
        assertEquals(-1, data.getInt("code"));
        assertTrue(data.getString("message").length() > 0);
    }

    @Test
    public void backFinishesSplashAsDismissal() {
        assertEquals("onAdDismiss", splash("demo", true).getString("event"));
    }

    @Test
    public void minSplashIntervalOpensSplashOnceAfterLongEnoughAbsence() {
        module.setMinSplashInterval(60_000);
        // The later call replaces the 60000 setting; with 0, any absence from the foreground
        // counts as long enough.
        module.setMinSplashInterval(0);
        host.pause().stop();
        host.start();
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        // The return to the foreground opens exactly one splash.
        assertNull(shadowOf(host.get()).getNextStartedActivity());
        // the splash screen's own start, after the app left again, opens no second one
        host.stop();
        Robolectric.buildActivity(SplashActivity.class, intent).create().start();
        // The splash's own start, while the host is stopped, must not queue another splash on the
        // host.
        assertNull(shadowOf(host.get()).getNextStartedActivity());
    }
}
