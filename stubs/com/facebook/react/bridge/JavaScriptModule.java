// Stand-in for React Native (the host), not the real thing.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
