/*
 * Registers JAnalyticsModule with a React Native host and adds no view managers; the host calls
 * both factory methods with its application context.
 */
package cn.jiguang.plugins.analytics;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * JAnalytics React Native Package
 * 注册 JAnalyticsModule 到 React Native
 */
public class JAnalyticsPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module bound to the context passed in.
        return Arrays.asList(new NativeModule[]{new JAnalyticsModule(reactContext)});
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
