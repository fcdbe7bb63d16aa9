/*
 * Robolectric tests for the three task reward screens (video, image and form), run against a local
 * HttpServer that serves images, an APK sent in two halves and a /report endpoint. Each test
 * starts a screen through its static startActivity with a recording listener and builds it from
 * the Intent the shadow application captured. It then moves the main looper's clock with idle to
 * drive countdowns, or polls with waitFor while background loads post back. Listener calls collect
 * in calls in order, and report queries collect in the reports queue, which report() consumes.
 * setUp and tearDown reset the shared click time, the animation scale and the server.
 */
package com.mob.adsdk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mob.adsdk.BWebView;
import com.mob.adsdk.R;
import com.mob.adsdk.adapter.AdAdapter;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import d2.download.DownloadManager;
import d2.entity.AdEntity;
import d2.report.EventReporter;
import d2.util.ViewUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TaskRewardActivityTest.LoadedWebView.class)
public class TaskRewardActivityTest {

    // Robolectric's WebView loads nothing: a finished page has full progress
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    /**
     * Used both as the ad's packageName and for the installed-app checks.
     */
    private static final String PKG = "com.example.game";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    /**
     * Filled from the server's threads, so it is a thread-safe queue; report() waits up to five
     * seconds for each entry.
     */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    /**
     * 16384 zero bytes. The server sends the first 8192, then blocks until apkRest opens, so a
     * download can be caught at 50 %.
     */
    private final byte[] apk = new byte[16384];
    /**
     * Opened by the download test to release the second half, and by tearDown so that a handler
     * still waiting is let go.
     */
    private final CountDownLatch apkRest = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    private final AdAdapter.RewardAdListener listener = new AdAdapter.RewardAdListener() {
        public void onAdLoad(AdAdapter.RewardAd ad) { calls.add("load"); }
        public void onVideoCached() { calls.add("cached"); }
        public void onAdShow() { calls.add("show"); }
        public void onAdClick() { calls.add("click"); }
        public void onVideoComplete() { calls.add("complete"); }
        public void onReward(String extra) { calls.add("reward"); }
        public void onAdClose() { calls.add("close"); }
        public void onError(int code, String message) { calls.add("error " + code); }
    };

    @Before
    public void setUp() throws Exception {
        // isFastClick keeps its last click time in a static field. Resetting it stops a tap in
        // this test from counting as a fast repeat of one in an earlier test.
        ViewUtils.lastClickTime = 0;
        // animations off, as on a test device: else Robolectric moves the clock while it runs their frames
        ValueAnimator.setDurationScale(0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG answers every .png address; the blur reduces it to 2 pixels wide, which the
        // video test checks.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] image = png.toByteArray();
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/report")) {
                reports.add(exchange.getRequestURI().getQuery());
            }
            // A .png path without "missing" gets the image and /app.apk gets the APK. Everything
            // else, /report included after it is logged, is answered with 404.
            byte[] body = path.endsWith(".png") && !path.contains("missing") ? image : path.equals("/app.apk") ? apk : null;
            // A length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body == apk) {
                    out.write(apk, 0, 8192);
                    // Flushing pushes the first half to the client before the handler waits.
                    out.flush();
                    apkRest.await(5, TimeUnit.SECONDS);
                    out.write(apk, 8192, 8192);
                } else if (body != null) {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        ValueAnimator.setDurationScale(1);
        apkRest.countDown();
        server.stop(0);
    }

    @Test
    public void videoTaskPlaysCountsDownRewardsCompletesAndCloses() throws Exception {
        // Duration 3 gives a 3 s countdown on the close button; errorAt 0 schedules no error.
        TaskRewardVideoActivity activity = startVideo(ad(3), 0);
        assertEquals("[show]", calls.toString());
        assertEquals("点击下载", text(activity.actionButton));
        activity.muteButton.performClick();
        assertTrue(activity.videoPlayer.isMute());
        assertEquals(R.mipmap.d2_ic_voice_off, shadowOf(activity.muteButton.getDrawable()).getCreatedFromResId());
        activity.muteButton.performClick();
        assertFalse(activity.videoPlayer.isMute());
        assertEquals(R.mipmap.d2_ic_voice_on, shadowOf(activity.muteButton.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.closeButton.getVisibility());
        assertEquals("3 S", text(activity.closeButton));
        // After 2100 ms the label has dropped from 3 S to 1 S, one step per second. Another 1000
        // ms ends the countdown and grants the reward while the video is still playing.
        idle(2100);
        assertEquals("1 S", text(activity.closeButton));
        idle(1000);
        assertEquals("[show, reward]", calls.toString());
        // 7000 ms more reaches the 10 s end of the video. That brings complete, the end card and
        // the hidden bottom bar.
        idle(7000);
        assertEquals("[show, reward, complete]", calls.toString());
        assertEquals("点击后下载跳过等待时间", text(activity.tipText));
        assertEquals(View.GONE, activity.bottomContainer.getVisibility());
        assertEquals("点击下载", text(activity.endCardButton));
        // The end card is the last child of the video container, and its first child is the cover
        // image.
        ViewGroup endCard = (ViewGroup) activity.videoContainer.getChildAt(activity.videoContainer.getChildCount() - 1);
        ImageView cover = (ImageView) endCard.getChildAt(0);
        // the cover shows blurred: the blur works on a quarter size copy
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 2);
        activity.closeButton.performClick();
        assertEquals("[show, reward, complete, close]", calls.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoErrorGivesOnErrorAndTheEndCard() throws Exception {
        // Duration 30 keeps the countdown running past the error scheduled at 1000 ms, so the
        // listener hears error -1 and no reward.
        TaskRewardVideoActivity activity = startVideo(ad(30), 1000);
        idle(1000);
        assertEquals("[show, error -1]", calls.toString());
        assertNotNull(activity.endCardButton);
    }

    @Test
    public void screenStartedWithoutItsAdCloses() {
        for (Class<? extends BaseTaskRewardActivity> type : Arrays.<Class<? extends BaseTaskRewardActivity>>asList(
                TaskRewardVideoActivity.class, TaskRewardImageActivity.class, TaskRewardFormActivity.class)) {
            // Built from an Intent that carries no ad, each screen finishes during create.
            assertTrue(Robolectric.buildActivity(type, new Intent(app, type)).create().get().isFinishing());
        }
    }

    @Test
    public void screensRunOnWithoutAListener() throws Exception {
        // With a null listener, the image screen still reaches adShown and the form screen still
        // takes a click.
        TaskRewardImageActivity.startActivity(app, new AdEntity(ad(30)), null);
        TaskRewardImageActivity image = launch(TaskRewardImageActivity.class);
        waitFor(() -> image.adShown);
        TaskRewardFormActivity form = startForm();
        loadPage(form);
        // another screen's onDestroy clears the shared listener
        BaseTaskRewardActivity.adListener = null;
        form.videoContainer.getChildAt(form.videoContainer.getChildCount() - 1).performClick();
    }

    @Test
    public void imageTaskShowsCountsDownAndRewards() throws Exception {
        // Duration 2, so 2100 ms ends the countdown.
        TaskRewardImageActivity activity = startImage(ad(2));
        assertEquals("[show]", calls.toString());
        assertEquals("2 S", text(activity.closeButton));
        idle(2100);
        // no video: the end of the countdown is the end of the ad
        assertEquals("[show, complete, reward]", calls.toString());
        assertEquals("任务完成", text(activity.taskLabel));
    }

    @Test
    public void imageThatCannotLoadGivesErrorAndCloses() throws Exception {
        TaskRewardImageActivity activity = startImage(ad(30).put("imageUrl", base + "/missing.png"));
        waitFor(activity::isFinishing);
        // The missing image gives -80002 with no show before it, and the screen finishes.
        assertEquals("[error -80002]", calls.toString());
    }

    @Test
    public void formTaskShowsAfterThePageAndTheBridgeCompletesIt() throws Exception {
        TaskRewardFormActivity activity = startForm();
        BWebView webView = loadPage(activity);
        assertEquals(base + "/form.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("[show]", calls.toString());
        assertEquals("30 S", text(activity.closeButton));
        ((TaskRewardFormActivity) shadowOf(webView).getJavascriptInterface("bloomTask")).completeTask(null);
        idle(0);
        assertEquals("[show, complete, reward]", calls.toString());
        assertEquals("关闭", text(activity.closeButton));
        // No real touch took place, so the report's coordinates are 0.0.
        assertTrue(report(1404).startsWith("ad=7&type=1404&downX=0.0"));
    }

    @Test
    public void rewardIsGrantedOnlyOnce() throws Exception {
        TaskRewardFormActivity activity = startForm();
        loadPage(activity);
        // By 31 s the 30 s countdown has run out. Together with the completeTask call that
        // follows, the listener still hears complete and reward exactly once.
        idle(31000);
        activity.completeTask(null);
        idle(1000);
        assertEquals("[show, complete, reward]", calls.toString());
    }

    @Test
    public void pageThatFailsGivesErrorAndCloses() throws Exception {
        TaskRewardFormActivity activity = startForm();
        // Takes the web view without loadPage, so the page never finishes and no show is sent.
        BWebView webView = (BWebView) find(activity.webFragment.getView(), BWebView.class);
        // Every call on this proxy is answered with a Boolean, true only for isForMainFrame.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame"));
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, null);
        // A main-frame error gives -80003 and finishes the screen.
        assertEquals("[error -80003]", calls.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadShowsProgressInstallsAndCompletesOnceInstalled() throws Exception {
        TaskRewardImageActivity activity = startImage(ad(30));
        assertEquals("点击下载", text(activity.actionButton));
        tap(activity.actionButton);
        // Half of the 16384 bytes has arrived while the server waits, so the button shows 50 %.
        waitFor(() -> "50 % ".equals(text(activity.actionButton)));
        apkRest.countDown();
        // Once the rest arrives, the label changes and an install Intent is started.
        waitFor(() -> "立即安装".equals(text(activity.actionButton)));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            // The install Intent's content address reads back exactly the 16384 bytes that were
            // served.
            assertArrayEquals(apk, in.readAllBytes());
        }
        // Two seconds on, with the package still not installed, the tap has counted only as a
        // click.
        idle(2000);
        assertEquals("[show, click]", calls.toString());
        installApp();
        // Within 1.1 s of the install the screen notices it, gives complete and reward, and
        // switches the button to open.
        idle(1100);
        assertEquals("[show, click, complete, reward]", calls.toString());
        assertEquals("立即打开", text(activity.actionButton));
    }

    @Test
    public void failedDownloadGivesTheButtonBack() throws Exception {
        // gone.apk is answered with 404. The button returns to its download label, DownloadManager
        // stops, and no install Intent is started.
        TaskRewardImageActivity activity = startImage(ad(30).put("downloadUrl", base + "/gone.apk"));
        tap(activity.actionButton);
        waitFor(() -> "点击下载".equals(text(activity.actionButton)) && !DownloadManager.isDownloading(activity.adEntity));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void installedAppOpensAndCompletesTheTask() throws Exception {
        // Installed before the screen starts and given a launcher activity, so a tap opens that
        // activity and grants the reward.
        installApp();
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        TaskRewardImageActivity activity = startImage(ad(30));
        assertEquals("立即打开", text(activity.actionButton));
        tap(activity.actionButton);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(calls.contains("reward"));
    }

    @Test
    public void adWithoutDownloadOpensItsPage() throws Exception {
        // With an empty downloadUrl and a pageUrl, the button offers details, and a tap opens
        // LandingPageActivity with the page in its url extra.
        TaskRewardImageActivity activity = startImage(ad(30).put("downloadUrl", "").put("pageUrl", base + "/page.html"));
        assertEquals("查看详情", text(activity.actionButton));
        tap(activity.actionButton);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LandingPageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(base + "/page.html", intent.getStringExtra("url"));
    }

    @Test
    public void reportsReachTheReportAddressWithTheirValues() throws Exception {
        TaskRewardVideoActivity activity = startVideo(ad(1).put("downloadUrl", ""), 0);
        // Starting sends report 11 and then 1405. In 1405, videoTime=10 is the 10000 ms media in
        // seconds, and firstFrame=1 marks that the first frame was reached.
        assertEquals("ad=7&type=11&width=0&height=0", report(11));
        assertEquals("ad=7&type=1405&width=0&height=0&videoTime=10&beginTime=0&endTime=0&firstFrame=1&lastFrame=0&scene=1&playType=1&behavior=1&status=0", report(1405));
        // Muting sends 1411 and unmuting sends 1412, both with the video time.
        activity.muteButton.performClick();
        assertTrue(report(1411).contains("videoTime=10"));
        activity.muteButton.performClick();
        assertTrue(report(1412).contains("videoTime=10"));
        tap(activity.actionButton);
        // The tap at (5, 6) appears in report 12 as 5.0 and 6.0 for both the view and the raw
        // coordinates.
        assertTrue(report(12).startsWith("ad=7&type=12&downX=5.0&downRawX=5.0&downY=6.0&downRawY=6.0&upX=5.0"));
        idle(1100);
        // After 1.1 s, 1409 carries videoTime=1 with no begin or end time.
        assertTrue(report(1409).contains("videoTime=1&beginTime=0&endTime=0"));
        idle(9000);
        // At the 10 s end, 1406 carries endTime 10 and both frame flags set to 1.
        assertTrue(report(1406).contains("videoTime=10&beginTime=0&endTime=10&firstFrame=1&lastFrame=1"));
    }

    @Test
    public void adWithoutReportAddressSendsNothing() throws Exception {
        // An empty reportUrl must not stop the image screen from completing and rewarding.
        startImage(ad(1).put("reportUrl", ""));
        idle(1100);
        assertEquals("[show, complete, reward]", calls.toString());
        // reports go out one after another: once this one is there, any earlier one would be too
        EventReporter.getInstance().reportEvent(new AdEntity(ad(1)), 99, 0, 0);
        assertEquals("ad=7&type=99&width=0&height=0", reports.poll(5, TimeUnit.SECONDS));
        assertTrue(reports.isEmpty());
    }

    // a download ad with an image and a report address, as its JSON comes
    private JSONObject ad(int duration) throws Exception {
        // duration sets the countdown in seconds. Callers change fields with put, which returns
        // the same JSONObject.
        return new JSONObject("{\"adId\":\"7\",\"adType\":22,\"iconUrl\":\"" + base + "/icon.png\","
                + "\"coverUrl\":\"" + base + "/cover.png\",\"imageUrl\":\"" + base + "/ad.png\",\"downloadUrl\":\"" + base + "/app.apk\","
                + "\"packageName\":\"" + PKG + "\",\"reportUrl\":\"" + base + "/report?ad=7\",\"duration\":" + duration + "}");
    }

    // a 10 s video (failing after errorAt ms when that is above 0), up to its first frame
    private TaskRewardVideoActivity startVideo(JSONObject ad, int errorAt) throws Exception {
        // A 10000 ms media with no preparation delay.
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(10000, 0);
        if (errorAt > 0) {
            // The error fires errorAt ms into playback, with what 1 and extra 0.
            media.scheduleErrorAtOffset(errorAt, 1, 0);
        }
        // Registered for the exact address the videoUrl uses, since the shadow player plays media
        // registered for its data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/ad.mp4"), media);
        TaskRewardVideoActivity.startActivity(app, new AdEntity(ad.put("videoUrl", base + "/ad.mp4")), listener);
        TaskRewardVideoActivity activity = launch(TaskRewardVideoActivity.class);
        // A set muteButton shows that the video screen has finished its setup.
        assertNotNull(activity.muteButton);
        return activity;
    }

    private TaskRewardImageActivity startImage(JSONObject ad) throws Exception {
        TaskRewardImageActivity.startActivity(app, new AdEntity(ad), listener);
        TaskRewardImageActivity activity = launch(TaskRewardImageActivity.class);
        // Waits for the first listener call, show or error, because the image loads in the
        // background.
        waitFor(() -> !calls.isEmpty());
        return activity;
    }

    private TaskRewardFormActivity startForm() throws Exception {
        // A form ad with a pageUrl, where duration and rewardDuration are both 30.
        TaskRewardFormActivity.startActivity(app, new AdEntity(new JSONObject("{\"adId\":\"7\",\"adType\":1,\"duration\":30,"
                + "\"rewardDuration\":30,\"pageUrl\":\"" + base + "/form.html\",\"reportUrl\":\"" + base + "/report?ad=7\"}")), listener);
        return launch(TaskRewardFormActivity.class);
    }

    private BWebView loadPage(TaskRewardFormActivity activity) {
        BWebView webView = (BWebView) find(activity.webFragment.getView(), BWebView.class);
        // The shadow WebView never finishes pages on its own, so onPageFinished is called here,
        // and idle(0) runs what it posts.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, base + "/form.html");
        idle(0);
        return webView;
    }

    // brings up the screen that the start asked for
    private <T extends BaseTaskRewardActivity> T launch(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Checks that the started Intent targets the expected screen before building it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private void installApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void tap(View view) {
        // Down and up at (5, 6), then idle(0) runs the click work posted to the main looper.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 6, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 6, 0));
        idle(0);
    }

    // the next report of this type; the ones before it are dropped
    private String report(int type) throws InterruptedException {
        // Polls until a query containing "type=N&" arrives; the "&" stops type=1 from matching 14
        // or 1404. Five seconds with no report fails the test.
        for (String query; (query = reports.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (query.contains("type=" + type + "&")) {
                return query;
            }
        }
        throw new AssertionError("no report " + type);
    }

    private static void idle(long ms) {
        // idleFor moves the paused main looper's clock forward and runs everything due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // runs the main thread's work until the condition holds; background loads post to it
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds with 10 ms sleeps, about ten seconds, before the test fails.
        for (int i = 0; i < 1000; i++) {
            idle(0);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private static View find(View view, Class<?> type) {
        // Searches depth-first and returns the first match, or null when none is found.
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
