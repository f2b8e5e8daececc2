/*
 * Shared steps for the Robolectric tests, standing in for a device, a user and outside servers.
 * Process-wide state kept by FileProvider and PictureSelector is reset by reflection, since each
 * test gets a new data folder and clock but keeps the same static fields. startAndAgree is the
 * usual entry: it sets device settings, starts the main activity, taps consent and plays the page
 * load. await and idle advance the main looper's clock, which lets posted work and delayed panels
 * run, while tapWord and findWord reach views through the visible window as touch input does.
 */
package com.belromex.chuanbo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.belromex.chuanbo.activity.MainActivity;
import com.luck.picture.lib.utils.DoubleUtils;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowEnvironment;

/** Plays the device and the user the way the app meets them. */
public final class TestSupport {
    /** A device WebView's user agent; Robolectric's own has no Chrome version. */
    public static final String DEVICE_UA = "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/131.0.6778.200 Mobile Safari/537.36";

    private TestSupport() {
    }

    /**
     * FileProvider caches its roots per authority for the life of the process; each Robolectric
     * test has a data folder of its own, so the cache is cleared before each test.
     */
    public static void clearFileProviderCache() throws ReflectiveOperationException {
        // The field is looked up by name, so this throws NoSuchFieldException if FileProvider has
        // no such field.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * PictureSelector ignores a call within 600 ms of its last one, remembered for the process;
     * each Robolectric test's clock starts anew, so the last call is forgotten before a test's own.
     */
    public static void forgetPictureSelectorClicks() throws ReflectiveOperationException {
        Field last = DoubleUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // -10000 sits far before the test clock's values, so the next call counts as more than 600
        // ms after the last.
        last.setLong(null, -10_000L);
    }

    public static void idle(long millis) {
        // Advances the main looper's clock by millis, running every task that falls due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A device's WebView user agent, and its storage layout: the public folders (Download) lie in
     * the external storage folder, where FileProvider's external-path looks.
     */
    public static void playDevice() {
        RoboWebSettings.setDefaultUserAgentOverride(DEVICE_UA);
        // Public folders resolve under the external storage folder rather than a separate
        // location.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Download is created up front so that later writes into it find the folder.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
    }

    /** First start: the consent panel, "同意", the page loaded and the loading panel gone. */
    public static ActivityController<MainActivity> startAndAgree() {
        playDevice();
        // setup runs create, start and resume, so the consent panel is showing by the time of the
        // click.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((Button) activity.findViewById(R.id.agree_btn)).performClick();
        finishPageLoad(activity);
        return controller;
    }

    /** The WebView reports the page as loaded; the loading panel stays at least 3 s. */
    public static void finishPageLoad(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        // Both calls carry the URL the activity last loaded, as the WebView would report it.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // 3100 ms clears the 3 s minimum with 100 ms to spare.
        idle(3100);
    }

    /** A server that answers as a test says, for a service that misbehaves. */
    public interface Answer {
        /**
         * call is the last path segment of the request.
         */
        void answer(HttpExchange exchange, String call) throws IOException;
    }

    public static HttpServer serve(int port, String prefix, Answer answer) throws IOException {
        // Listens on loopback only; a backlog of 0 leaves the system default in place.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(prefix, exchange -> {
            String path = exchange.getRequestURI().getPath();
            // For /api/user/login, call is "login", and a path ending in a slash gives "".
            answer.answer(exchange, path.substring(path.lastIndexOf('/') + 1));
            // The exchange is closed after every answer, so a handler that sends nothing still
            // ends it.
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void send(HttpExchange exchange, byte[] body, String header, String value) throws IOException {
        if (header != null) {
            exchange.getResponseHeaders().set(header, value);
        }
        // The length is fixed up front; an empty body gives length 0, which HttpServer treats as
        // chunked rather than empty.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Idles the main looper until the condition holds, while worker threads run. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s of real time, not looper time.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // The real sleep lets worker threads make progress, and the 10 ms idle then runs
            // anything they posted.
            Thread.sleep(20);
            idle(10);
        }
        // One last idle runs work posted just as the condition turned true.
        idle(10);
        // Checked again, so a condition that came true during the last idle still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The user taps the shown word, as a finger on the screen does. */
    public static void tapWord(Activity activity, String word) {
        View decor = activity.getWindow().getDecorView();
        // The word must be shown; otherwise label is null and the next call throws.
        TextView label = findWord(decor, word);
        int[] at = new int[2];
        label.getLocationInWindow(at);
        // The centre of the label in window coordinates, the same space the decor view receives
        // touches in.
        float x = at[0] + label.getWidth() / 2f;
        float y = at[1] + label.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up 50 ms after the down at the same point reads as a tap, not a long press or a drag.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click that the up event posts run.
        idle(100);
    }

    private static TextView findWord(View view, String word) {
        // The whole text must equal the word, and isShown rules out views hidden themselves or by
        // an ancestor.
        if (view instanceof TextView && view.isShown() && word.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // Searches depth first with children in order, and the first match wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findWord(((ViewGroup) view).getChildAt(i), word);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String lastUrl(MainActivity activity) {
        // Includes javascript: calls, so this is how tests read what the activity sent to the
        // page.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
