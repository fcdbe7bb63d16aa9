/*
 * Robolectric tests for the in-app web pages. LandingPageActivity opens addresses or hands other
 * schemes to apps. WebFragment hosts a BWebView whose title bar, progress bar, link handling,
 * listener and JavaScript objects depend on its flags. Landing pages are reached as the library
 * starts them: the Intent the shadow application captured is used to build the activity. Fragments
 * are hosted in a fresh LandingPageActivity. Other apps are made available by registering an
 * activity with an ACTION_VIEW filter for a scheme in the shadow PackageManager.
 */
package com.mob.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mob.adsdk.activity.LandingPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import adbase.util.StringCodec;
import d2.bridge.JsApi;
import d2.config.SdkVersion;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * Base address; URL + "ad", URL + "b" and URL + "next" are built from it.
     */
    private static final String URL = "https://example.com/";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void landingPageLoadsTheAddressInBWebView() {
        LandingPageActivity activity = openLandingPage(URL + "ad");
        BWebView webView = webView(activity.webFragment);
        assertEquals(URL + "ad", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Mixed content is never allowed, so an https page may not load http parts.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // The user agent must end with the version code and the build number joined by a dot.
        assertTrue(webView.getSettings().getUserAgentString()
                .endsWith(AdSdk.getVersionCode() + "." + SdkVersion.getBuildNumber()));
        // A JsApi must be registered under the name that StringCodec decodes.
        assertTrue(shadowOf(webView).getJavascriptInterface(StringCodec.decode("=:K:3")) instanceof JsApi);
    }

    @Test
    public void backGoesBackInThePageThenCloses() {
        LandingPageActivity activity = openLandingPage(URL);
        BWebView webView = webView(activity.webFragment);
        shadowOf(webView).pushEntryToHistory(URL);
        // Two history entries make going back possible. The first back press returns to URL and
        // leaves the screen open; the second has nowhere to go, so the screen finishes.
        shadowOf(webView).pushEntryToHistory(URL + "b");
        activity.onBackPressed();
        assertEquals(URL, webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addressWithoutSchemeOnlyToasts() {
        // An address without a scheme is refused with a toast, and no activity starts.
        LandingPageActivity.startActivity(app, "example.com/ad");
        assertEquals("无法解析 scheme url：example.com/ad", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void schemeOfAnotherAppOpensThatApp() throws Exception {
        // Registers an app for market so that the address below resolves.
        handleScheme("market");
        LandingPageActivity activity = openLandingPage(URL);
        // Started from an activity, the address goes out as ACTION_VIEW with the address as its
        // data.
        LandingPageActivity.startActivity(activity, "market://details?id=x");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=x", intent.getDataString());
        // from the application, as the web page's links do, the app opens in a new task
        LandingPageActivity.startActivity(app, "market://details?id=y");
        intent = shadowOf(app).getNextStartedActivity();
        // Masks the flags so that only FLAG_ACTIVITY_NEW_TASK is compared, whatever else is set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void schemeThatNothingHandlesToasts() {
        // No app is registered in this test, so the toast names the unhandled scheme and nothing
        // starts.
        LandingPageActivity.startActivity(app, "market://details?id=x");
        assertEquals("无法跳转的 scheme: market", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void resolveUrlGivesTheFirstOpenableAddress() throws Exception {
        handleScheme("market");
        assertEquals("market://b", LandingPageActivity.resolveUrl(app, null, "example.com", "none://a", "market://b", "https://c"));
    }

    @Test
    public void flagsGiveTitleBarProgressAndOtherApps() {
        // bare has all three flags off and page has all three on; the loop drives both through the
        // same chrome and client calls.
        WebFragment bare = host(WebFragment.newInstance(URL, false, false, false));
        WebFragment page = host(WebFragment.newInstance(URL, true, true, true));
        for (WebFragment fragment : Arrays.asList(bare, page)) {
            BWebView webView = webView(fragment);
            WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
            chrome.onReceivedTitle(webView, "Ad page");
            chrome.onProgressChanged(webView, 40);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            assertFalse(client.shouldOverrideUrlLoading(webView, URL + "next"));
            assertTrue(client.shouldOverrideUrlLoading(webView, "none://x"));
        }
        // With its flags off, bare has no TextView and no ProgressBar at all.
        assertTrue(find(bare.getView(), TextView.class).isEmpty());
        assertTrue(find(bare.getView(), ProgressBar.class).isEmpty());

        List<TextView> texts = find(page.getView(), TextView.class);
        // In page's depth-first order, the second TextView shows the received title; the first
        // one, clicked below, finishes the screen.
        assertEquals("Ad page", texts.get(1).getText().toString());
        ProgressBar progressBar = find(page.getView(), ProgressBar.class).get(0);
        // At progress 40 the bar stays visible and shows 40.
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        assertEquals("无法跳转的 scheme: none", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        texts.get(0).performClick();
        assertTrue(page.requireActivity().isFinishing());
    }

    @Test
    public void listenerHearsPageFinishedAndMainFrameErrors() {
        final List<String> calls = new ArrayList<>();
        // Only the second flag is on. The listener is set before the fragment has a view.
        WebFragment fragment = WebFragment.newInstance(URL, false, true, false);
        fragment.setOnWebListener(new WebFragment.OnWebListener() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                calls.add("finished");
            }

            @Override
            public boolean onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                calls.add("error " + request.getUrl());
                return true;
            }
        });
        BWebView webView = webView(host(fragment));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, URL);
        // A failed subresource, not for the main frame, never reaches the listener; only the
        // main-frame error does, after the page-finished call.
        client.onReceivedError(webView, request(URL + "logo.png", false), null);
        client.onReceivedError(webView, request(URL, true), null);
        assertEquals(Arrays.asList("finished", "error " + URL), calls);
    }

    @Test
    public void javascriptObjectsReachTheViewEvenWhenAddedBeforeIt() {
        Object task = new Object();
        Object late = new Object();
        WebFragment fragment = WebFragment.newInstance(URL, false, true, false);
        // Added before the view exists, so the fragment must keep the object and register it once
        // the BWebView is created. late is added after hosting, and removeJavascriptObject takes
        // the first object off the live view again.
        fragment.addJavascriptObject(task, "bloomTask");
        BWebView webView = webView(host(fragment));
        fragment.addJavascriptObject(late, "late");
        assertSame(task, shadowOf(webView).getJavascriptInterface("bloomTask"));
        assertSame(late, shadowOf(webView).getJavascriptInterface("late"));
        fragment.removeJavascriptObject("bloomTask");
        assertNull(shadowOf(webView).getJavascriptInterface("bloomTask"));
    }

    // starts the landing page the way the library does and brings it up
    private LandingPageActivity openLandingPage(String url) {
        LandingPageActivity.startActivity(app, url);
        // startActivity only records the Intent on the shadow application; the activity is then
        // built from that Intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(LandingPageActivity.class, intent).setup().get();
    }

    // adds the fragment to a screen's frame, as both of its screens do
    private WebFragment host(WebFragment fragment) {
        LandingPageActivity activity = Robolectric.buildActivity(LandingPageActivity.class,
                new Intent().putExtra("url", URL)).setup().get();
        // replace puts the fragment into the view with id 100000. commitNowAllowingStateLoss runs
        // at once, so getView is ready when this method returns.
        activity.getSupportFragmentManager().beginTransaction().replace(100000, fragment).commitNowAllowingStateLoss();
        return fragment;
    }

    private void handleScheme(String scheme) throws Exception {
        ComponentName component = new ComponentName("com.other.app", "com.other.app.Main");
        // The filter needs CATEGORY_DEFAULT, because implicit activity starts only match filters
        // that declare it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static BWebView webView(WebFragment fragment) {
        return find(fragment.getView(), BWebView.class).get(0);
    }

    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The search stops at a match, so a matching view's children are not searched. Results
        // come in depth-first order, which texts.get(0) and get(1) rely on.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        // Only the address and the main-frame flag vary; the other answers are fixed.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
