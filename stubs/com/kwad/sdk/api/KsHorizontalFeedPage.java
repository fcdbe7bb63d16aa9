// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), not the real SDK: its fragment is a plain one.
package com.kwad.sdk.api;

import androidx.fragment.app.Fragment;

public class KsHorizontalFeedPage {

    private final Fragment fragment = new Fragment();

    public Fragment getFragment() {
        return fragment;
    }
}
