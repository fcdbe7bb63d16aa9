/*
 * Presents one placeholder layout as a page sub item. It uses its fixed index to pause or resume
 * the ad stored at that index in the owner's ads list when the item's visibility changes.
 */
package com.mob.adsdk.adapter;

import android.view.View;
import android.widget.RelativeLayout;

import com.kwad.sdk.api.KsContentPage;
import com.mob.adsdk.AdSdk;

public class LoadingSubItem extends KsContentPage.SubShowItem {

    public final ContentPageLoadListener owner;

    public final RelativeLayout layout;

    public final int position;

    public LoadingSubItem(ContentPageLoadListener owner, RelativeLayout layout, int position) {
        this.owner = owner;
        this.layout = layout;
        this.position = position;
    }

    @Override
    public View instantiateItem() {
        return layout;
    }

    @Override
    public void onPageVisibleChange(boolean isVisible) {
        // Until an ad has arrived for this index, visibility changes have no effect.
        if (owner.ads.size() > position) {
            AdSdk.DrawVideoAd drawVideoAd = owner.ads.get(position);
            if (isVisible) {
                drawVideoAd.resumeVideo();
            } else {
                drawVideoAd.pauseVideo();
            }
        }
    }

    @Override
    public int getItemViewType() {
        return 1423;
    }

}
