// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), not the real SDK: a marker annotation.
package com.kwad.sdk.api.core;

public @interface KsAdSdkApi {
}
