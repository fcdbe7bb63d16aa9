/*
 * Renders an SDK draw video entry into a React Native view. The first src for a view loads an
 * entry; onLoad renders and stores it, then sends onLoad as onEvent, and clicks and errors are
 * forwarded too. Dropping the view removes its key, which makes any later onLoad skip rendering.
 */
package com.mob.adsdk.reactlibrary.uimanager;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.mob.adsdk.AdSdk;
import com.mob.adsdk.reactlibrary.view.ContainerView;

import java.util.HashMap;
import java.util.Map;

public class DrawVideoEntryViewManager extends BaseAdViewManager {

    /** Each view's entry; a view is a key from its first src to its drop. */
    private final Map<ContainerView, AdSdk.DrawVideoEntry> mDrawVideoEntries = new HashMap<>();

    @Override
    public String getName() {
        return "DrawVideoEntryView";
    }

    @Override
    public void onDropViewInstance(ContainerView view) {
        mDrawVideoEntries.remove(view);
    }

    @ReactProp(name = "src")
    public void setSrc(final ContainerView view, ReadableMap src) {
        // get is null for an unseen view and for one whose load is still pending, so a src during
        // a pending load starts another load. Once an entry is stored, later src values are
        // ignored.
        if (mDrawVideoEntries.get(view) == null) {
            // The null placeholder keeps the key, so onLoad can tell a live view from a dropped
            // one.
            mDrawVideoEntries.put(view, null);
            String unitId = src.getString("unitId");
            Activity activity = ((ReactContext) view.getContext()).getCurrentActivity();
            AdSdk.getInstance().loadDrawVideoEntry(activity, unitId, new AdSdk.DrawVideoEntryListener() {
                @Override
                public void onLoad(String id, AdSdk.DrawVideoEntry entry) {
                    // An entry for a dropped view is not rendered. Rendered before it is stored and
                    // before onLoad is sent, so JS is notified only after the entry is in the view.
                    if (!mDrawVideoEntries.containsKey(view)) {
                        return;
                    }
                    entry.render(view);
                    // A later onLoad for the same view overwrites the stored entry.
                    mDrawVideoEntries.put(view, entry);
                    WritableMap data = Arguments.createMap();
                    data.putString("id", entry.getId());
                    data.putString("event", "onLoad");
                    receiveEvent(view, data);
                }

                @Override
                public void onClick(String id, int pos) {
                    WritableMap data = Arguments.createMap();
                    data.putString("id", id);
                    // pos is forwarded as given by the SDK, alongside the id.
                    data.putInt("pos", pos);
                    data.putString("event", "onClick");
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
        }
    }

}
