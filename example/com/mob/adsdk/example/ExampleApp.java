/*
 * Drives AdPackage the way a React Native host would under Robolectric, then prints the JavaScript
 * events the context collected. The native module is called in order: init, then a reward ad, then
 * a splash ad, and the main looper is idled after each so posted work and timeouts run. The splash
 * is started for result, so the test builds it from the recorded intent and feeds its result back
 * through onActivityResult. The DrawVideoAdView manager then creates a view, attaches it to the
 * activity and receives the same src prop JSX would pass.
 */
package com.mob.adsdk.example;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.mob.adsdk.reactlibrary.AdModule;
import com.mob.adsdk.reactlibrary.AdPackage;
import com.mob.adsdk.reactlibrary.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: plays the React Native host's part for AdPackage under Robolectric and prints every
 * event JavaScript would receive. Start it with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() {
        // setup() drives the activity to resumed, so it can host ad views and start other
        // activities.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity);
        context.setCurrentActivity(activity);
        AdPackage adPackage = new AdPackage();
        // The cast assumes the module is the first one the package returns; another type first
        // would throw ClassCastException.
        AdModule module = (AdModule) adPackage.createNativeModules(context).get(0);

        // what JavaScript calls: AdSdk.init, showRewardVideoAd, showSplashAd
        module.init("demo", "user-1", false, true, false);
        // Lets main-looper work queued by init run before the first ad request.
        idle();
        module.showRewardVideoAd("reward", 1);
        idle();
        module.showSplashAd(context.createCallback());
        // Robolectric records the start instead of launching, so the splash activity is built by
        // hand from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, started.intent).setup().get();
        idle();
        // Returns the splash's result code and intent the way the framework would, so the module's
        // callback can complete.
        context.onActivityResult(activity, started.requestCode, shadowOf(splash).getResultCode(),
                shadowOf(splash).getResultIntent());

        // <DrawVideoAdView src={{unitId: "draw_video"}} onEvent={...}/>
        for (ViewManager manager : adPackage.createViewManagers(context)) {
            // Only the draw video manager is exercised; other managers are skipped.
            if (manager.getName().equals("DrawVideoAdView")) {
                View view = manager.createView(new ThemedReactContext(context, activity));
                activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // Sets the prop after the view is attached, so the view has an activity window
                // when it starts its load.
                manager.updateProperties(view, JavaOnlyMap.of("src", JavaOnlyMap.of("unitId", "draw_video")));
            }
        }
        idle();

        // Each event the module or view emitted during the run is printed, in the order the
        // context collected it.
        for (ReactContext.JsEvent event : context.getJsEvents()) {
            System.out.println(event);
        }
    }

    /** Runs what is due on the main thread, the splash ad's 5 s included. */
    private static void idle() {
        // Advances the paused main looper's clock by 6 seconds and runs every task that falls due
        // in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }
}
