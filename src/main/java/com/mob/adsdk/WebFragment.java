/*
 * Builds a white vertical layout with an optional title bar, an optional thin progress bar, and a
 * BWebView that fills the rest of the height, then loads the "url" argument. Create it through
 * newInstance, because onCreateView calls requireArguments and fails without arguments. JavaScript
 * objects are kept in a map and replayed onto each new web view, so they can be added before the
 * view exists. Page-finish events and main-frame errors reach the one OnWebListener. After
 * onDestroyView, canGoBack returns false and goBack does nothing until a new view is built.
 */
package com.mob.adsdk;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mob.adsdk.activity.LandingPageActivity;

import d2.util.ViewUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows a web page in a BWebView.
 * showTitleBar: a title bar of its own with the page's title and a back button (a full screen page);
 * showProgress: a progress bar while the page loads;
 * openApps: links to other schemes than http(s) open through LandingPageActivity (another app, or a
 * page of their own); without it the page stays as it is.
 */
public class WebFragment extends Fragment {

    /**
     * These are the host's callbacks. The fragment ignores the boolean that onReceivedError
     * returns.
     */
    public interface OnWebListener {
        void onPageFinished(WebView webView, String url);

        boolean onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error);
    }

    // every object the page may call, by name; added to each web view this fragment creates
    private final Map<String, Object> javascriptObjects = new LinkedHashMap<>();
    /**
     * The field is read each time a page event arrives, so a listener set after the view is built
     * still gets later events.
     */
    private OnWebListener onWebListener;
    /**
     * The field is non-null only between onCreateView and onDestroyView.
     */
    private BWebView webView;

    /**
     * The settings are stored in the argument Bundle, so a fragment the system recreates comes
     * back with the same url and flags.
     */
    public static WebFragment newInstance(String url, boolean showTitleBar, boolean showProgress, boolean openApps) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("showTitleBar", showTitleBar);
        args.putBoolean("showProgress", showProgress);
        args.putBoolean("openApps", openApps);
        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The object stays in the map even while a view exists, so a view built later gets it too.
     * Adding a second object under the same name replaces the first.
     */
    public void addJavascriptObject(Object object, String name) {
        javascriptObjects.put(name, object);
        if (webView != null) {
            webView.addJavascriptObject(object, name);
        }
    }

    public void removeJavascriptObject(String name) {
        javascriptObjects.remove(name);
        if (webView != null) {
            webView.removeJavascriptObject(name);
        }
    }

    public void setOnWebListener(OnWebListener listener) {
        onWebListener = listener;
    }

    /**
     * Returns false while no view exists.
     */
    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        Context context = requireContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        // The title view is always created, so onReceivedTitle always has a target. Without the
        // title bar, it is never attached.
        final TextView titleView = new TextView(context);
        if (args.getBoolean("showTitleBar")) {
            FrameLayout titleBar = new FrameLayout(context);
            TextView backButton = new TextView(context);
            backButton.setText("〈");
            backButton.setTextSize(20.0f);
            backButton.setGravity(Gravity.CENTER);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back goes through the activity rather than the web view, so a tap closes the
                    // page the way the activity's Back does.
                    requireActivity().onBackPressed();
                }
            });
            // 48dp is both the bar height and the width of the back button; at density 2.0 that is
            // 96 px. The title's left and right padding use the same value, so the centred title
            // stays clear of the button.
            int height = ViewUtils.dp2px(context, 48.0f);
            titleBar.addView(backButton, new FrameLayout.LayoutParams(height, -1));
            titleView.setTextSize(17.0f);
            titleView.setTextColor(Color.parseColor("#333333"));
            titleView.setLines(1);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(height, 0, height, 0);
            titleBar.addView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        // Like the title view, the progress bar is always created so onProgressChanged can update
        // it. It is added to the layout only when showProgress is set.
        final ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        if (args.getBoolean("showProgress")) {
            layout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dp2px(context, 3.0f)));
        }

        webView = new BWebView(context);
        // A height of 0 with weight 1 gives the web view whatever height the bars leave.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // This runs before loadUrl, so the first page already sees every object.
        for (Map.Entry<String, Object> entry : javascriptObjects.entrySet()) {
            webView.addJavascriptObject(entry.getValue(), entry.getKey());
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar hides at 100 and shows again when a later load reports less than 100.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleView.setText(title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (BWebView.HTTP_SCHEMES.contains(Uri.parse(url).getScheme())) {
                    // Returning false lets the web view load http(s) addresses itself.
                    return false;
                }
                if (args.getBoolean("openApps")) {
                    LandingPageActivity.startActivity(view.getContext(), url);
                }
                // Returning true stops the web view from loading any other scheme. Without
                // openApps, such a link does nothing.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (onWebListener != null) {
                    onWebListener.onPageFinished(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // a missing image or script of the page is no failure of the page
                if (onWebListener != null && request.isForMainFrame()) {
                    onWebListener.onReceivedError(view, request, error);
                }
            }
        });
        webView.loadUrl(args.getString("url"));
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view is destroyed while the fragment itself may live on, for example in the back
        // stack. The next onCreateView builds a new view and replays the JavaScript objects onto
        // it.
        webView.destroy();
        webView = null;
    }
}
