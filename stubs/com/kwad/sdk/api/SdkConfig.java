// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), not the real SDK.
package com.kwad.sdk.api;

public class SdkConfig {

    public String appId;
    public String appKey;
    public String appWebKey;
    public boolean showNotification;
    public boolean debug;
    public KsCustomController customController;

    public static class Builder {
        private final SdkConfig c = new SdkConfig();

        public Builder appId(String appId) {
            c.appId = appId;
            return this;
        }

        public Builder appKey(String appKey) {
            c.appKey = appKey;
            return this;
        }

        public Builder appWebKey(String appWebKey) {
            c.appWebKey = appWebKey;
            return this;
        }

        public Builder showNotification(boolean showNotification) {
            c.showNotification = showNotification;
            return this;
        }

        public Builder debug(boolean debug) {
            c.debug = debug;
            return this;
        }

        public Builder customController(KsCustomController customController) {
            c.customController = customController;
            return this;
        }

        public SdkConfig build() {
            return c;
        }
    }
}
