/*
 * Robolectric tests of MainActivity's start-up consent, the WebView version gate, the page's
 * font-size, clipboard and line-data bridge calls, the single background update thread and
 * back-key handling. Each test builds its own activity. Results are read from views, shared
 * preferences, toasts and TestSupport.lastUrl.
 */
package com.belromex.chuanbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.belromex.chuanbo.activity.MainActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, ahead of any activity being built.
        TestSupport.clearFileProviderCache();
    }

    @Test
    public void firstStartAgreeLoadsPageAndLaterStartSkipsConsent() {
        // A user agent that the version gate accepts; oldWebViewGetsNoPage shows that a Chrome 62
        // agent is refused.
        RoboWebSettings.setDefaultUserAgentOverride(TestSupport.DEVICE_UA);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, first.findViewById(R.id.privacy_policy_linear_layout).getVisibility());
        // Nothing loads until consent is given.
        assertNull(TestSupport.lastUrl(first));

        ((Button) first.findViewById(R.id.agree_btn)).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.privacy_policy_linear_layout).getVisibility());
        assertTrue(first.getSharedPreferences("privacy_policy_config", Context.MODE_PRIVATE).getBoolean("confirm", false));
        String url = TestSupport.lastUrl(first);
        // The page is served through the app's content provider from the copy unpacked under
        // files/page_html.
        assertEquals("content://com.belromex.chuanbo.provider/page_html/html/index.html", url);
        assertTrue(new File(first.getFilesDir(), "page_html/html/index.html").isFile());
        // The bridge object is exposed to the page's JavaScript as java_api.
        assertNotNull(shadowOf((WebView) first.findViewById(R.id.webview)).getJavascriptInterface("java_api"));
        assertFalse(((WebView) first.findViewById(R.id.webview)).getSettings().getAllowUniversalAccessFromFileURLs());

        WebView webView = first.findViewById(R.id.webview);
        // Page start and finish are played by hand, because Robolectric's WebView does not load
        // pages.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // The loading screen is still shown 2 s after the page finishes and is gone by 3.1 s.
        TestSupport.idle(2000);
        assertEquals(View.VISIBLE, first.findViewById(R.id.home_loading_linear_layout).getVisibility());
        TestSupport.idle(1100);
        assertEquals(View.GONE, first.findViewById(R.id.home_loading_linear_layout).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // A second start reads the stored confirm flag and goes straight to the page.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, later.findViewById(R.id.privacy_policy_linear_layout).getVisibility());
        assertEquals(url, TestSupport.lastUrl(later));
    }

    @Test
    public void disagreeClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Button) activity.findViewById(R.id.disagree_btn)).performClick();
        // Disagreeing finishes the activity without storing consent.
        assertTrue(activity.isFinishing());
        assertFalse(activity.getSharedPreferences("privacy_policy_config", Context.MODE_PRIVATE).getBoolean("confirm", false));
    }

    @Test
    public void oldWebViewGetsNoPage() {
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 9) Chrome/62.0.3202.84 Mobile");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Button) activity.findViewById(R.id.agree_btn)).performClick();
        assertNull(TestSupport.lastUrl(activity));
        // The version is taken from the Chrome/ part of the user agent and shown in the toast.
        assertEquals("webview版本过低，无法正常使用，version=62.0.3202.84", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAppFontSizeBranches() {
        ActivityController<MainActivity> controller = TestSupport.startAndAgree();
        MainActivity activity = controller.get();
        // the stored mode "2" only answers
        activity.setAppFontSize("2");
        // A short idle lets posted work run before the checks.
        TestSupport.idle(10);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        // Choosing the current mode stores no scale, so the default of -1 comes back.
        assertEquals(-1f, activity.getSharedPreferences("app_font", Context.MODE_PRIVATE).getFloat("size_scale", -1f), 0f);

        // the page moved on before the change
        shadowOf((WebView) activity.findViewById(R.id.webview)).pushEntryToHistory("content://com.belromex.chuanbo.provider/page_html/html/index.html#settings");
        // Mode 3 stores a scale of 1.35 and recreates the activity with that font scale.
        activity.setAppFontSize("3");
        TestSupport.idle(10);
        assertEquals(1.35f, activity.getSharedPreferences("app_font", Context.MODE_PRIVATE).getFloat("size_scale", -1f), 0f);
        // controller.get() now returns the recreated activity.
        MainActivity recreated = controller.get();
        assertEquals(1.35f, recreated.getResources().getConfiguration().fontScale, 0.001f);
        // recreated without the page's saved state: the page is loaded afresh
        assertEquals("content://com.belromex.chuanbo.provider/page_html/html/index.html", TestSupport.lastUrl(recreated));
        assertEquals("content://com.belromex.chuanbo.provider/page_html/html/index.html", ((WebView) recreated.findViewById(R.id.webview)).getUrl());

        recreated.setAppFontSize("1");
        TestSupport.idle(10);
        // A second change within five seconds is refused, and the stored mode stays "3".
        assertEquals("5秒内切换过于频繁 请稍后再试!", ShadowToast.getTextOfLatestToast());
        assertEquals("3", recreated.getSharedPreferences("app_font", Context.MODE_PRIVATE).getString("size_mode", null));
    }

    @Test
    public void pageLoadsShareOneUpdateThreadThatEndsWithTheActivity() throws Exception {
        // Counts live BackgroundThread threads before the activity starts, so threads left by
        // other tests are not counted against this one.
        long before = updateThreads();
        ActivityController<MainActivity> controller = TestSupport.startAndAgree();
        // Starting and agreeing adds exactly one thread, and a finished page load adds none.
        assertEquals(before + 1, updateThreads());
        TestSupport.finishPageLoad(controller.get());
        assertEquals(before + 1, updateThreads());

        // closed within the three seconds that the loading screen stays
        WebView webView = controller.get().findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, TestSupport.lastUrl(controller.get()), null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, TestSupport.lastUrl(controller.get()));
        // Destroyed while the loading screen's three seconds are still running.
        controller.pause().stop().destroy();
        // Once that delay has passed, the thread must end on its own, and await polls until it
        // does.
        TestSupport.idle(3100);
        TestSupport.await(() -> updateThreads() == before);
    }

    private static long updateThreads() {
        // Matches the thread name exactly and counts only live threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("BackgroundThread") && t.isAlive()).count();
    }

    @Test
    public void lineDataAndClipboard() {
        MainActivity activity = TestSupport.startAndAgree().get();
        // A known line number gives JSON that holds its lineNo; an unknown one gives an error
        // object.
        assertTrue(activity.getLineData("1").contains("\"lineNo\": \"1\""));
        assertEquals("{\"error\":\"lineNo不存在\"}", activity.getLineData("404"));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // getClipData with "0" or "1" returns the clip text, but after a call with "1" a later
        // call with "0" gets an empty string.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://example.org/a"));
        assertEquals("https://example.org/a", activity.getClipData("0"));
        assertEquals("https://example.org/a", activity.getClipData("1"));
        assertEquals("", activity.getClipData("0"));
    }

    @Test
    public void backKeyAsksOnceThenCloses() {
        MainActivity activity = TestSupport.startAndAgree().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf((WebView) activity.findViewById(R.id.webview)).setCanGoBack(true);
        // With history available, back goes back in the WebView instead of asking to exit.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf((WebView) activity.findViewById(R.id.webview)).getGoBackInvocations());

        shadowOf((WebView) activity.findViewById(R.id.webview)).setCanGoBack(false);
        // Without history, the first press only shows a toast and the second press closes the
        // activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
