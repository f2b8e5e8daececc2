/*
 * Robolectric tests that drive MainActivity's update window against a local HTTP server on port
 * 9535, serving an H5 package zip and its JSON description from a temporary folder. Each test
 * places a package, starts a server, and starts the activity through TestSupport.startAndAgree. It
 * then opens the window from a background thread, as the page does, and checks the toasts, the
 * window's views and the installed files. The server field is shared with tearDown, so whichever
 * server a test started is stopped before the next test binds the same port.
 */
package com.belromex.chuanbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.belromex.chuanbo.activity.MainActivity;
import com.belromex.chuanbo.view.NumberProgressBar;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.util.Md5Utils;
import stubserver.UpdateServer;

/** App and H5 updates through UpdateWindow and AppDownloadManager, against updates.example:9535. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Chunk size in bytes. It is passed to UpdateServer and also used to cut the chunks that the
     * resume test places on disk, so both must agree. Chunk i covers bytes i*CHUNK up to
     * (i+1)*CHUNK; for example, chunk 1 is bytes 100 to 199.
     */
    private static final int CHUNK = 100;

    /**
     * Set inside each test rather than in setUp, because one test serves its own handler through
     * TestSupport.serve. It stays null if a test fails before starting a server, which is why
     * tearDown checks it.
     */
    private HttpServer server;
    /**
     * A new folder for each test; placePackage overwrites page.zip and page.zip.json in it, so a
     * test can publish a newer version mid-test.
     */
    private Path serverDir;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.clearFileProviderCache();
        serverDir = Files.createTempDirectory("updates");
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges, freeing port 9535
            // for the next test.
            server.stop(0);
        }
    }

    /** An H5 package as the build makes it: one top folder with the page and its version. */
    private static byte[] h5Zip(int versionCode, String body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // All entries sit under the top folder dist/, yet the upgrade test reads index.html and
        // h5_version.json directly from page_html/html, so installing is expected to drop that
        // folder.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("dist/index.html"));
            zip.write(("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("dist/h5_version.json"));
            // The upgrade test compares the installed h5_version.json byte for byte with this
            // exact text, spacing included.
            zip.write(("{\"versionCode\": " + versionCode + "}").getBytes(StandardCharsets.UTF_8));
        }
        // Read only after the try block has closed the ZipOutputStream, since closing writes the
        // zip's central directory; reading earlier would give an incomplete archive.
        return bytes.toByteArray();
    }

    private byte[] placePackage(int versionCode, boolean ready) throws Exception {
        // The body contains "new page", which the upgrade test looks for in the installed
        // index.html.
        byte[] zip = h5Zip(versionCode, "new page " + "x".repeat(300));
        Files.write(serverDir.resolve("page.zip"), zip);
        // The Java escape \\n puts a JSON \n in the description, which parses to a real line
        // break; the upgrade test expects that break in update_info_tv. With ready false,
        // preparingOnlyToasts expects only a toast.
        Files.write(serverDir.resolve("page.zip.json"), ("{\"versionCode\": " + versionCode
                + ", \"versionName\": \"1.0." + versionCode + "\", \"description\": \"修复问题\\n提升速度\", \"ready\": " + ready + "}")
                .getBytes(StandardCharsets.UTF_8));
        // Returned so the caller can compute the package md5 and cut chunks from the same bytes
        // the server sends.
        return zip;
    }

    private MainActivity activity() {
        return controller.get();
    }

    private <T extends View> T view(int id) {
        return activity().findViewById(id);
    }

    /** The page calls openUpdateWindow on its own thread. */
    private void openUpdateWindow() throws InterruptedException {
        // join returns as soon as openUpdateWindow returns on that thread; the idle call that
        // follows is what the window and toast assertions depend on.
        Thread page = new Thread(() -> activity().openUpdateWindow());
        page.start();
        page.join();
        TestSupport.idle(10);
    }

    /**
     * The state of a window that offers a version: version info shown, loading row hidden, button
     * labelled for upgrade rather than resume.
     */
    private void assertWindowOffersVersion() {
        assertEquals(View.VISIBLE, view(R.id.version_info_ll).getVisibility());
        assertEquals(View.GONE, view(R.id.loading_ll).getVisibility());
        assertEquals("升级", ((Button) view(R.id.update_btn)).getText().toString());
    }

    @Test
    public void nothingNewerThenNewH5OpensTheWindowAndUpgradeReplacesThePage() throws Exception {
        // Version 1 yields the up-to-date toast and no window, so the test expects the installed
        // page to be at version 1 or higher.
        placePackage(1, true);
        server = UpdateServer.start(9535, serverDir, CHUNK);
        controller = TestSupport.startAndAgree();
        openUpdateWindow();
        assertEquals("当前是最新版本!", ShadowToast.getTextOfLatestToast());
        assertNull(activity().findViewById(R.id.update_btn));

        // The server is not restarted; the test relies on it reading the newer package from
        // serverDir on the next request.
        placePackage(2, true);
        openUpdateWindow();
        assertWindowOffersVersion();
        TestSupport.tapWord(activity(), "关闭");
        assertNull(activity().findViewById(R.id.update_btn));

        // the background check, 6 s after the first page load
        MainActivity first = activity();
        TestSupport.idle(6000);
        // Polled, because the background check fills in the window off the calling thread.
        TestSupport.await(() -> first.findViewById(R.id.update_btn) != null
                && first.findViewById(R.id.version_info_ll).getVisibility() == View.VISIBLE);
        assertWindowOffersVersion();
        assertEquals("H5", ((TextView) view(R.id.version_title_flag_tv)).getText().toString());
        assertEquals("1.0.2", ((TextView) view(R.id.version_info_value_tv)).getText().toString());
        assertEquals("修复问题\n提升速度", ((TextView) view(R.id.update_info_tv)).getText().toString());

        ((Button) view(R.id.update_btn)).performClick();
        // The upgrade ends in a recreated activity; controller.get() then returns the new
        // instance, which the remaining assertions read.
        TestSupport.await(() -> activity() != first);
        TestSupport.idle(10);
        assertEquals("更新完成", ShadowToast.getTextOfLatestToast());
        File page = new File(activity().getFilesDir(), "page_html/html");
        assertTrue(new String(Files.readAllBytes(new File(page, "index.html").toPath()), StandardCharsets.UTF_8).contains("new page"));
        assertEquals("{\"versionCode\": 2}", new String(Files.readAllBytes(new File(page, "h5_version.json").toPath()), StandardCharsets.UTF_8));
        // the recreated activity read the reload flag: cache cleared, page loaded afresh
        assertTrue(shadowOf((WebView) view(R.id.webview)).wasClearCacheCalled());
        assertEquals("content://com.belromex.chuanbo.provider/page_html/html/index.html", TestSupport.lastUrl(activity()));
        // File.list() gives null when the folder is missing, and Arrays.asList would then throw.
        // The assertion therefore requires update_downloads to still exist, with every chunk
        // removed.
        assertEquals(Arrays.asList(), Arrays.asList(new File(activity().getFilesDir(), "update_downloads").list()));
    }

    @Test
    public void chunksOnDiskAreCountedAndTheDownloadGoesOnFromThem() throws Exception {
        byte[] zip = placePackage(3, true);
        server = UpdateServer.start(9535, serverDir, CHUNK);
        controller = TestSupport.startAndAgree();
        String md5 = Md5Utils.md5Bytes(zip);
        File chunks = new File(activity().getFilesDir(), "update_downloads/" + md5);
        chunks.mkdirs();
        for (int i = 0; i < 2; i++) {
            // copyOfRange pads with zeros past the end of the array, so these chunks match the
            // server's only if the zip is at least 2*CHUNK bytes long.
            byte[] chunk = Arrays.copyOfRange(zip, i * CHUNK, (i + 1) * CHUNK);
            Files.write(new File(chunks, i + ".chunk").toPath(), chunk);
            Files.write(new File(chunks, i + ".check").toPath(), Md5Utils.md5Bytes(chunk).getBytes(StandardCharsets.UTF_8));
        }
        // a third pair whose chunk no longer matches its md5 is not counted
        Files.write(new File(chunks, "2.chunk").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(chunks, "2.check").toPath(), Md5Utils.md5Bytes(new byte[] {9}).getBytes(StandardCharsets.UTF_8));
        // Rounds up. For example, a 450-byte zip gives (450+99)/100 = 5 chunks, the last of them
        // holding 50 bytes.
        int chunkCount = (zip.length + CHUNK - 1) / CHUNK;

        openUpdateWindow();
        assertEquals("继续升级", ((Button) view(R.id.update_btn)).getText().toString());
        // Two valid chunks out of chunkCount, as an integer percentage: with 5 chunks this is
        // 200/5 = 40.
        assertEquals(200 / chunkCount, ((NumberProgressBar) view(R.id.number_progress_bar)).getProgress());
        assertEquals(View.GONE, view(R.id.loading_ll).getVisibility());

        MainActivity first = activity();
        ((Button) view(R.id.update_btn)).performClick();
        TestSupport.await(() -> activity() != first);
        assertEquals("更新完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badChunkAndBadFileShowTheirMessageWithRetry() throws Exception {
        byte[] zip = h5Zip(5, "bad");
        // the version names an md5 that the package does not have
        String fileMd5 = "ffffffffffffffffffffffffffffffff";
        // An array so the server lambda, which can only capture effectively final locals, sees
        // each new value the test sets between clicks.
        boolean[] badChunk = {true};
        server = TestSupport.serve(9535, "/appUpdate/", (exchange, call) -> {
            if ("versionDesc".equals(call)) {
                // The description answers with the keys as they stand; size is the real zip
                // length, while the md5 field is the one that cannot match.
                TestSupport.send(exchange, ("{\"code\":200,\"message\":\"ok\",\"result\":{\"vcs\":0,\"fi\":\"p.zip\",\"ff\":\"zip\",\"fm\":\""
                        + fileMd5 + "\",\"size\":" + zip.length + ",\"dn\":1,\"nvc\":5,\"nvn\":\"1.0.5\",\"d\":\"d\"}}")
                        .getBytes(StandardCharsets.UTF_8), null, null);
            } else {
                // Every call other than versionDesc gets the whole zip. The chunk-md5 header holds
                // the zip's real md5 only while badChunk[0] is false.
                TestSupport.send(exchange, zip, "chunk-md5", badChunk[0] ? "00000000000000000000000000000000" : Md5Utils.md5Bytes(zip));
            }
        });
        controller = TestSupport.startAndAgree();
        openUpdateWindow();
        ((Button) view(R.id.update_btn)).performClick();
        TestSupport.await(() -> view(R.id.msg_tv).getVisibility() == View.VISIBLE);
        assertEquals("下载更新资源包片段校验失败，请再次尝试升级，如果问题仍然存在，请联系我们",
                ((TextView) view(R.id.msg_tv)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.update_btn).getVisibility());

        // the retry gets a sound chunk, but the merged file is not the one the version named
        badChunk[0] = false;
        // the click hides the message until the new one comes
        ((Button) view(R.id.update_btn)).performClick();
        // The chunk now passes its check, but the merged file is compared with fileMd5, so the
        // merge message is expected instead.
        TestSupport.await(() -> view(R.id.msg_tv).getVisibility() == View.VISIBLE);
        assertEquals("合并更新资源包校验失败，请再次尝试升级，如果问题仍然存在，请联系我们",
                ((TextView) view(R.id.msg_tv)).getText().toString());

        // the window is closed after a chunk failed but before its message was shown
        badChunk[0] = true;
        ((Button) view(R.id.update_btn)).performClick();
        // The wait is bounded at 20 s; if no window step is ever seen queued, the close below is
        // still tried.
        long deadline = System.currentTimeMillis() + 20000;
        while (!windowStepWaits() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        view(R.id.uw_close_btn).performClick();
        TestSupport.idle(10);
        assertNull(activity().findViewById(R.id.update_btn));
    }

    /** Whether a step that the update window posted from its download thread waits on the main thread. */
    private static boolean windowStepWaits() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        synchronized (queue) {
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith("app.update.UpdateWindow")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void preparingOnlyToasts() throws Exception {
        // ready false: the server offers version 4, but the window should only toast that it is
        // being prepared.
        placePackage(4, false);
        server = UpdateServer.start(9535, serverDir, CHUNK);
        controller = TestSupport.startAndAgree();
        openUpdateWindow();
        assertEquals("新版本准备中!", ShadowToast.getTextOfLatestToast());
        assertNull(activity().findViewById(R.id.update_btn));

        // a page without its version file
        new File(activity().getFilesDir(), "page_html/html/h5_version.json").delete();
        openUpdateWindow();
        assertEquals("未能获取h5版本信息!", ShadowToast.getTextOfLatestToast());
        assertNull(activity().findViewById(R.id.update_btn));
    }
}
