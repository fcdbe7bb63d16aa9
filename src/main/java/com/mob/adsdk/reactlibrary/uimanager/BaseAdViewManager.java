/*
 * Shared base for the ad view managers. Each creates a bare ContainerView as its native view and
 * reports ad callbacks to JavaScript through one bubbling "onEvent" event, whose payload's "event"
 * field names the callback.
 */
package com.mob.adsdk.reactlibrary.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.mob.adsdk.reactlibrary.view.ContainerView;

import java.util.Map;

public abstract class BaseAdViewManager extends SimpleViewManager<ContainerView> {

    @Override
    protected ContainerView createViewInstance(ThemedReactContext reactContext) {
        return new ContainerView(reactContext);
    }

    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        return MapBuilder.builder().put(
                "onEvent",
                MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", "onEvent")
                )
        ).build();
    }

    protected void receiveEvent(View view, WritableMap data) {
        ReactContext reactContext = (ReactContext) view.getContext();
        // Addressed by the view's React tag from getId, so the event reaches only the onEvent prop
        // of the component that owns this view.
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), "onEvent", data);
    }

}
