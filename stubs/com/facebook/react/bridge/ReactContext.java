// Stand-in for React Native (the host), not the real thing.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Host side: setCurrentActivity, onActivityResult, getJsEvents (what JavaScript got), createCallback. */
public class ReactContext extends ContextWrapper {

    /** One thing JavaScript got: module, target view id (-1 for none), event name, data. */
    public static class JsEvent {
        public final String module;
        public final int target;
        public final String name;
        public final Object data;

        public JsEvent(String module, int target, String name, Object data) {
            this.module = module;
            this.target = target;
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return module + (target == -1 ? "" : "[" + target + "]") + " " + name + " " + data;
        }
    }

    private final List<JsEvent> mJsEvents = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /** Posts to the main looper, like RN's UI queue. */
    public void runOnUiQueueThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Records emit(name, data) and receiveEvent(target, name, data) calls as JsEvents. */
    public <T extends JavaScriptModule> T getJSModule(final Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        boolean targeted = args[0] instanceof Integer;
                        getJsEvents().add(new JsEvent(jsInterface.getSimpleName(), targeted ? (Integer) args[0] : -1,
                                (String) args[targeted ? 1 : 0], args[targeted ? 2 : 1]));
                        return null;
                    }
                }));
    }

    public List<JsEvent> getJsEvents() {
        return mJsEvents;
    }

    /** A JS callback; each call is recorded as ("Callback", -1, "invoke", the one argument or the list). */
    public Callback createCallback() {
        return new Callback() {
            @Override
            public void invoke(Object... args) {
                getJsEvents().add(new JsEvent("Callback", -1, "invoke", args.length == 1 ? args[0] : Arrays.asList(args)));
            }
        };
    }
}
