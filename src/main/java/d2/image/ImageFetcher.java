/*
 * A singleton with three worker threads. displayImage reports the start on the caller's thread and
 * opens and decodes the address on a worker. It then posts to the main thread either the bitmap,
 * with onLoadingComplete, or a failure reason. Jobs beyond three wait in the pool's queue.
 */
package d2.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import d2.callback.ImageLoadListener;
import d2.error.LoadFailReason;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads images from http(s) or file addresses in the background and shows them on the main thread. */
public class ImageFetcher {

    private static final ImageFetcher INSTANCE = new ImageFetcher();

    /**
     * At most three images load at once; further requests queue in call order.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ImageFetcher getInstance() {
        return INSTANCE;
    }

    public void displayImage(String url, ImageView view) {
        displayImage(url, view, null);
    }

    public void displayImage(final String url, final ImageView view, final ImageLoadListener listener) {
        if (listener != null) {
            listener.onLoadingStarted(url, view);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // The reason starts as DECODING_ERROR, which covers a stream that opened but that
                // decodeStream turned into null. Any exception, including a malformed address,
                // switches it to IO_ERROR.
                LoadFailReason reason = LoadFailReason.DECODING_ERROR;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    reason = LoadFailReason.IO_ERROR;
                }
                final Bitmap result = bitmap;
                final LoadFailReason failReason = reason;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the view keeps whatever image it had.
                        if (result != null) {
                            view.setImageBitmap(result);
                            if (listener != null) {
                                listener.onLoadingComplete(url, view, result);
                            }
                        } else if (listener != null) {
                            listener.onLoadingFailed(url, view, failReason);
                        }
                    }
                });
            }
        });
    }
}
