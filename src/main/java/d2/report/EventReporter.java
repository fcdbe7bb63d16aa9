/*
 * Builds one GET address per event and requests it on a single background thread, so reports go
 * out one at a time in call order. The response body is never read, and failures are dropped.
 */
package d2.report;

import android.text.TextUtils;

import d2.entity.AdEntity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sends an ad's events (type and values as query parameters) to its report address, off the main thread. */
public class EventReporter {

    public static final EventReporter INSTANCE = new EventReporter();

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public void reportEvent(AdEntity entity, int type, int width, int height) {
        send(entity, type, "width=" + width + "&height=" + height);
    }

    public void reportVideoEvent(AdEntity entity, int type, int width, int height, VideoReportInfo info) {
        send(entity, type, "width=" + width + "&height=" + height + "&" + info.toQuery());
    }

    public void reportClick(AdEntity entity, int type, ClickInfo info) {
        send(entity, type, info.toQuery());
    }

    public final void send(AdEntity entity, int type, String values) {
        String reportUrl = entity.getReportUrl();
        // An ad without a report address sends nothing and queues no task.
        if (TextUtils.isEmpty(reportUrl)) {
            return;
        }
        // The parameters are joined with "&" if the address already has a query, otherwise with
        // "?". For example, "r?a=1" with type 3 and "width=10&height=20" becomes
        // "r?a=1&type=3&width=10&height=20".
        final String url = reportUrl + (reportUrl.contains("?") ? "&" : "?") + "type=" + type + "&" + values;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Calling getResponseCode is what actually sends the request.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (IOException e) {
                    // a report that cannot be sent is dropped
                }
            }
        });
    }
}
