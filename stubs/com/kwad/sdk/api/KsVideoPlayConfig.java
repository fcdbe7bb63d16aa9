// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), not the real SDK.
package com.kwad.sdk.api;

public class KsVideoPlayConfig {

    private boolean showLandscape;
    private boolean videoSoundEnable = true;

    public boolean isShowLandscape() {
        return showLandscape;
    }

    public boolean isVideoSoundEnable() {
        return videoSoundEnable;
    }

    public static class Builder {
        private final KsVideoPlayConfig config = new KsVideoPlayConfig();

        public Builder showLandscape(boolean showLandscape) {
            config.showLandscape = showLandscape;
            return this;
        }

        public Builder videoSoundEnable(boolean videoSoundEnable) {
            config.videoSoundEnable = videoSoundEnable;
            return this;
        }

        public KsVideoPlayConfig build() {
            return config;
        }
    }
}
