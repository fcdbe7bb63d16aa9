/*
 * A WebView that, from either constructor, applies one fixed set of WebSettings, appends an SDK
 * version suffix to the user agent and registers a JsApi bridge object, all before any page is
 * loaded. Its two public scheme lists are read by LandingPageActivity to decide whether a URL is
 * loaded in a web page or handed to another app by intent. On a finger-down event at the very top
 * of the page, the view first scrolls down by one pixel.
 */
package com.mob.adsdk;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;

import com.mob.adsdk.widget.dsbridge.DWebView;

import d2.bridge.JsApi;
import d2.config.SdkVersion;
import adbase.util.StringCodec;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class BWebView extends DWebView {

    /**
     * Compared against Uri.getScheme() output, which has no trailing colon, e.g. "https".
     */
    public static final List<String> HTTP_SCHEMES = Arrays.asList("http", "https");

    /**
     * Checked with List.contains, so only an exact string equal to one entry counts as a match.
     */
    public static final List<String> USED_SCHEMES =
            Arrays.asList("tel:", "mailto:", "geo:0,0?q=", "file", "content",
                    "assets", "drawable", "ftp", "ssh", "telnet");

    public BWebView(Context context) {
        super(context);
        initWebSettings();
    }

    public BWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebSettings();
    }

    /**
     * Both constructors call this, so every instance gets the same settings and the same bridge
     * object, however it was created.
     */
    private void initWebSettings() {
        WebSettings webSettings = getSettings();
        // 禁用密码
        webSettings.setSavePassword(false);
        // 禁用表单数据保存
        webSettings.setSaveFormData(false);
        // 启用javascript
        webSettings.setJavaScriptEnabled(true);
        // 启用本地存储
        webSettings.setDomStorageEnabled(true);
        // 启用文件访问
        webSettings.setAllowFileAccess(true);
        // 启用缩放
        webSettings.setSupportZoom(true);
        // 隐藏缩放
        webSettings.setBuiltInZoomControls(false);
        // 宽视图
        webSettings.setUseWideViewPort(true);
        // 概览模式
        webSettings.setLoadWithOverviewMode(true);
        // 支持js调用window.open
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 开启插件
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Mixed content mode exists only from Lollipop on, so older versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // 自动缓存
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 数据库的地址
        File dir = getContext().getApplicationContext().getDir(StringCodec.decode("\\=[=;69"), Context.MODE_PRIVATE);
        // One private app directory path is shared by the database store and the app cache set up
        // below.
        String databasePath = dir.getPath();

        // 默认文字尺寸
        webSettings.setTextZoom(100);

        // 启用数据库
        try {
            // Any exception is printed and setup goes on, so a failure here still leaves the user
            // agent and the bridge object in place.
            webSettings.setDatabaseEnabled(true);
            webSettings.setDatabasePath(databasePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 启用应用Cache
        try {
            // The cap set below is 10 * 1024 * 1024 / 2 = 5,242,880 bytes. As with the database
            // block, a failure here is printed and does not stop the rest of the setup.
            webSettings.setAppCacheEnabled(true);
            webSettings.setAppCachePath(databasePath);
            // 5M
            webSettings.setAppCacheMaxSize(10 * 1024 * 1024 / 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int buildNumber;
        try {
            // Throwable is caught, not just Exception, so even an Error from this lookup falls
            // back to build 0.
            buildNumber = SdkVersion.getBuildNumber();
        } catch (Throwable e) {
            buildNumber = 0;
        }
        // The suffix ends in version code, a dot, then build number; e.g. version code 12 with
        // build 3 gives "...12.3", or "...12.0" when the lookup failed.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + StringCodec.decode("~1/<=:o")
                + AdSdk.getVersionCode() + "." + buildNumber);
        // Pages reach this JsApi object through the name given here. It is registered last, after
        // all settings are applied.
        addJavascriptObject(new JsApi(this), StringCodec.decode("=:K:3"));
    }

    @Override
    public void addJavascriptObject(Object object, String name) {
        super.addJavascriptObject(object, name);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On a down event while scrollY is 0 or less, the view is moved to scrollY 1 before normal
        // touch handling runs.
        if ((event.getAction() == MotionEvent.ACTION_DOWN) && (getScrollY() <= 0)) {
            scrollTo(0, 1);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void removeJavascriptObject(String name) {
        super.removeJavascriptObject(name);
    }

}
