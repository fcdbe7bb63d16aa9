// Stand-in for React Native (the host), not the real thing.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/** Also the host's side: createView and updateProperties, as RN would call them. */
public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public void onDropViewInstance(T view) {
    }

    public Map getExportedCustomBubblingEventTypeConstants() {
        return null;
    }

    /** Host side: makes the view and gives it a fresh id, as RN sets a view's id to its tag. */
    public T createView(ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(View.generateViewId());
        return view;
    }

    /** Host side: calls the public @ReactProp(name = key) method with the view and the value, for each key. */
    public void updateProperties(T view, ReadableMap props) {
        for (Map.Entry<String, Object> prop : props.toHashMap().entrySet()) {
            for (Method method : getClass().getMethods()) {
                ReactProp reactProp = method.getAnnotation(ReactProp.class);
                if (reactProp != null && reactProp.name().equals(prop.getKey())) {
                    try {
                        method.invoke(this, view, prop.getValue());
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException("@ReactProp " + prop.getKey(), e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
