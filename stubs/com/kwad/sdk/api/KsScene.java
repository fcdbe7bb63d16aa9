// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), not the real SDK.
package com.kwad.sdk.api;

import java.util.Map;

public class KsScene {

    private long posId;
    private int adNum = 1;
    private Map<String, String> extraData;
    private int screenOrientation;
    private String promoteId;
    private String backUrl;

    public long getPosId() {
        return posId;
    }

    // Number of ads a load gives (default 1).
    public int getAdNum() {
        return adNum;
    }

    public Map<String, String> getRewardCallbackExtraData() {
        return extraData;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public String getPromoteId() {
        return promoteId;
    }

    public String getBackUrl() {
        return backUrl;
    }

    public static class Builder {
        private final KsScene s = new KsScene();

        public Builder(long posId) {
            s.posId = posId;
        }

        public Builder adNum(int adNum) {
            s.adNum = adNum;
            return this;
        }

        public Builder rewardCallbackExtraData(Map<String, String> extraData) {
            s.extraData = extraData;
            return this;
        }

        public Builder screenOrientation(int screenOrientation) {
            s.screenOrientation = screenOrientation;
            return this;
        }

        public Builder promoteId(String promoteId) {
            s.promoteId = promoteId;
            return this;
        }

        public Builder setBackUrl(String backUrl) {
            s.backUrl = backUrl;
            return this;
        }

        public KsScene build() {
            return s;
        }
    }
}
