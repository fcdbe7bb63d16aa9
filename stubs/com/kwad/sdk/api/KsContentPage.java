// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api), not the real SDK.
// getFragment() is a PageFragment whose view is a FrameLayout tagged "content_page" or "live_page"
// (isLivePage()). When it first resumes it drives the page: each OnPageLoadListener gets
// onLoadStart(page, 1) then onLoadFinish(page, 1), then PageListener.onPageEnter and
// VideoListener.onVideoPlayStart get the first item (id "content-<posId>", materialType 1; live:
// "live-<posId>", materialType 4). A posId that cannot be filled (see KsLoadManager) gets
// onLoadError(page, "no ad") instead. getSubCountInPage() is 2 with setAddSubEnable(true), else 0;
// addSubItem adds each item's instantiateItem() view to the fragment's view, the first gets
// onPageVisibleChange(true).
package com.kwad.sdk.api;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Fakes a content or live page whose fragment builds a tagged FrameLayout and, on its first
 * resume, runs start(); the started flag limits that to one run per page, even if the fragment
 * resumes again. Sub views are kept in subViews, so one added before the fragment has a view, or
 * across a rebuild of that view, is moved into the new root.
 */
public class KsContentPage {

    private final KsScene scene;
    private final boolean live;
    private boolean addSubEnable;
    private boolean started;
    private final List<OnPageLoadListener> loadListeners = new ArrayList<>();
    private final List<View> subViews = new ArrayList<>();
    private PageListener pageListener;
    private VideoListener videoListener;
    private PageFragment fragment;

    KsContentPage(KsScene scene, boolean live) {
        this.scene = scene;
        this.live = live;
    }

    public KsScene getScene() {
        return scene;
    }

    public boolean isLivePage() {
        return live;
    }

    public void setAddSubEnable(boolean enable) {
        addSubEnable = enable;
    }

    public int getSubCountInPage() {
        return addSubEnable ? 2 : 0;
    }

    public void addPageLoadListener(OnPageLoadListener listener) {
        loadListeners.add(listener);
    }

    public void setPageListener(PageListener listener) {
        pageListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public Fragment getFragment() {
        if (fragment == null) {
            fragment = new PageFragment();
            fragment.page = this;
        }
        return fragment;
    }

    public void addSubItem(List<? extends SubShowItem> items) {
        getFragment();
        for (SubShowItem item : items) {
            View view = item.instantiateItem();
            subViews.add(view);
            if (fragment.getView() != null) {
                addTo((ViewGroup) fragment.getView(), view);
            }
        }
        if (!items.isEmpty()) {
            items.get(0).onPageVisibleChange(true);
        }
    }

    private static void addTo(ViewGroup root, View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        root.addView(view);
    }

    void start() {
        if (started) {
            return;
        }
        started = true;
        boolean fill = KsLoadManager.canFill(scene.getPosId());
        // Iterates over a copy, so a listener added from inside a callback is not called in this
        // run.
        for (OnPageLoadListener l : new ArrayList<>(loadListeners)) {
            if (fill) {
                l.onLoadStart(this, 1);
                l.onLoadFinish(this, 1);
            } else {
                l.onLoadError(this, "no ad");
            }
        }
        if (!fill) {
            return;
        }
        ContentItem item = new ContentItem();
        item.id = (live ? "live-" : "content-") + scene.getPosId();
        item.materialType = live ? 4 : 1;
        if (pageListener != null) {
            pageListener.onPageEnter(item);
        }
        if (videoListener != null) {
            videoListener.onVideoPlayStart(item);
        }
    }

    public static class PageFragment extends Fragment {
        KsContentPage page;

        public KsContentPage getPage() {
            return page;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(inflater.getContext());
            if (page != null) {
                root.setTag(page.live ? "live_page" : "content_page");
                for (View view : page.subViews) {
                    addTo(root, view);
                }
            }
            return root;
        }

        @Override
        public void onResume() {
            super.onResume();
            if (page != null) {
                page.start();
            }
        }
    }

    public static class ContentItem {
        public String id;
        public int materialType;
    }

    public abstract static class SubShowItem {
        public abstract View instantiateItem();

        public abstract void onPageVisibleChange(boolean isVisible);

        public abstract int getItemViewType();
    }

    public interface OnPageLoadListener {
        void onLoadError(KsContentPage page, String msg);

        void onLoadFinish(KsContentPage page, int count);

        void onLoadStart(KsContentPage page, int count);
    }

    public interface PageListener {
        void onPageEnter(ContentItem item);

        void onPageLeave(ContentItem item);

        void onPagePause(ContentItem item);

        void onPageResume(ContentItem item);
    }

    public interface VideoListener {
        void onVideoPlayCompleted(ContentItem item);

        void onVideoPlayError(ContentItem item, int errorCode, int extra);

        void onVideoPlayPaused(ContentItem item);

        void onVideoPlayResume(ContentItem item);

        void onVideoPlayStart(ContentItem item);
    }
}
