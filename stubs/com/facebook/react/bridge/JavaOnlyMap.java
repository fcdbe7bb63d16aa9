// Stand-in for React Native (the host), not the real thing.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The one map behind Arguments.createMap(): both WritableMap and ReadableMap, kept in insertion
 * order, printed like {event=onAdLoad, id=1}.
 */
public class JavaOnlyMap implements WritableMap {

    private final Map<String, Object> mMap = new LinkedHashMap<>();

    /** Builds a map from key, value, key, value... */
    public static JavaOnlyMap of(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.mMap.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Override
    public boolean hasKey(String name) {
        return mMap.containsKey(name);
    }

    @Override
    public String getString(String name) {
        return (String) mMap.get(name);
    }

    @Override
    public int getInt(String name) {
        return ((Number) mMap.get(name)).intValue();
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) mMap.get(name);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new LinkedHashMap<>(mMap);
    }

    @Override
    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mMap.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mMap.put(key, value);
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
