/*
 * Hosts an SDK-supplied draw video fragment inside a React Native view. The first src builds the
 * fragment with a listener that turns each video callback into an onEvent for the view, and stores
 * it. The fragment is then committed into the view's id on the first layout pass in which the view
 * has a parent. Dropping the view removes the fragment if it was added.
 */
package com.mob.adsdk.reactlibrary.uimanager;

import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.mob.adsdk.AdSdk;
import com.mob.adsdk.reactlibrary.view.ContainerView;

import java.util.HashMap;
import java.util.Map;

public class DrawFeedViewManager extends BaseAdViewManager {

    /**
     * Each view's fragment, created on its first src. Dropping the view removes its fragment from
     * the fragment manager.
     */
    private final Map<ContainerView, Fragment> mDrawVideoFragments = new HashMap<>();

    @Override
    public String getName() {
        return "DrawFeedView";
    }

    @Override
    public void onDropViewInstance(ContainerView view) {
        // Removing the key first means a view dropped before its first attach leaves nothing
        // behind in the map.
        Fragment fragment = mDrawVideoFragments.remove(view);
        // isAdded is false when the layout pass that commits the fragment has not happened yet,
        // and then there is no transaction to undo.
        if (fragment != null && fragment.isAdded()) {
            // commitNowAllowingStateLoss runs the removal at once and does not throw if the
            // activity state was already saved.
            fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
    }

    @ReactProp(name = "src")
    public void setSrc(final ContainerView view, ReadableMap src) {
        // Only the first src for a view builds a fragment; later src changes, even to unitId,
        // leave the existing fragment in place.
        if (!mDrawVideoFragments.containsKey(view)) {
            String unitId = src.getString("unitId");
            // The current activity must be a FragmentActivity, as its support fragment manager is
            // used for the commit below.
            FragmentActivity activity = (FragmentActivity) ((ReactContext) view.getContext()).getCurrentActivity();
            final Fragment drawVideoFragment = AdSdk.getInstance().getDrawVideoFragment(activity, unitId, new AdSdk.DrawVideoListener() {
                @Override
                public void onVideoShow(String videoId, int videoType) {
                    WritableMap data = Arguments.createMap();
                    data.putString("id", videoId);
                    // videoType is passed through unchanged from the SDK.
                    data.putInt("videoType", videoType);
                    data.putString("event", "onVideoShow");
                    receiveEvent(view, data);
                }

                @Override
                public void onVideoStart(String videoId, int videoType) {
                    WritableMap data = Arguments.createMap();
                    data.putString("id", videoId);
                    data.putInt("videoType", videoType);
                    data.putString("event", "onVideoStart");
                    receiveEvent(view, data);
                }

                @Override
                public void onVideoPause(String videoId, int videoType) {
                    WritableMap data = Arguments.createMap();
                    data.putString("id", videoId);
                    data.putInt("videoType", videoType);
                    data.putString("event", "onVideoPause");
                    receiveEvent(view, data);
                }

                @Override
                public void onVideoResume(String videoId, int videoType) {
                    WritableMap data = Arguments.createMap();
                    data.putString("id", videoId);
                    data.putInt("videoType", videoType);
                    data.putString("event", "onVideoResume");
                    receiveEvent(view, data);
                }

                @Override
                public void onVideoComplete(String videoId, int videoType) {
                    WritableMap data = Arguments.createMap();
                    data.putString("id", videoId);
                    data.putInt("videoType", videoType);
                    data.putString("event", "onVideoComplete");
                    receiveEvent(view, data);
                }

                @Override
                public void onVideoError(String videoId, int videoType, int code) {
                    WritableMap data = Arguments.createMap();
                    data.putString("id", videoId);
                    data.putInt("videoType", videoType);
                    data.putString("event", "onVideoError");
                    // Video errors carry a code but, unlike onError, no message.
                    data.putInt("code", code);
                    receiveEvent(view, data);
                }

                @Override
                public void onError(String id, int code, String message) {
                    WritableMap data = Arguments.createMap();
                    data.putString("id", id);
                    data.putString("event", "onError");
                    data.putInt("code", code);
                    data.putString("message", message);
                    receiveEvent(view, data);
                }
            });
            // Stored before the attach, so a second src arriving before layout finds the key and
            // does not build another fragment.
            mDrawVideoFragments.put(view, drawVideoFragment);
            // The fragment can only be attached once the view is in the hierarchy
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (view.getParent() != null) {
                        // The listener removes itself on the first layout with a parent, so the
                        // fragment is committed once.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // replace finds the container by the view's id in the activity's
                        // hierarchy, and it swaps out any fragment already in that container.
                        activity.getSupportFragmentManager().beginTransaction().replace(view.getId(), drawVideoFragment).commitNowAllowingStateLoss();
                    }
                }
            });
        }
    }

}
