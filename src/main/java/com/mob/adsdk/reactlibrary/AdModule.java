/*
 * Exposes the ad SDK to JavaScript as the native module "AdSdk". init configures the SDK on the UI
 * queue thread. showSplashAd launches SplashActivity for a result and keeps the caller's callback;
 * the activity-result listener registered in the constructor fills a map from the returned extras
 * and invokes that callback once. setMinSplashInterval watches activity starts and stops so it can
 * reopen the splash when the app returns to the foreground after a minimum gap. Reward video and
 * interstitial loads forward every listener callback to JavaScript as an "onAdEvent" device event
 * tagged with the caller's eventId.
 */
package com.mob.adsdk.reactlibrary;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.mob.adsdk.AdConfig;
import com.mob.adsdk.AdSdk;
import com.mob.adsdk.reactlibrary.util.DensityUtils;
import com.mob.adsdk.reactlibrary.view.SplashActivity;

public class AdModule extends ReactContextBaseJavaModule {

    /**
     * Ties a splash launch to its result; the listener ignores results carrying any other request
     * code.
     */
    private static final int REQUEST_CODE_SPLASH = 1000;

    private final ReactApplicationContext reactContext;
    /**
     * Callback of the splash launched by showSplashAd, held until its result arrives. A second
     * showSplashAd before that replaces it, and the replaced callback is never invoked.
     */
    private Callback mSplashCallback;

    public AdModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registered once per module instance. It sees results from every activity, so the request
        // code check below picks out the splash result.
        reactContext.addActivityEventListener(new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                if (REQUEST_CODE_SPLASH == requestCode) {
                    if (mSplashCallback != null) {
                        WritableMap res = Arguments.createMap();
                        String id = data.getStringExtra("id");
                        // An absent code extra reads as 0, the dismissal case. Code 0 yields {id,
                        // event: "onAdDismiss"}, while code 3 yields {id, event: "onError", code:
                        // 3, message}.
                        int code = data.getIntExtra("code", 0);
                        res.putString("id", id);
                        if (code == 0) {
                            res.putString("event", "onAdDismiss");
                        } else {
                            res.putString("event", "onError");
                            res.putInt("code", code);
                            res.putString("message", data.getStringExtra("message"));
                        }
                        mSplashCallback.invoke(res);
                        // Cleared after the call because a React Native callback may be invoked
                        // only once. A later result with the same request code then finds no
                        // callback and does nothing.
                        mSplashCallback = null;
                    }
                }
            }
        });
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "AdSdk";
    }

    @ReactMethod
    public void init(final String appId, final String userId, final boolean multiProcess, final boolean debug,
                     final boolean test) {
        // The SDK is initialised on the UI queue thread, so this method returns to JavaScript
        // before init has run.
        reactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                AdSdk.getInstance().init(reactContext, new AdConfig.Builder().appId(appId).userId(userId)
                        .multiProcess(multiProcess).debug(debug).test(test).build(), null);
            }
        });
    }

    @ReactMethod
    public void setUserId(String userId) {
        // Unlike init, this runs directly on the thread that invoked the bridge method rather than
        // being posted to the UI queue thread.
        AdSdk.getInstance().setUserId(userId);
    }

    @ReactMethod
    public void setMinSplashInterval(final int minSplashInterval) {
        // Each call registers a further, independent set of lifecycle callbacks on the Application
        // of the current activity.
        reactContext.getCurrentActivity().getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Holds started minus stopped activities. It starts at 1, counting one activity as
            // already started at registration.
            private int activityCount = 1;
            // Time the count last dropped to 0. While it is still 0, the interval check measures
            // from the epoch and passes.
            private long leaveTime = 0;

            @Override
            public void onActivityStarted(Activity activity) {
                // The count is incremented on every start, since its test runs first. A splash
                // opens only when this start lifts the count from 0, at least minSplashInterval ms
                // have passed since the count last reached 0, and the starting activity is not the
                // splash itself. With an interval of 30000, leaving at 100000 and returning at
                // 120000 gives 20000, so there is no splash; returning at 140000 gives 40000 and a
                // splash.
                if (activityCount++ == 0 && System.currentTimeMillis() - leaveTime >= minSplashInterval &&
                        !(activity instanceof SplashActivity)) {
                    Intent intent = new Intent(activity, SplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // Started without a request code, so this splash's result never reaches the
                    // module's result listener or any stored callback.
                    activity.startActivity(intent);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--activityCount == 0) {
                    // Recorded only when the last started activity stops, that is, when the app
                    // leaves the foreground.
                    leaveTime = System.currentTimeMillis();
                }
            }

            // The remaining callbacks are left empty; only starts and stops drive the splash.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @ReactMethod
    public void showSplashAd(Callback callback) {
        // The splash is started from whichever activity is current at call time.
        Activity activity = reactContext.getCurrentActivity();
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(intent, REQUEST_CODE_SPLASH);
        // The listener registered in the constructor invokes this with the splash outcome and then
        // clears it.
        mSplashCallback = callback;
    }

    @ReactMethod
    public void showRewardVideoAd(final String unitId, final int eventId) {
        // The load runs on the UI queue thread. eventId is chosen by JavaScript and put into every
        // event so listeners can match events to this call.
        reactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                // Every listener callback below becomes one onAdEvent carrying eventId, the ad id
                // and the event name.
                AdSdk.getInstance().loadRewardVideoAd(getCurrentActivity(), unitId, false, new AdSdk.RewardVideoAdListener() {
                    @Override
                    public void onAdLoad(String id) {
                        WritableMap data = Arguments.createMap();
                        data.putInt("eventId", eventId);
                        data.putString("id", id);
                        data.putString("event", "onAdLoad");
                        emitAdEvent(data);
                    }

                    @Override
                    public void onVideoCached(String id) {
                        WritableMap data = Arguments.createMap();
                        data.putInt("eventId", eventId);
                        data.putString("id", id);
                        data.putString("event", "onVideoCached");
                        emitAdEvent(data);
                    }

                    @Override
                    public void onAdShow(String id) {
                        WritableMap data = Arguments.createMap();
                        data.putInt("eventId", eventId);
                        data.putString("id", id);
                        data.putString("event", "onAdShow");
                        emitAdEvent(data);
                    }

                    @Override
                    public void onReward(String id) {
                        WritableMap data = Arguments.createMap();
                        data.putInt("eventId", eventId);
                        data.putString("id", id);
                        data.putString("event", "onReward");
                        emitAdEvent(data);
                    }

                    @Override
                    public void onAdClick(String id) {
                        WritableMap data = Arguments.createMap();
                        data.putInt("eventId", eventId);
                        data.putString("id", id);
                        data.putString("event", "onAdClick");
                        emitAdEvent(data);
                    }

                    @Override
                    public void onVideoComplete(String id) {
                        WritableMap data = Arguments.createMap();
                        data.putInt("eventId", eventId);
                        data.putString("id", id);
                        data.putString("event", "onVideoComplete");
                        emitAdEvent(data);
                    }

                    @Override
                    public void onAdClose(String id) {
                        WritableMap data = Arguments.createMap();
                        data.putInt("eventId", eventId);
                        data.putString("id", id);
                        data.putString("event", "onAdClose");
                        // In this listener only onAdClose and onError carry "end" true, marking
                        // the final events for this eventId.
                        data.putBoolean("end", true);
                        emitAdEvent(data);
                    }

                    @Override
                    public void onError(String id, int code, String message) {
                        WritableMap data = Arguments.createMap();
                        data.putInt("eventId", eventId);
                        data.putString("id", id);
                        data.putString("event", "onError");
                        data.putInt("code", code);
                        data.putString("message", message);
                        data.putBoolean("end", true);
                        emitAdEvent(data);
                    }
                });
            }
        });
    }

    @ReactMethod
    public void showInterstitialAd(final String unitId, final int eventId) {
        reactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                float screenWidth = DensityUtils.getScreenWidth(reactContext);
                // The interstitial width is the screen width converted to dip, less 100: if px2dip
                // gives 360 for the screen, the ad asks for 260.
                float adWidth = DensityUtils.px2dip(reactContext, screenWidth) - 100;
                AdSdk.getInstance().loadInterstitialAd(getCurrentActivity(), unitId, adWidth, new AdSdk.InterstitialAdListener() {
                    @Override
                    public void onAdLoad(String id) {
                        WritableMap data = Arguments.createMap();
                        data.putInt("eventId", eventId);
                        data.putString("id", id);
                        data.putString("event", "onAdLoad");
                        emitAdEvent(data);
                    }

                    @Override
                    public void onAdShow(String id) {
                        WritableMap data = Arguments.createMap();
                        data.putInt("eventId", eventId);
                        data.putString("id", id);
                        data.putString("event", "onAdShow");
                        emitAdEvent(data);
                    }

                    @Override
                    public void onAdClose(String id) {
                        WritableMap data = Arguments.createMap();
                        data.putInt("eventId", eventId);
                        data.putString("id", id);
                        data.putString("event", "onAdClose");
                        // As with reward video, only close and error events carry "end" true.
                        data.putBoolean("end", true);
                        emitAdEvent(data);
                    }

                    @Override
                    public void onAdClick(String id) {
                        WritableMap data = Arguments.createMap();
                        data.putInt("eventId", eventId);
                        data.putString("id", id);
                        data.putString("event", "onAdClick");
                        emitAdEvent(data);
                    }

                    @Override
                    public void onError(String id, int code, String message) {
                        WritableMap data = Arguments.createMap();
                        data.putInt("eventId", eventId);
                        data.putString("id", id);
                        data.putString("event", "onError");
                        data.putInt("code", code);
                        data.putString("message", message);
                        data.putBoolean("end", true);
                        emitAdEvent(data);
                    }
                });
            }
        });
    }

    private void emitAdEvent(WritableMap data) {
        // Module-level ad events all share the device event name "onAdEvent"; view components
        // instead send per-view "onEvent" through the view managers.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onAdEvent", data);
    }

}
