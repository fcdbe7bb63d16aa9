/*
 * Holds the values AdSdk.init reads, built once through the nested Builder. The constructor copies
 * each builder field, so changing a builder after build() does not alter an AdConfig already made.
 * AdSdk reads the app id as the settings key, the user id for reward loads, multiProcess for the
 * WebView directory, and debug for the adapter's init options.
 */
package com.mob.adsdk;

/** What the app gives AdSdk.init: its app id in the settings, the user of reward callbacks, and flags. */
public class AdConfig {

    private final String appId;
    private final String userId;
    private final boolean multiProcess;
    private final boolean debug;
    /** Kept from the app's init call; nothing reads it. */
    private final boolean test;

    private AdConfig(Builder builder) {
        appId = builder.appId;
        userId = builder.userId;
        multiProcess = builder.multiProcess;
        debug = builder.debug;
        test = builder.test;
    }

    public String getAppId() {
        return appId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isMultiProcess() {
        return multiProcess;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Fields left unset keep Java defaults: null ids and false flags, which AdSdk.init then uses
     * as they are.
     */
    public static class Builder {
        private String appId;
        private String userId;
        private boolean multiProcess;
        private boolean debug;
        private boolean test;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder multiProcess(boolean multiProcess) {
            this.multiProcess = multiProcess;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder test(boolean test) {
            this.test = test;
            return this;
        }

        /**
         * Each call makes a new AdConfig, so one builder can produce several configs.
         */
        public AdConfig build() {
            return new AdConfig(this);
        }
    }
}
