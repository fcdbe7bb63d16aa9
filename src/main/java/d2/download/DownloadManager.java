/*
 * Handles a click on an ad. handleClick checks in order: with no download address it opens the
 * page; if the package is installed it launches the app; if a finished file exists it opens the
 * installer; otherwise it starts a download, unless one for the same address is already running.
 * download fetches into a ".part" file on its own thread and renames it when done. On the main
 * thread it then clears the address from downloading, tells every listener, and opens the
 * installer. The static downloading set and the listener list are shared by all callers.
 */
package d2.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.mob.adsdk.activity.LandingPageActivity;

import d2.data.DownloadProgress;
import d2.entity.AdEntity;
import d2.report.ClickInfo;
import d2.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Acts on a click on an ad: opens its app, installs or downloads its package, or opens its page. */
public class DownloadManager {

    public interface DownloadListener {
        void onProgress(AdEntity entity, DownloadProgress progress);

        void onComplete(AdEntity entity, File file);

        void onFailed(AdEntity entity);
    }

    public static final DownloadManager INSTANCE = new DownloadManager();
    // download addresses being fetched
    public static final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());

    /**
     * CopyOnWriteArrayList lets a listener remove itself inside a callback without breaking the
     * loop over listeners.
     */
    public final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public static boolean isDownloading(AdEntity entity) {
        return downloading.contains(entity.getDownloadUrl());
    }

    public void addListener(DownloadListener listener) {
        // The contains check keeps one listener from being called twice per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    public void handleClick(Activity activity, AdEntity entity, ClickInfo clickInfo) {
        if (TextUtils.isEmpty(entity.getDownloadUrl())) {
            LandingPageActivity.startActivity(activity, LandingPageActivity.resolveUrl(activity, entity.getPageUrl()));
            return;
        }
        String packageName = entity.getPackageName();
        // The app launches only when it has a launch intent. If it has none, the click does
        // nothing and no download starts.
        if (!TextUtils.isEmpty(packageName) && AppUtils.isAppInstalled(activity, packageName)) {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                activity.startActivity(intent);
            }
            return;
        }
        // Only a non-empty file at the final path counts as finished. Partial data lives in the
        // ".part" file, so it is never taken for a finished package.
        File file = DownloadHelper.getDownloadedFile(activity, entity);
        if (file != null) {
            install(activity, file);
        } else if (downloading.add(entity.getDownloadUrl())) {
            // The application context is passed because the thread and its posted results can
            // outlive the activity.
            download(activity.getApplicationContext(), entity);
        }
    }

    public static void install(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FileProvider.getUriForFile throws IllegalArgumentException if no provider with this
        // authority covers the file.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".d2.fileprovider", file),
                "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may be the application context, not
        // an activity. The read grant lets the installer open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // fetches the package on a thread of its own; progress and the result reach the listeners on the main thread
    public final void download(final Context context, final AdEntity entity) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = DownloadHelper.getFile(context, entity);
                File part = new File(file.getPath() + ".part");
                boolean done = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(entity.getDownloadUrl()).openConnection();
                    // getContentLength returns -1 when the length is unknown; then no progress is
                    // posted.
                    long total = connection.getContentLength();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        long count = 0;
                        int percent = -1;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            count += n;
                            // A progress event is posted only when the whole percent changes. With
                            // a total of 1000, the first read posts 0%, and the next post comes at
                            // 10 bytes (1%), so at most 101 posts are made.
                            if (total > 0 && count * 100 / total != percent) {
                                percent = (int) (count * 100 / total);
                                final DownloadProgress progress = new DownloadProgress(count, total);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (DownloadListener listener : listeners) {
                                            listener.onProgress(entity, progress);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    // A failed rename also counts as a failure.
                    done = part.renameTo(file);
                } catch (IOException e) {
                    // The partial data is deleted.
                    part.delete();
                }
                final boolean success = done;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The address is cleared before the listeners run, so isDownloading is
                        // already false inside their callbacks, and a click after a failure can
                        // start again.
                        downloading.remove(entity.getDownloadUrl());
                        for (DownloadListener listener : listeners) {
                            if (success) {
                                listener.onComplete(entity, DownloadHelper.getFile(context, entity));
                            } else {
                                listener.onFailed(entity);
                            }
                        }
                        if (success) {
                            install(context, DownloadHelper.getFile(context, entity));
                        }
                    }
                });
            }
        }).start();
    }
}
