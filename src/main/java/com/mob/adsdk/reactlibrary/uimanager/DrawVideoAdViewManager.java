/*
 * Renders a draw video ad into a React Native view. The first src for a view requests one ad.
 * onAdLoad renders and stores the first ad, destroys any ad it replaces, then sends onAdLoad; the
 * other callbacks are forwarded as onEvent. Dropping the view removes its entry and destroys its
 * ad, and an ad arriving after the drop is destroyed unrendered.
 */
package com.mob.adsdk.reactlibrary.uimanager;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.mob.adsdk.AdSdk;
import com.mob.adsdk.reactlibrary.view.ContainerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawVideoAdViewManager extends BaseAdViewManager {

    /** Each view's ad; a view is a key from its first src to its drop. */
    private final Map<ContainerView, AdSdk.DrawVideoAd> mDrawVideoAds = new HashMap<>();

    @Override
    public String getName() {
        return "DrawVideoAdView";
    }

    @Override
    public void onDropViewInstance(ContainerView view) {
        // Removing the key is also how a later onAdLoad learns that the view is gone.
        AdSdk.DrawVideoAd drawVideoAd = mDrawVideoAds.remove(view);
        if (drawVideoAd != null) {
            drawVideoAd.destroy();
        }
    }

    @ReactProp(name = "src")
    public void setSrc(final ContainerView view, ReadableMap src) {
        // get returns null both for an unseen view and for one whose load has not yet produced an
        // ad. A src arriving while a load is pending therefore starts another load, and onAdLoad
        // destroys the earlier ad when the newer one replaces it.
        if (mDrawVideoAds.get(view) == null) {
            // The null placeholder keeps the key present, so onAdLoad can tell a live view from a
            // dropped one.
            mDrawVideoAds.put(view, null);
            String unitId = src.getString("unitId");
            Activity activity = ((ReactContext) view.getContext()).getCurrentActivity();
            // Requests a single ad; only the first of the list is used.
            AdSdk.getInstance().loadDrawVideoAd(activity, unitId, 1, new AdSdk.DrawVideoAdListener() {
                @Override
                public void onAdLoad(List<AdSdk.DrawVideoAd> list) {
                    // A null or empty list sends no event and leaves the placeholder, so the next
                    // src for this view loads again.
                    if (list == null || list.size() == 0) {
                        return;
                    }
                    AdSdk.DrawVideoAd drawVideoAd = list.get(0);
                    // An ad for a dropped view is destroyed unshown.
                    if (!mDrawVideoAds.containsKey(view)) {
                        drawVideoAd.destroy();
                        return;
                    }
                    // Rendered before it is stored and before onAdLoad is sent, so JS receives
                    // onAdLoad only once the ad is in the view. It replaces an earlier load's ad.
                    drawVideoAd.render(view);
                    AdSdk.DrawVideoAd earlier = mDrawVideoAds.put(view, drawVideoAd);
                    if (earlier != null) {
                        earlier.destroy();
                    }
                    WritableMap data = Arguments.createMap();
                    // The id sent is read from the ad object itself.
                    data.putString("id", drawVideoAd.getId());
                    data.putString("event", "onAdLoad");
                    receiveEvent(view, data);
                }

                @Override
                public void onAdShow(String id) {
                    // The remaining callbacks forward their arguments unchanged as onEvent for
                    // this view.
                    WritableMap data = Arguments.createMap();
                    data.putString("id", id);
                    data.putString("event", "onAdShow");
                    receiveEvent(view, data);
                }

                @Override
                public void onAdClick(String id) {
                    WritableMap data = Arguments.createMap();
                    data.putString("id", id);
                    data.putString("event", "onAdClick");
                    receiveEvent(view, data);
                }

                @Override
                public void onVideoStart(String id) {
                    WritableMap data = Arguments.createMap();
                    data.putString("id", id);
                    data.putString("event", "onVideoStart");
                    receiveEvent(view, data);
                }

                @Override
                public void onVideoPause(String id) {
                    WritableMap data = Arguments.createMap();
                    data.putString("id", id);
                    data.putString("event", "onVideoPause");
                    receiveEvent(view, data);
                }

                @Override
                public void onVideoResume(String id) {
                    WritableMap data = Arguments.createMap();
                    data.putString("id", id);
                    data.putString("event", "onVideoResume");
                    receiveEvent(view, data);
                }

                @Override
                public void onVideoComplete(String id) {
                    WritableMap data = Arguments.createMap();
                    data.putString("id", id);
                    data.putString("event", "onVideoComplete");
                    receiveEvent(view, data);
                }

                @Override
                public void onError(String id, int code, String message) {
                    // Errors are forwarded with the SDK's code and message and leave the map
                    // untouched.
                    WritableMap data = Arguments.createMap();
                    data.putString("id", id);
                    data.putString("event", "onError");
                    data.putInt("code", code);
                    data.putString("message", message);
                    receiveEvent(view, data);
                }
            });
        }
    }

}
