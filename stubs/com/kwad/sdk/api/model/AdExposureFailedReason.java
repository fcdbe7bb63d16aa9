// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), not the real SDK.
package com.kwad.sdk.api.model;

public class AdExposureFailedReason {

    public int winEcpm;
}
