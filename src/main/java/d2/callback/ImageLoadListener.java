/*
 * Callbacks for one image load. ImageFetcher calls onLoadingStarted at once on the calling thread,
 * then complete or failed on the main thread.
 */
package d2.callback;

import android.graphics.Bitmap;
import android.view.View;

import d2.error.LoadFailReason;

public interface ImageLoadListener {
    void onLoadingStarted(String url, View view);

    void onLoadingFailed(String url, View view, LoadFailReason reason);

    void onLoadingComplete(String url, View view, Bitmap bitmap);

    void onLoadingCancelled(String url, View view);
}
