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
import java.util.Map;

/**
 * Manager for the "BannerAdView" component. It loads one banner into the container on the first
 * "src" prop and forwards banner callbacks to the view's onEvent.
 */
public class BannerAdViewManager extends BaseAdViewManager {

    /**
     * Each view's banner, held so it can be destroyed when its view is dropped. A view is a key from
     * its first src to its drop; its banner is set only in onAdLoad, so before that there is nothing
     * to destroy.
     */
    private final Map<ContainerView, AdSdk.BannerAd> mBannerAds = new HashMap<>();

    @Override
    public String getName() {
        return "BannerAdView";
    }

    @Override
    public void onDropViewInstance(ContainerView view) {
        AdSdk.BannerAd bannerAd = mBannerAds.remove(view);
        if (bannerAd != null) {
            bannerAd.destroy();
        }
    }

    @ReactProp(name = "src")
    public void setSrc(final ContainerView view, ReadableMap src) {
        // Only a src arriving while no banner is held for the view starts a load; once a banner is
        // held, later src changes are ignored.
        if (mBannerAds.get(view) == null) {
            mBannerAds.put(view, null);
            String unitId = src.getString("unitId");
            // Width and height are read as integers from the src map and passed unchanged to the
            // SDK.
            int adWidth = src.getInt("width");
            int adHeight = src.getInt("height");
            Activity activity = ((ReactContext) view.getContext()).getCurrentActivity();
            AdSdk.getInstance().loadBannerAd(activity, unitId, view, adWidth, adHeight, new AdSdk.BannerAdListener() {
                @Override
                public void onAdLoad(String id, AdSdk.BannerAd ad) {
                    WritableMap data = Arguments.createMap();
                    data.putString("id", id);
                    data.putString("event", "onAdLoad");
                    receiveEvent(view, data);
                    // The refresh interval is set on each loaded banner before it is stored. A banner
                    // for a dropped view is destroyed, and one that replaces another destroys it.
                    ad.setRefreshInterval(30);
                    if (!mBannerAds.containsKey(view)) {
                        ad.destroy();
                        return;
                    }
                    AdSdk.BannerAd earlier = mBannerAds.put(view, ad);
                    if (earlier != null) {
                        earlier.destroy();
                    }
                }

                @Override
                public void onAdShow(String id) {
                    WritableMap data = Arguments.createMap();
                    data.putString("id", id);
                    data.putString("event", "onAdShow");
                    receiveEvent(view, data);
                }

                @Override
                public void onAdClose(String id) {
                    WritableMap data = Arguments.createMap();
                    data.putString("id", id);
                    data.putString("event", "onAdClose");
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
                public void onError(String id, int code, String message) {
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
