/*
 * Takes the result of one draw video ad request made by a ContentPageLoadListener. Each returned
 * ad is put into the next empty container, and video playback events are passed to the owner's
 * callback.
 */
package com.mob.adsdk.adapter;

import com.mob.adsdk.AdSdk;

import java.util.List;

public class DrawVideoAdLoadListener implements AdSdk.DrawVideoAdListener {

    public final ContentPageLoadListener owner;
    // slots this request holds in the owner's pending count until it answers
    public int count;

    public DrawVideoAdLoadListener(ContentPageLoadListener owner, int count) {
        this.owner = owner;
        this.count = count;
    }

    @Override
    public void onAdLoad(List<AdSdk.DrawVideoAd> list) {
        // The request's reserved slots are released before any ads are placed. count is set to
        // zero so that a later result or error cannot release them a second time.
        owner.pendingCount -= count;
        count = 0;
        for (AdSdk.DrawVideoAd drawVideoAd : list) {
            // Ads are appended in order, so the next free container is the one at the current ads
            // size.
            int position = owner.ads.size();
            drawVideoAd.render(owner.containers.get(position));
            owner.ads.add(drawVideoAd);
        }
    }

    @Override
    public void onAdClick(String id) {

    }

    @Override
    public void onAdShow(String id) {

    }

    @Override
    public void onError(String id, int code, String message) {
        owner.pendingCount -= count;
        count = 0;
        owner.callback.onVideoError(id, 2, code);
    }

    @Override
    public void onVideoComplete(String id) {
        owner.callback.onVideoComplete(id, 2);
    }

    @Override
    public void onVideoPause(String id) {
        owner.callback.onVideoPause(id, 2);
    }

    @Override
    public void onVideoResume(String id) {
        owner.callback.onVideoResume(id, 2);
    }

    @Override
    public void onVideoStart(String id) {
        owner.callback.onVideoStart(id, 2);
    }
}
