// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), not the real SDK.
// getEntryView: performClick calls handleFeedClick(0, 0, view).
package com.kwad.sdk.api;

import android.content.Context;
import android.view.View;

public class KsEntryElement {

    public View getEntryView(Context context, OnFeedClickListener listener) {
        View view = KsBaseAd.label(context, "entry", null);
        view.setOnClickListener(v -> listener.handleFeedClick(0, 0, v));
        return view;
    }

    public interface OnFeedClickListener {
        void handleFeedClick(int type, int position, View view);
    }
}
