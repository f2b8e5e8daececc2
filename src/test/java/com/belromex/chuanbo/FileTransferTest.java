/*
 * Robolectric tests that drive MainActivity's file-transfer entry points, each of which hands an
 * intent to the system. Each test starts FileDisposeService by hand with the intent the activity
 * recorded and waits until the service reports no active tasks. It then checks the
 * UPDATE_WEBVIEW_ACTION local broadcasts collected in order, the last javascript URL the page
 * received, and files on disk. The server is either FileServer with 1000-byte shards or a
 * TestSupport.serve server whose lambda answers each call by name; tearDown stops whichever one
 * holds port 8221.
 */
package com.belromex.chuanbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belromex.chuanbo.activity.MainActivity;
import com.belromex.chuanbo.service.FileDisposeService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.FileServer;

/** The page's file calls through FileDisposeService and FileServiceManager, against fileserver.example:8221. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    /**
     * Shard size passed to FileServer. A 2500-byte file splits into 1000, 1000 and 500 bytes; a
     * 2300-byte file splits into 1000, 1000 and 300.
     */
    private static final int SHARD = 1000;

    private HttpServer server;
    private Path serverDir;
    private MainActivity activity;
    /**
     * Filled by the receiver registered in setUp, in delivery order, and kept for the whole test
     * unless cleared.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Set by runService from the service's last foreground notification.
     */
    private Notification foreground;

    @Before
    public void setUp() throws Exception {
        TestSupport.clearFileProviderCache();
        // A fresh temp folder per test where FileServer keeps and assembles files.
        serverDir = Files.createTempDirectory("fileserver");
        activity = TestSupport.startAndAgree().get();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("UPDATE_WEBVIEW_ACTION"));
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Stops with no delay so that port 8221 is free for the next test.
            server.stop(0);
        }
    }

    private static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the bytes repeatable from run to run for a given length.
        new Random(size).nextBytes(data);
        return data;
    }

    /** Starts the service with the intent the app handed to the system, as the system does. */
    private void runService() throws InterruptedException {
        // Takes the oldest start-service intent not yet consumed, so each call pairs with the
        // app's next startService.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // Runs create and then onStartCommand with flags 0 and start id 1. The transfer then
        // proceeds off the test thread, so the test must wait for it.
        FileDisposeService service = Robolectric.buildService(FileDisposeService.class, started).create().startCommand(0, 1).get();
        // taken before the worker's server round trips end, when the last task leaves the foreground
        foreground = shadowOf(service).getLastForegroundNotification();
        waitForTasks();
    }

    private void waitForTasks() throws InterruptedException {
        // Polls until the service's static task counter is back at zero; only then are the
        // broadcasts complete.
        TestSupport.await(() -> FileDisposeService.getActiveTaskCount() == 0);
    }

    private List<Integer> types() {
        List<Integer> types = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // -1 marks a broadcast that has no type extra.
            types.add(intent.getIntExtra("type", -1));
        }
        return types;
    }

    private List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // null marks a broadcast that has no message extra.
            messages.add(intent.getStringExtra("msg"));
        }
        return messages;
    }

    private Intent last() {
        // Throws if nothing was broadcast, so callers rely on at least one broadcast.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Uri pick(byte[] content) throws IOException {
        // The picked file is named photo.bin in the cache folder, and that name is what the server
        // stores and the first broadcast carries.
        File file = new File(activity.getCacheDir(), "photo.bin");
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    private void upload(Uri uri) throws InterruptedException {
        // The page's upload call must open the system document picker for a result. The test then
        // plays the picker's reply with the chosen uri, which leads the activity to start the
        // service.
        activity.openFileUpload("tok");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        runService();
    }

    @Test
    public void uploadSendsShardsAndTheServerAssemblesTheFile() throws Exception {
        server = FileServer.start(8221, serverDir, SHARD);
        byte[] content = randomBytes(2500);
        upload(pick(content));

        // For the three shards of 2500 bytes, the page sees type 1 first, then four type 2
        // updates, then a closing type 4.
        assertEquals(Arrays.asList(1, 2, 2, 2, 2, 4), types());
        // The running upload's foreground notification uses the upload channel, while the download
        // channel is also registered under its own name.
        assertEquals("FileUploadServiceChannel", foreground.getChannelId());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals("下载服务", notifications.getNotificationChannel("FileDownloadServiceChannel").getName().toString());
        // The id from the first broadcast is the same id the page's final updateUploadStatus call
        // carries, with status 0.
        String id = broadcasts.get(0).getStringExtra("id");
        assertEquals("photo.bin", broadcasts.get(0).getStringExtra("name"));
        assertEquals(2500L, broadcasts.get(0).getLongExtra("size", 0));
        assertEquals(0, last().getIntExtra("status", -1));
        assertEquals("javascript:updateUploadStatus(\"" + id + "\",0)", TestSupport.lastUrl(activity));
        assertArrayEquals(content, Files.readAllBytes(serverDir.resolve("photo.bin")));
        // the app's copy of the uploaded file is gone
        assertEquals(Arrays.asList(), Arrays.asList(new File(activity.getFilesDir(), "upload_file_caches").list()));
    }

    @Test
    public void downloadMergesShardsIntoThePublicDownloadFolder() throws Exception {
        server = FileServer.start(8221, serverDir, SHARD);
        byte[] content = randomBytes(2300);
        Files.write(serverDir.resolve("report.bin"), content);
        activity.downlaodFile("tok", "report.bin");
        runService();

        // 2300 bytes are three shards, so three type 6 updates sit between type 5 and the final
        // type 7. Index 3 is the last update, and its progress equals the full size.
        assertEquals(Arrays.asList(5, 6, 6, 6, 7), types());
        assertEquals(2300L, broadcasts.get(3).getLongExtra("progress_value", 0));
        String path = last().getStringExtra("file_path");
        assertEquals(0, last().getIntExtra("status", -1));
        File target = new File(path);
        // Finished downloads land in an exampleapp folder under the public Downloads directory,
        // with a prefix before _report.bin.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "exampleapp"), target.getParentFile());
        assertTrue(target.getName().endsWith("_report.bin"));
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        String id = broadcasts.get(0).getStringExtra("id");
        // After status 0, the page receives the path as a JSON-quoted string.
        assertEquals("javascript:updateDownloadStatus(\"" + id + "\",0," + JSONObject.quote(path) + ")", TestSupport.lastUrl(activity));
    }

    @Test
    public void resumedDownloadSkipsFinishedShards() throws Exception {
        server = FileServer.start(8221, serverDir, SHARD);
        byte[] content = randomBytes(2300);
        Files.write(serverDir.resolve("report.bin"), content);
        // a download paused after two shards: its rule, info, token, finished set and chunks
        String id = "paused1";
        // commit writes synchronously, so the state is in place before the resume call reads it.
        // Every key ends in the task id. The finished set lists shard indexes 0 and 1 as strings,
        // and the stored md5 is that of the whole content so the merged file passes its check.
        activity.getSharedPreferences("file_download", Context.MODE_PRIVATE).edit()
                .putString("shard_rule_" + id, "{\"id\":\"rule-1000\",\"shardRule\":1000}")
                .putString("download_file_info_" + id, "{\"id\":\"report.bin\",\"name\":\"report.bin\",\"size\":2300,"
                        + "\"time\":\"t\",\"fileMd5\":\"" + app.util.Md5Utils.md5Bytes(content) + "\"}")
                .putString("file_token_" + id, "report.bin")
                .putStringSet("download_completion_set_" + id, new java.util.HashSet<>(Arrays.asList("0", "1")))
                .commit();
        // Chunks live at files/download_file_caches/<id>/<index>.chunk. These two hold bytes 0 to
        // 999 and 1000 to 1999, so only shard 2, bytes 2000 to 2299, remains to fetch.
        File chunks = new File(activity.getFilesDir(), "download_file_caches/" + id);
        chunks.mkdirs();
        Files.write(new File(chunks, "0.chunk").toPath(), Arrays.copyOfRange(content, 0, 1000));
        Files.write(new File(chunks, "1.chunk").toPath(), Arrays.copyOfRange(content, 1000, 2000));

        activity.recoverDownlaodFile("tok", id);
        runService();

        // resumed (status 2), one progress for the one missing shard, then done
        assertEquals(Arrays.asList(7, 6, 7), types());
        assertEquals(2, broadcasts.get(0).getIntExtra("status", -1));
        // That one shard takes progress from 2000 to 2300.
        assertEquals(2300L, broadcasts.get(1).getLongExtra("progress_value", 0));
        assertEquals(0, last().getIntExtra("status", -1));
        assertArrayEquals(content, Files.readAllBytes(new File(last().getStringExtra("file_path")).toPath()));
    }

    @Test
    public void emptyFileIsRefused() throws Exception {
        server = FileServer.start(8221, serverDir, SHARD);
        // Zero bytes produce a single type 3 broadcast, and nothing else reaches the page.
        upload(pick(new byte[0]));
        assertEquals(Arrays.asList(3), types());
        assertEquals("上传失败，文件内容为空", last().getStringExtra("msg"));
    }

    private void faultyServer(TestSupport.Answer answer) throws IOException {
        // Every call under this path goes to the answer with its exchange and call name. The port
        // must be free, so any earlier server must have been stopped first.
        server = TestSupport.serve(8221, "/shyService/fileUpload/", answer);
    }

    private static void send(HttpExchange exchange, String body, String fileMd5) throws IOException {
        // The md5 travels in a file-md5 header, which is left out when no md5 is given.
        TestSupport.send(exchange, body.getBytes(StandardCharsets.UTF_8), fileMd5 == null ? null : "file-md5", fileMd5);
    }

    /**
     * Answers only shardRule and selectFileInfoById; the second describes a 5-byte f.txt whose md5
     * is that of "hello". Every other call is left for the caller's lambda to answer.
     */
    private static void honestInfo(HttpExchange exchange, String call) throws IOException {
        if ("shardRule".equals(call)) {
            send(exchange, "{\"code\":200,\"message\":\"ok\",\"result\":{\"id\":\"rule-1000\",\"shardRule\":1000}}", null);
        } else if ("selectFileInfoById".equals(call)) {
            send(exchange, "{\"code\":200,\"message\":\"ok\",\"result\":{\"id\":\"f\",\"name\":\"f.txt\",\"size\":5,"
                    + "\"time\":\"t\",\"fileMd5\":\"" + app.util.Md5Utils.md5Bytes("hello".getBytes(StandardCharsets.UTF_8)) + "\"}}", null);
        }
    }

    @Test
    public void serverFaultsReachThePage() throws Exception {
        // a shard whose md5 does not match its header
        faultyServer((exchange, call) -> {
            honestInfo(exchange, call);
            if ("downLoadFile".equals(call)) {
                // The header md5 cannot match the body "hello", so the shard check fails.
                send(exchange, "hello", "0123456789abcdef0123456789abcdef");
            }
        });
        activity.downlaodFile("tok", "f");
        runService();
        assertEquals(1, last().getIntExtra("status", -1));
        assertEquals("下载失败，请稍后再试", last().getStringExtra("msg"));
        // Each scenario stops its server before the next scenario binds the same port.
        server.stop(0);

        // the shard is right, the merged file's md5 is not the one the info gave
        faultyServer((exchange, call) -> {
            if ("selectFileInfoById".equals(call)) {
                send(exchange, "{\"code\":200,\"message\":\"ok\",\"result\":{\"id\":\"f\",\"name\":\"f.txt\",\"size\":5,"
                        + "\"time\":\"t\",\"fileMd5\":\"0123456789abcdef0123456789abcdef\"}}", null);
            } else if ("downLoadFile".equals(call)) {
                send(exchange, "hello", app.util.Md5Utils.md5Bytes("hello".getBytes(StandardCharsets.UTF_8)));
            } else {
                honestInfo(exchange, call);
            }
        });
        // Cleared so that last() and messages() see only this run.
        broadcasts.clear();
        activity.downlaodFile("tok", "f");
        runService();
        // Checked with contains, so the message may sit anywhere among this run's broadcasts.
        assertTrue(messages().contains("下载失败，文件校验错误！"));
        server.stop(0);

        // a reply without code 200, then a reply that is not JSON
        faultyServer((exchange, call) -> send(exchange, "{\"code\":500,\"message\":\"busy\",\"result\":null}", null));
        broadcasts.clear();
        activity.downlaodFile("tok", "f");
        runService();
        assertEquals("服务器响应格式错误，请稍后重试！", last().getStringExtra("msg"));
        server.stop(0);
        faultyServer((exchange, call) -> send(exchange, "<html><body>502 Bad Gateway</body></html>", null));
        broadcasts.clear();
        activity.downlaodFile("tok", "f");
        runService();
        assertEquals("服务器响应格式错误，请稍后重试！", last().getStringExtra("msg"));
        // A failed download calls the page with the id and status 1, and with no path.
        assertEquals("javascript:updateDownloadStatus(\"" + last().getStringExtra("id") + "\",1)", TestSupport.lastUrl(activity));
        server.stop(0);

        // a reply that comes after the read timeout, here shortened from 180 s to 1 s
        faultyServer((exchange, call) -> {
            try {
                // Three seconds outlasts the shortened one-second read timeout. An interrupt
                // during the sleep ends the answer without any reply.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
            honestInfo(exchange, call);
        });
        // The service must use this same manager, because the test swaps the private client field
        // on the object that getInstance returns.
        Object manager = app.download.FileServiceManager.getInstance(activity, "http://fileserver.example:8221");
        java.lang.reflect.Field client = app.download.FileServiceManager.class.getDeclaredField("client");
        client.setAccessible(true);
        okhttp3.OkHttpClient usual = (okhttp3.OkHttpClient) client.get(manager);
        // newBuilder keeps the usual client's settings and changes only the read timeout.
        client.set(manager, usual.newBuilder().readTimeout(1, java.util.concurrent.TimeUnit.SECONDS).build());
        try {
            broadcasts.clear();
            activity.downlaodFile("tok", "f");
            runService();
        } finally {
            // Restored in finally, so a failure here cannot leave the short timeout in place
            // afterwards.
            client.set(manager, usual);
        }
        assertEquals(1, last().getIntExtra("status", -1));
        assertEquals("网络连接超时，请检查您的网络状态！", last().getStringExtra("msg"));
    }

    @Test
    public void fileIdThatLeavesItsFolderIsRefused() throws Exception {
        faultyServer((exchange, call) -> {
            honestInfo(exchange, call);
            if ("generateIdByFileMd5".equals(call)) {
                // A fileId with ../ parts would point outside the upload cache folder. The upload
                // must then end as a format error with type 4 and status 1.
                send(exchange, "{\"code\":200,\"message\":\"ok\",\"result\":{\"fileId\":\"../../shared_prefs/x\",\"createTime\":\"t\"}}", null);
            }
        });
        upload(pick("hello".getBytes(StandardCharsets.UTF_8)));
        assertEquals(4, last().getIntExtra("type", -1));
        assertEquals(1, last().getIntExtra("status", -1));
        assertEquals("服务器响应格式错误，请稍后重试！", last().getStringExtra("msg"));
        // files/../shared_prefs/x resolves to the app's shared_prefs folder, and nothing may have
        // been written there.
        assertFalse(new File(activity.getFilesDir(), "../shared_prefs/x").exists());
    }

    @Test
    public void pauseInterruptsTheTransfer() throws Exception {
        faultyServer((exchange, call) -> {
            honestInfo(exchange, call);
            if ("downLoadFile".equals(call)) {
                try {
                    // Holding the shard for 1.5 seconds keeps the task running while the pause
                    // arrives.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    return;
                }
                send(exchange, "hello", app.util.Md5Utils.md5Bytes("hello".getBytes(StandardCharsets.UTF_8)));
            }
        });
        // pausing another task leaves the running one alone
        activity.downlaodFile("tok", "f");
        org.robolectric.android.controller.ServiceController<FileDisposeService> service =
                Robolectric.buildService(FileDisposeService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The first broadcast shows the task has started and carries the id the page would pause.
        TestSupport.await(() -> !broadcasts.isEmpty());
        activity.pauseDownlaodFile("x");
        // The pause intent is delivered as start id 2. An unknown id such as "x" leaves the
        // download to finish with status 0.
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        waitForTasks();
        assertEquals(0, last().getIntExtra("status", -1));

        // pausing the running task by its id
        broadcasts.clear();
        activity.downlaodFile("tok", "f");
        service = Robolectric.buildService(FileDisposeService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        TestSupport.await(() -> !broadcasts.isEmpty());
        // queryFileTaskNum answers with the count as text.
        assertEquals("1", activity.queryFileTaskNum());
        activity.pauseDownlaodFile(broadcasts.get(0).getStringExtra("id"));
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        waitForTasks();
        assertEquals(7, last().getIntExtra("type", -1));
        // A paused task ends with type 7 and status 3, after which the count drops to "0" and the
        // service stops itself.
        assertEquals(3, last().getIntExtra("status", -1));
        assertEquals("0", activity.queryFileTaskNum());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // a pause with nothing running leaves no service in the foreground
        activity.pauseDownlaodFile(broadcasts.get(0).getStringExtra("id"));
        // A pause with no running task starts a fresh service that leaves the foreground and stops
        // at once.
        FileDisposeService idle = Robolectric.buildService(FileDisposeService.class, shadowOf(activity.getApplication()).getNextStartedService())
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(idle).isForegroundStopped());
        assertTrue(shadowOf(idle).isStoppedBySelf());
    }
}
