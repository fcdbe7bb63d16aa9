/*
 * Opens ad URLs. The static startActivity sends http, https and exactly listed schemes to this
 * activity, and any other scheme to an ACTION_VIEW intent when some app can handle it, showing a
 * toast otherwise. resolveUrl picks the first candidate that one of those two routes accepts.
 * onCreate builds a fixed-id container, reads the "url" extra, and adds a WebFragment into that
 * container. Back presses step through the fragment's history before closing.
 */
package com.mob.adsdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mob.adsdk.BWebView;
import com.mob.adsdk.WebFragment;

public class LandingPageActivity extends AppCompatActivity {

    public String url;
    public WebFragment webFragment;

    public static String resolveUrl(Context context, String... urls) {
        for (int i = 0; i < urls.length; i++) {
            if (!TextUtils.isEmpty(urls[i])) {
                Uri uri = Uri.parse(urls[i]);
                String scheme = uri.getScheme();
                if (!TextUtils.isEmpty(scheme)) {
                    // Uses the same test as startActivity, so any URL returned here is one
                    // startActivity will either load itself or hand to an app.
                    if (BWebView.HTTP_SCHEMES.contains(scheme) || BWebView.USED_SCHEMES.contains(scheme)) {
                        return urls[i];
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        return urls[i];
                    }
                }
            }
        }
        return null;
    }

    public static void startActivity(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            Toast.makeText(context, "无法解析 scheme url：" + url, Toast.LENGTH_SHORT).show();
            return;
        }
        if (BWebView.HTTP_SCHEMES.contains(scheme) || BWebView.USED_SCHEMES.contains(scheme)) {
            Intent intent = new Intent(context, LandingPageActivity.class);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
            // otherwise Android throws at startActivity.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtra("url", url);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Checking resolveActivity first avoids ActivityNotFoundException when no app handles
            // the scheme.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, "无法跳转的 scheme: " + scheme, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A light status bar with dark icons needs M; below that a gray bar is used, since the
            // default light icons would not show on white.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(0xFF858585);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                getWindow().setStatusBarColor(Color.WHITE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (webFragment != null) {
            // Web history is consumed first; the activity closes only when the page cannot go
            // back.
            if (webFragment.canGoBack()) {
                webFragment.goBack();
                return;
            }
            super.onBackPressed();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = new FrameLayout(this);
        // This id must match the container id used in showWebFragment's add call.
        frameLayout.setId(100000);
        setContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // May be null if the extra is missing; it is passed on to WebFragment as it is.
        url = getIntent().getStringExtra("url");
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        applyStatusBarStyle();
        showWebFragment();
    }

    public final void showWebFragment() {
        webFragment = WebFragment.newInstance(url, true, true, true);
        // commitNow adds the fragment synchronously, so webFragment is attached before onCreate
        // returns. The state-loss variant does not throw if state was already saved.
        getSupportFragmentManager().beginTransaction().add(100000, webFragment).commitNowAllowingStateLoss();
    }

}
