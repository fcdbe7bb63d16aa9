/*
 * Fills a content page with loading placeholders and requests draw video ads to render into them.
 * When loading starts, one layout per sub item is appended to containers and wrapped in a
 * LoadingSubItem that keeps its index. A DrawVideoAdLoadListener then appends ads in the same
 * order, so ads[i] pairs with containers[i]. pendingCount stops repeated load starts from
 * requesting slots twice.
 */
package com.mob.adsdk.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.kwad.sdk.api.KsContentPage;
import com.mob.adsdk.AdSdk;
import com.mob.adsdk.R;

import java.util.ArrayList;
import java.util.List;

public class ContentPageLoadListener implements KsContentPage.OnPageLoadListener {

    public final Activity activity;
    public final List<ViewGroup> containers;
    public final List<AdSdk.DrawVideoAd> ads;
    public final adbase.config.entity.AdSlot adSlot;
    public final boolean loadDrawVideos;
    public final KsContentPage contentPage;
    public final AdAdapter.ContentPageListener callback;
    // slots asked for by requests that have not answered yet
    public int pendingCount;

    public ContentPageLoadListener(KsAdAdapter owner, boolean loadDrawVideos, KsContentPage contentPage, Activity activity, List<ViewGroup> containers, List<AdSdk.DrawVideoAd> ads, adbase.config.entity.AdSlot adSlot, AdAdapter.ContentPageListener callback) {
        this.loadDrawVideos = loadDrawVideos;
        this.contentPage = contentPage;
        this.activity = activity;
        this.containers = containers;
        this.ads = ads;
        this.adSlot = adSlot;
        this.callback = callback;
    }

    @Override
    public void onLoadError(KsContentPage contentPage, String message) {
        callback.onError(message);
    }

    @Override
    public void onLoadFinish(KsContentPage contentPage, int count) {
        callback.onFinish();
    }

    @Override
    public void onLoadStart(KsContentPage page, int i) {
        if (!loadDrawVideos) {
            return;
        }

        // add a loading placeholder for every sub item of the page; draw video ads render into them later
        int count = contentPage.getSubCountInPage();
        if (count > 0) {
            ArrayList<KsContentPage.SubShowItem> items = new ArrayList<>(count);
            for (int j = 0; j < count; j++) {
                RelativeLayout layout = new RelativeLayout(activity);
                View.inflate(activity, R.layout.d2_view_loading, layout);
                // The index is read before the add, so it is the layout's place in containers and
                // later its ad's place in ads.
                int position = containers.size();
                containers.add(layout);
                items.add(new LoadingSubItem(this, layout, position));
            }
            contentPage.addSubItem(items);
        }
        // Slots still needing an ad are the placeholders, minus the ads already placed, minus the
        // outstanding requests. For example, 6 containers, 2 ads and 3 pending give 1, so one ad
        // is requested and pendingCount becomes 4.
        int size = containers.size() - ads.size() - pendingCount;
        if (size > 0) {
            pendingCount += size;
            AdSdk.getInstance().loadDrawVideoAd(activity, adSlot.getSubChannel(), size, new DrawVideoAdLoadListener(this, size));
        }
    }

}
