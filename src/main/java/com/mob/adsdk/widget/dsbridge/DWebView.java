package com.mob.adsdk.widget.dsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** A WebView whose pages call the @JavascriptInterface methods of the objects added under their names. */
public class DWebView extends WebView {

    public DWebView(Context context) {
        super(context);
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("JavascriptInterface")
    public void addJavascriptObject(Object object, String name) {
        addJavascriptInterface(object, name);
    }

    public void removeJavascriptObject(String name) {
        removeJavascriptInterface(name);
    }
}
