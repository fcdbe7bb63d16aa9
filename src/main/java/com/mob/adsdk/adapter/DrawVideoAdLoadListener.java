package com.mob.adsdk.adapter;

import android.view.ViewGroup;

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
        owner.pendingCount -= count;
        count = 0;
        for (AdSdk.DrawVideoAd drawVideoAd : list) {
            int position = owner.ads.size();
            drawVideoAd.render((ViewGroup) owner.containers.get(position));
            owner.ads.add(drawVideoAd);
        }
    }

    @Override
    public void onAdClick(String s) {

    }

    @Override
    public void onAdShow(String s) {

    }

    @Override
    public void onError(String s, int i, String s1) {
        owner.pendingCount -= count;
        count = 0;
        owner.callback.onVideoError(s, 2, i);
    }

    @Override
    public void onVideoComplete(String s) {
        owner.callback.onVideoComplete(s, 2);
    }

    @Override
    public void onVideoPause(String s) {
        owner.callback.onVideoPause(s, 2);
    }

    @Override
    public void onVideoResume(String s) {
        owner.callback.onVideoResume(s, 2);
    }

    @Override
    public void onVideoStart(String s) {
        owner.callback.onVideoStart(s, 2);
    }
}
