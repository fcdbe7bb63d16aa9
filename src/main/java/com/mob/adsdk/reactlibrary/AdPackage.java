/*
 * Gives React Native one native module and four view managers. Each call to these methods creates
 * new instances, so nothing is shared between the lists or between calls.
 */
package com.mob.adsdk.reactlibrary;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.mob.adsdk.reactlibrary.uimanager.BannerAdViewManager;
import com.mob.adsdk.reactlibrary.uimanager.DrawFeedViewManager;
import com.mob.adsdk.reactlibrary.uimanager.DrawVideoAdViewManager;
import com.mob.adsdk.reactlibrary.uimanager.DrawVideoEntryViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * The package an app registers with React Native: the "AdSdk" module and the four ad views.
 */
public class AdPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so React Native reads it but cannot add to it.
        return Arrays.<NativeModule>asList(new AdModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(new BannerAdViewManager(), new DrawFeedViewManager(),
                new DrawVideoAdViewManager(), new DrawVideoEntryViewManager());
    }

}
