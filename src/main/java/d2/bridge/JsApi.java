package d2.bridge;

import android.webkit.WebView;

/** The object every BWebView hands its pages; it offers them no calls yet. */
public class JsApi {

    public JsApi(WebView webView) {
    }
}
