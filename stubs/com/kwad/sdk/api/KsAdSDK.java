// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), not the real SDK: keeps the config of the last init.
package com.kwad.sdk.api;

import android.content.Context;

public class KsAdSDK {

    private static final KsLoadManager LOAD_MANAGER = new KsLoadManager();
    private static SdkConfig config;

    public static boolean init(Context context, SdkConfig sdkConfig) {
        config = sdkConfig;
        return true;
    }

    public static KsLoadManager getLoadManager() {
        return LOAD_MANAGER;
    }

    // The config of the last init (null before the first).
    public static SdkConfig getConfig() {
        return config;
    }

    // The app id of the last init (null before the first).
    public static String getAppId() {
        return config == null ? null : config.appId;
    }
}
