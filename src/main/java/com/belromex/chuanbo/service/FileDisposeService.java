/*
 * A started Android service that downloads or uploads one file in fixed-size shards on a
 * background thread, driven by start and stop actions in the intents it receives. onStartCommand
 * puts the service in the foreground, interrupts any previous worker, and starts runDownload or
 * runUpload. These get the shard size from the server, store the task's metadata in
 * SharedPreferences keyed by task id, and hand off to downloadChunks or uploadChunks. Each
 * finished shard index is persisted, so a later start with the same id skips it. Every status
 * change is broadcast as an "UPDATE_WEBVIEW_ACTION" intent whose "type" extra says what happened,
 * and a static task counter decides when the service stops itself.
 */
package com.belromex.chuanbo.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.download.FileServiceManager;
import app.download.NotificationHelper;
import app.util.FileUtils;
import app.util.Md5Utils;

import app.model.FileInfo;

import com.belromex.chuanbo.entity.DownloadFileInfo;
import com.belromex.chuanbo.entity.ShardRule;
import com.belromex.chuanbo.entity.UploadFileRecord;

import broadcast.BroadcastHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Shared state between the main thread, which runs onStartCommand, and the worker threads is held
 * in the three fields below; only the most recent worker is referenced.
 */
public class FileDisposeService extends Service {
    // 当前正在执行的任务数
    private static AtomicInteger activeTaskCount = new AtomicInteger(0);
    // 当前执行任务的线程对象
    private Thread workerThread = null;
    // 当前执行任务的id，新下载在生成id之前为null
    private volatile String workerTaskId = null;


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service only through start intents and the
        // broadcasts it sends back.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Interruption only takes effect where the worker checks it or blocks in an interruptible
        // call; the worker still runs its finally block, which decrements the task count.
        if(workerThread != null && !workerThread.isInterrupted()) {
            workerThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky service can be restarted by the system with a null intent, and there is no
        // action to handle in that case.
        if(intent == null) return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();

        // This first switch only prepares the foreground notification. Stop actions also call
        // startForeground, so a service just launched by a stop request still becomes a foreground
        // service before it stops itself. Downloads and uploads share notification id 1.
        switch (action) {
            case "downlaod_start_action":
            case "downlaod_stop_action":
                // Notification channels exist only from Android 8.0; earlier versions build the
                // notification without registering one.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationHelper.createNotificationChannel(getApplicationContext(), "FileDownloadServiceChannel", "下载服务");
                }

                startForeground(1, NotificationHelper.buildNotification(getApplicationContext(), "FileDownloadServiceChannel", "文件下载服务", "等待下载..."));
                break;
            case "upload_start_action":
            case "upload_stop_action":
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationHelper.createNotificationChannel(getApplicationContext(), "FileUploadServiceChannel", "上传服务");
                }

                startForeground(1, NotificationHelper.buildNotification(getApplicationContext(), "FileUploadServiceChannel", "文件上传服务", "等待上传..."));
                break;
        }

        // 获取请求附带的参数
        String token = intent.getStringExtra("token");
        // A null file_id means a brand-new download, or an upload that needs a Uri. A non-null
        // file_id names a cached task to resume, or for stops, the task to interrupt.
        String fileId = intent.getStringExtra("file_id");


        switch (action) {
            case "downlaod_start_action":{
                // 任务开始，活动任务数加1
                activeTaskCount.incrementAndGet();

                // The replaced worker still decrements the counter when it ends, so counts stay
                // balanced. Example: one task running gives a count of 1; a new start raises it to
                // 2; the interrupted worker ends at 1 without stopping the service; the new one
                // ends at 0 and stops it.
                if(workerThread != null && !workerThread.isInterrupted()) {
                    workerThread.interrupt();
                }

                // Only a new download uses this token; a resumed one reads the stored
                // file_token_<id> instead.
                String fileToken = intent.getStringExtra("file_token");
                // Set on the main thread before the worker starts, so a stop that arrives at once
                // can already match a resumed task's id. For new downloads it stays null until
                // runDownload generates an id.
                workerTaskId = fileId;
                workerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runDownload(token, fileToken, fileId);
                    }
                });
                workerThread.start();
                break;}
            case "downlaod_stop_action":
            // Stop actions only interrupt the running task, when the page names it or names none,
            // and leave the count alone. The worker's own finally block decrements it and stops
            // the service if that was the last task; with no task running, the stop does that.
            case "upload_stop_action": {
                if(workerThread != null && !workerThread.isInterrupted() && (fileId == null || fileId.equals(workerTaskId))) {
                    workerThread.interrupt();
                }
                if(activeTaskCount.get() == 0) {
                    stopForeground(true);
                    stopSelf();
                }
                return START_STICKY_COMPATIBILITY;
            }
            // With a Uri in the intent data this is a new upload of that content. Without one,
            // runUpload resumes the cached upload named by file_id.
            case "upload_start_action":{
                activeTaskCount.incrementAndGet();

                if(workerThread != null && !workerThread.isInterrupted()) {
                    workerThread.interrupt();
                }
                Uri data = intent.getData();
                // For a new upload this is usually null until the server assigns an id in
                // runUpload.
                workerTaskId = fileId;
                workerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runUpload(data, token, fileId);
                    }
                });
                workerThread.start();
            }
        }



        // START_STICKY_COMPATIBILITY asks the system to recreate the service if it is killed,
        // without guaranteeing that onStartCommand runs again.
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * 开始下载
     */
    private void runDownload(String token, String fileToken, String id) {
        // Task metadata comes either from the server (new task) or from preferences (resume), and
        // then the shards are downloaded. Every return and every exception passes through the
        // finally block, so each started worker decrements the counter exactly once.
        try {
            // 获取SharedPreferences
            SharedPreferences sharedPreferences = this.getSharedPreferences("file_download", MODE_PRIVATE);

            ShardRule shardRule;
            DownloadFileInfo fileInfo;

            // 如果没有带文件id，表明是全新下载
            if( id == null) {
                // 生成随机id
                id = UUID.randomUUID().toString().replaceAll("-", "");
                // Publishing the generated id lets a stop naming it interrupt this task; before
                // this line only a stop without an id matches.
                workerTaskId = id;

                // 1. 与服务器交互获取文件信息，存储到本地缓存，记录文件id，并且单独存储[id->tmp_fileinfo] [id->shardrule]
                shardRule = createApiClient().queryShardRule(token);

                // Both server answers must arrive before anything is stored, so a failed new
                // download leaves no entries in preferences. The early returns below still run the
                // finally block.
                if(shardRule != null) {
                    fileInfo = createApiClient().queryFileInfo(token, fileToken);

                    if(fileInfo != null) {
                        // commit writes synchronously, so the metadata is on disk before the type
                        // 5 broadcast gives the page an id it can pass back as file_id to resume.
                        sharedPreferences.edit()
                                .putString("shard_rule_" + id, new Gson().toJson(shardRule))
                                .putString("download_file_info_" + id, new Gson().toJson(fileInfo))
                                .putString("file_token_" + id, fileToken)
                                .commit();

                        // 发送添加新任务信息
                        Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                        // Type 5 announces a new download; the id sent here is the key for all the
                        // task's preference entries and the value later intents pass as file_id.
                        intent.putExtra("type", 5);
                        intent.putExtra("name", fileInfo.getName());
                        intent.putExtra("id", id);
                        intent.putExtra("size", fileInfo.getSize());
                        intent.putExtra("time", fileInfo.getTime());
                        BroadcastHelper.getInstance(getApplicationContext()).send(intent);
                    } else {
                        // 通知下载错误
                        Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                        intent.putExtra("id", id);
                        // Download results use type 7, with status 0 for success, 1 for an error
                        // with a msg, 2 for a resume and 3 for an interruption.
                        intent.putExtra("type", 7);
                        intent.putExtra("status", 1);
                        intent.putExtra("msg","服务器响应格式错误，请稍后重试！");
                        BroadcastHelper.getInstance(getApplicationContext()).send(intent);
                        return;
                    }
                } else {
                    // 通知下载错误
                    Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                    intent.putExtra("id", id);
                    intent.putExtra("type", 7);
                    intent.putExtra("status", 1);
                    intent.putExtra("msg","服务器响应格式错误，请稍后重试！");
                    BroadcastHelper.getInstance(getApplicationContext()).send(intent);
                    return;
                }
            } else {
                // 2. 否则，根据id，在缓存找到文件信息，shardrule(读取文件信息并且获取文件token)
                String shardRuleJson = sharedPreferences.getString("shard_rule_" + id, null);
                shardRule = new Gson().fromJson(shardRuleJson, ShardRule.class);
                String fileInfoJson = sharedPreferences.getString("download_file_info_" + id, null);
                fileInfo = new Gson().fromJson(fileInfoJson, DownloadFileInfo.class);

                fileToken = sharedPreferences.getString("file_token_" + id, null);

                // 发送下载继续信息
                Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                intent.putExtra("id", id);
                intent.putExtra("type", 7);
                // Status 2 tells the page that a stored task has resumed, before any shard is
                // fetched.
                intent.putExtra("status", 2);
                BroadcastHelper.getInstance(getApplicationContext()).send(intent);
            }


            // 3. 更新前台服务通知
            NotificationHelper.showNotification(getApplicationContext(), 1
                    ,"FileDownloadServiceChannel","文件下载服务"
                    ,"下载文件:" + fileInfo.getName());


            // 4. 获取文件目录，创建以id命名的分片文件夹
            File filesDir = getApplicationContext().getFilesDir();
            // Shards live in app-private storage, in a folder named after the task id, so a resume
            // with the same id finds the chunk files written earlier.
            File downloadCache = new File(filesDir, "download_file_caches");
            FileUtils.ensureDir(downloadCache);

            // childOf throws IllegalArgumentException for ids that leave the cache folder, such as
            // "../x"; the catch reports that as a format error.
            File chunksCache = childOf(downloadCache, id);
            FileUtils.ensureDir(chunksCache);

            File externalFilesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File appDir = new File(externalFilesDir, "exampleapp");
            FileUtils.ensureDir(appDir);
            // The millisecond prefix keeps repeated downloads of one name from overwriting each
            // other. getName strips any directory part of the server's name, so "a/b.pdf" becomes
            // "b.pdf".
            File targetFile = childOf(appDir, System.currentTimeMillis() + "_" + new File(fileInfo.getName()).getName());

            // downloadChunks broadcasts its own specific error before returning false; this branch
            // then adds the generic one.
            boolean success = downloadChunks(id, fileInfo, shardRule, token, fileToken, chunksCache, targetFile);
            if(!success) {
                // 通知下载错误
                Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                intent.putExtra("id", id);
                intent.putExtra("type", 7);
                intent.putExtra("status", 1);
                intent.putExtra("msg","下载失败，请稍后再试");
                BroadcastHelper.getInstance(getApplicationContext()).send(intent);
            } else {
                // Metadata is removed only on success, so the id can no longer resume. After a
                // failure the entries stay, and a start with this id continues the task.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // 5. 删除缓存的任务信息
                editor.remove("shard_rule_" + id);
                editor.remove("download_file_info_" + id);
                editor.remove("file_token_" + id);

                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("FileDisposeService", "", e);
            // 判断异常类型
            // A timeout is an InterruptedIOException too, but it is reported as a timeout below.
            if (e instanceof InterruptedException || (e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException))) {
                // 中断异常
                Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                // id was reassigned on the new-download path, so failures after that point carry
                // the generated id rather than null.
                intent.putExtra("id", id);
                intent.putExtra("type", 7);
                intent.putExtra("status", 3);
                BroadcastHelper.getInstance(getApplicationContext()).send(intent);
            } else if (e instanceof JsonParseException || e instanceof IllegalArgumentException) {
                // 解析异常
                // 下载错误
                Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                intent.putExtra("id", id);
                intent.putExtra("type", 7);
                intent.putExtra("status", 1);
                intent.putExtra("msg","服务器响应格式错误，请稍后重试！");
                BroadcastHelper.getInstance(getApplicationContext()).send(intent);
            } else if (e instanceof UnknownHostException) {
                // 连接异常
                // 下载错误
                Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                intent.putExtra("id", id);
                intent.putExtra("type", 7);
                intent.putExtra("status", 1);
                intent.putExtra("msg","无法连接到服务器，请检查你的网络连接！");
                BroadcastHelper.getInstance(getApplicationContext()).send(intent);
            } else if (e instanceof SocketTimeoutException || e instanceof SocketException) {
                // 套接字异常
                // 下载错误
                Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                intent.putExtra("id", id);
                intent.putExtra("type", 7);
                intent.putExtra("status", 1);
                intent.putExtra("msg","网络连接超时，请检查您的网络状态！");
                BroadcastHelper.getInstance(getApplicationContext()).send(intent);
            } else {
                // 未定义异常
                // 下载错误
                Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                intent.putExtra("id", id);
                intent.putExtra("type", 7);
                intent.putExtra("status", 1);
                intent.putExtra("msg","下载失败，请稍后再试");
                BroadcastHelper.getInstance(getApplicationContext()).send(intent);
            }
        } finally {
            // Example: if two downloads were started back to back, the interrupted one reaches 1
            // here and leaves the service running; the second reaches 0 and removes the foreground
            // notification.
            int result = activeTaskCount.decrementAndGet();
            // 如果是结束的任务是最后一个
            if (result == 0) {
                // 停止前台服务
                stopForeground(true);
                // 停止服务自身
                stopSelf();
            }
        }
    }

    /**
     * Fetches each shard whose index is not yet recorded into chunksCache/<i>.chunk, persisting
     * the index after each success. It then merges the shards into targetFile and checks the MD5
     * against the server's. It returns false after broadcasting its own error if a shard fails or
     * the hash differs, and lets IOExceptions reach runDownload's catch.
     */
    private boolean downloadChunks(String id, DownloadFileInfo fileInfo, ShardRule shardRule, String token, String fileToken, File chunksCache, File targetFile) throws IOException {
        // 1. 下载分片，设置分片下载偏移
        SharedPreferences sharedPreferences = getSharedPreferences("file_download", MODE_PRIVATE);

        // The shard size in bytes; a zero value makes the divisions below throw
        // ArithmeticException, which runDownload reports as a generic failure.
        int size = shardRule.getShardRule();

        // 计算分片数量
        int shardCount = (int) (fileInfo.getSize() % shardRule.getShardRule() == 0 ? fileInfo.getSize() / shardRule.getShardRule()
                : fileInfo.getSize() / shardRule.getShardRule() + 1);
        // 最后一个分片的容量
        int lastShard = (int) (fileInfo.getSize() % shardRule.getShardRule());

        // 获取已经完成的部分
        Set<String> storedCompletionSet = sharedPreferences.getStringSet("download_completion_set_" + id, null);
        CopyOnWriteArraySet<String> completionSet;

        if (storedCompletionSet == null) {
            completionSet = new CopyOnWriteArraySet<>();
        } else {
            completionSet = new CopyOnWriteArraySet<>(storedCompletionSet);
        }

        // The byte count reported as progress. It includes shards finished in earlier runs and is
        // counted by nominal shard size, not by bytes on disk.
        long total = 0;

        for (int i = 0; i < shardCount; i++) {

            // lastShard 0 means the file divides evenly, so the final shard is full size too.
            int thisShardSize = (lastShard != 0 && i + 1 == shardCount ? lastShard : size);

            // A recorded shard is not fetched again but still counts toward progress, so a resumed
            // task reports the amount already done. Its chunk file is assumed to still be in
            // chunksCache.
            if(completionSet.contains(String.valueOf(i))) {
                total += thisShardSize;
            } else {
                FileServiceManager client = createApiClient();

                // The chunk file name carries the shard index, and mergeChunks is given the same
                // shard count to join them.
                boolean success = client.downloadShard(token , fileToken , fileInfo.getId() ,
                        shardRule.getId() , i , new File(chunksCache, i + ".chunk"));

                if(success) {
                    total += thisShardSize;
                    // 更新进度
                    Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                    // Type 6 is download progress, carrying the cumulative byte total.
                    intent.putExtra("type", 6);
                    intent.putExtra("id", id);
                    intent.putExtra("progress_value", total);
                    BroadcastHelper.getInstance(getApplicationContext()).send(intent);

                    completionSet.add(String.valueOf(i));
                    // The index is recorded only after its shard succeeds. apply writes to disk
                    // asynchronously, so a process death right after may forget the last index,
                    // and that shard is then fetched again.
                    sharedPreferences.edit().putStringSet("download_completion_set_" + id, completionSet).apply();
                } else {
                    // 通知下载错误
                    Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                    intent.putExtra("id", id);
                    intent.putExtra("type", 7);
                    intent.putExtra("status", 1);
                    intent.putExtra("msg","下载失败，请稍后再试");
                    BroadcastHelper.getInstance(getApplicationContext()).send(intent);
                    return false;
                }
            }
        }

        // 合并文件
        FileUtils.mergeChunks(chunksCache, targetFile, shardCount);

        // md5预校验
        String mergedMd5 = Md5Utils.md5File(targetFile);

        // The chunks and the completion set are deleted in both cases: on a mismatch the shards
        // cannot be told apart, so a resumed task downloads them all again. A null hash counts as
        // a mismatch.
        // 删除文件夹
        FileUtils.deleteRecursively(chunksCache);
        sharedPreferences.edit().remove("download_completion_set_" + id).apply();
        // A null hash never equals the server value and takes the error branch.
        if(mergedMd5 != null && mergedMd5.equals(fileInfo.getFileMd5())) {
            // 更新下载列表
            Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
            intent.putExtra("id", id);
            intent.putExtra("type", 7);
            intent.putExtra("status", 0);
            // The content Uri comes from FileProvider with the authority packageName +
            // ".provider". FileProvider throws IllegalArgumentException for files outside its
            // configured paths, and runDownload then reports a format error.
            intent.putExtra("file_type", FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", targetFile));
            intent.putExtra("file_path", targetFile.getAbsolutePath());
            BroadcastHelper.getInstance(getApplicationContext()).send(intent);
        } else {
            // 通知下载错误
            Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
            intent.putExtra("id", id);
            intent.putExtra("type", 7);
            intent.putExtra("status", 1);
            intent.putExtra("msg","下载失败，文件校验错误！");
            BroadcastHelper.getInstance(getApplicationContext()).send(intent);
            return false;
        }

        return true;
    }

    private FileServiceManager createApiClient() {
        // Every server call in this service goes through this factory, with the same base address.
        return FileServiceManager.getInstance(getApplicationContext(), "http://fileserver.example:8221");
    }

    /**
     * Resolves name under base and rejects any result outside base. Canonical paths resolve ".."
     * and symlinks, and the added separator stops a sibling such as "caches2" from passing as
     * inside "caches". An empty name resolves to base itself and is rejected too.
     */
    private static File childOf(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IllegalArgumentException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * The count includes workers that have been interrupted but have not yet reached their finally
     * block.
     */
    public static int getActiveTaskCount() {
        return activeTaskCount.get();
    }

    /**
     * 运行上传文件
     */
    private void runUpload(Uri data, String token, String fileId) {
        // With a Uri, the method hashes the content, gets an id from the server, copies the
        // content into a private cache file named by that id, and stores name, size and shard
        // rule. Without one, it reloads those values for fileId. Both paths then upload the shards
        // from the cache file and delete the cached data only on success.
        try {
            // 获取文件目录，创建upload_file_caches文件夹
            File filesDir = getApplicationContext().getFilesDir();
            File uploadCache = new File(filesDir, "upload_file_caches");
            FileUtils.ensureDir(uploadCache);
            // 获取SharedPreferences
            SharedPreferences sharedPreferences = this.getSharedPreferences("file_upload", MODE_PRIVATE);

            // 1. 获取文件信息
            FileInfo fileInfo = null;
            ShardRule shardRule;

            if(data != null) {
                fileInfo = FileUtils.queryFileInfo(getApplicationContext(), data);

                // Empty content is rejected before any server call. No id exists yet, so this type
                // 3 error carries none.
                if(fileInfo.getSize() == 0){
                    // 发送上传错误
                    Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                    intent.putExtra("type", 3);
                    intent.putExtra("msg","上传失败，文件内容为空");
                    BroadcastHelper.getInstance(getApplicationContext()).send(intent);
                    return;
                }

                // 2. 连接服务器，与服务器建立联系，获取分片规则
                shardRule = createApiClient().queryShardRule(token);

                if(shardRule == null) {
                    // 发送上传错误
                    Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                    intent.putExtra("id", fileId);
                    intent.putExtra("type", 4);
                    intent.putExtra("status", 1);
                    intent.putExtra("msg","服务器响应格式错误，请稍后重试！");
                    BroadcastHelper.getInstance(getApplicationContext()).send(intent);
                    return;
                }

                // 3. 计算文件md5
                String md5;
                // The content is read twice, once here for the MD5 and once below for the cache
                // copy, so each read opens a new stream.
                try (InputStream inputStream = FileUtils.openUriStream(getApplicationContext(), data)) {
                    md5 = Md5Utils.md5Stream(inputStream);
                }

                // 提交文件md5与大小，获取文件id
                UploadFileRecord uploadFileRecord = createApiClient().generateFileId(token, md5, fileInfo.getSize());

                // On this path the error carries whatever file_id the intent had, usually null,
                // because the server has not yet supplied an id.
                if(uploadFileRecord == null || uploadFileRecord.getFileId() == null || "".equals(uploadFileRecord.getFileId())) {
                    // 发送上传错误
                    Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                    intent.putExtra("id", fileId);
                    intent.putExtra("type", 4);
                    intent.putExtra("status", 1);
                    intent.putExtra("msg","服务器响应格式错误，请稍后重试！");
                    BroadcastHelper.getInstance(getApplicationContext()).send(intent);
                    return;
                }

                // From here on, the server's id names the cache file, the preference keys and the
                // broadcasts. It is also published to workerTaskId so that a stop naming it
                // interrupts this upload.
                fileId = uploadFileRecord.getFileId();
                workerTaskId = fileId;

                // 缓存文件内容到缓存文件夹下，文件名为file_id，并记录文件名、文件大小、分片规则
                try (InputStream inputStream = FileUtils.openUriStream(getApplicationContext(), data)) {
                    try (FileOutputStream fileOutputStream = new FileOutputStream(childOf(uploadCache, fileId))) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, len);
                        }
                        fileOutputStream.flush();
                    }
                }

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("shard_rule_" + fileId, new Gson().toJson(shardRule));
                editor.putString("name_" + fileId, fileInfo.getName());
                editor.putLong("size_" + fileId, fileInfo.getSize());
                editor.apply();
                // 发送上传开始信息
                Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                // Type 1 announces a new upload with its name, server id, size and server creation
                // time.
                intent.putExtra("type", 1);
                intent.putExtra("name", fileInfo.getName());
                intent.putExtra("id", uploadFileRecord.getFileId());
                intent.putExtra("size", fileInfo.getSize());
                intent.putExtra("create_time", uploadFileRecord.getCreateTime());
                BroadcastHelper.getInstance(getApplicationContext()).send(intent);
            } else {
                // 是否存在未上传的文件缓存
                if(childOf(uploadCache, fileId).exists()) {
                    String fileInfoName = sharedPreferences.getString("name_" + fileId, null);
                    // -1 is the default that marks a missing size, since a stored size is never
                    // negative.
                    long fileInfoSize = sharedPreferences.getLong("size_" + fileId, -1);

                    if(fileInfoName != null && fileInfoSize != -1) {
                        fileInfo = new FileInfo(fileInfoName, fileInfoSize);

                        String shardRuleJson = sharedPreferences.getString("shard_rule_" + fileId, null);
                        shardRule = new Gson().fromJson(shardRuleJson, ShardRule.class);

                        if(shardRule == null) {
                            // 发送上传错误
                            Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                            intent.putExtra("id", fileId);
                            intent.putExtra("type", 4);
                            intent.putExtra("status", 1);
                            intent.putExtra("msg","上传失败，缓存数据丢失，无法继续上传！");
                            BroadcastHelper.getInstance(getApplicationContext()).send(intent);
                            return;
                        }
                    } else {
                        // 发送上传错误
                        Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                        intent.putExtra("id", fileId);
                        intent.putExtra("type", 4);
                        intent.putExtra("status", 1);
                        intent.putExtra("msg","上传失败，缓存数据丢失，无法继续上传！");
                        BroadcastHelper.getInstance(getApplicationContext()).send(intent);
                        return;
                    }
                } else {
                    return;
                }
            }

            // 4. 更新前台通知
            NotificationHelper.showNotification(
                    getApplicationContext(), 2
                    ,"FileUploadServiceChannel", "文件上传服务"
                    ,"上传文件:" + fileInfo.getName());

            // 5. 开始循环读取分片，直到文件尾
            boolean success;
            // Opened read-only for random access so uploadChunks can seek to each shard's offset.
            // try-with-resources closes it before the cache file is deleted below.
            try (RandomAccessFile cachedFile = new RandomAccessFile(new File(uploadCache, fileId), "r")) {
                success = uploadChunks(cachedFile, fileInfo, shardRule, fileId, token);
            }

            // On failure the cache file and metadata are kept, so a start with this fileId and no
            // Uri resumes the upload.
            if (!success) {
                // 发送上传错误
                Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                intent.putExtra("id", fileId);
                intent.putExtra("type", 4);
                intent.putExtra("status", 1);
                intent.putExtra("msg","上传失败，请稍后再试");
                BroadcastHelper.getInstance(getApplicationContext()).send(intent);
            } else {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("shard_rule_" + fileId);
                editor.remove("name_" + fileId);
                editor.remove("size_" + fileId);
                editor.apply();
                // 删除已上传文件的缓存
                new File(uploadCache, fileId).delete();
            }
        } catch (Exception e) {
            // The mapping matches runDownload's, but upload results use type 4 with the same
            // status values (0 done, 1 error, 3 interrupted).
            e.printStackTrace();
            Log.e("FileDisposeService", "", e);
            // 判断异常类型
            // A timeout is an InterruptedIOException too, but it is reported as a timeout below.
            if (e instanceof InterruptedException || (e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException))) {
                // 中断异常
                Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                // fileId is reassigned once the server returns an id, so failures after that point
                // carry the server id.
                intent.putExtra("id", fileId);
                intent.putExtra("type", 4);
                intent.putExtra("status", 3);
                BroadcastHelper.getInstance(getApplicationContext()).send(intent);
            } else if (e instanceof JsonParseException || e instanceof IllegalArgumentException) {
                // 解析异常
                // 上传错误
                Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                intent.putExtra("id", fileId);
                intent.putExtra("type", 4);
                intent.putExtra("status", 1);
                intent.putExtra("msg","服务器响应格式错误，请稍后重试！");
                BroadcastHelper.getInstance(getApplicationContext()).send(intent);
            } else if (e instanceof UnknownHostException) {
                // 连接异常
                // 上传错误
                Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                intent.putExtra("id", fileId);
                intent.putExtra("type", 4);
                intent.putExtra("status", 1);
                intent.putExtra("msg","无法连接到服务器，请检查你的网络连接！");
                BroadcastHelper.getInstance(getApplicationContext()).send(intent);
            } else if (e instanceof SocketTimeoutException || e instanceof SocketException) {
                // 套接字异常
                // 上传错误
                Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                intent.putExtra("id", fileId);
                intent.putExtra("type", 4);
                intent.putExtra("status", 1);
                intent.putExtra("msg","网络连接超时，请检查您的网络状态！");
                BroadcastHelper.getInstance(getApplicationContext()).send(intent);
            } else {
                // 未定义异常
                // 上传错误
                Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                intent.putExtra("id", fileId);
                intent.putExtra("type", 4);
                intent.putExtra("status", 1);
                intent.putExtra("msg","上传失败，请稍后再试");
                BroadcastHelper.getInstance(getApplicationContext()).send(intent);
            }
        } finally {
            // The counter is shared with downloads, so an upload ending here does not stop the
            // service while a download is still counted.
            int result = activeTaskCount.decrementAndGet();
            // 如果是结束的任务是最后一个
            if (result == 0) {
                // 停止前台服务
                stopForeground(true);
                // 停止服务自身
                stopSelf();
            }
        }
    }

    /**
     * For each index not yet recorded, reads that shard's bytes from the cached file at offset
     * total. It hashes and uploads them with the index, shard-rule id, file id and file name, then
     * records the index. It returns false after broadcasting an error if a shard upload fails, and
     * otherwise clears the record and broadcasts final progress and success.
     */
    private boolean uploadChunks(RandomAccessFile cachedFile, FileInfo fileInfo, ShardRule shardRule, String id, String token) throws IOException {
        // 获取SharedPreferences
        SharedPreferences sharedPreferences = this.getSharedPreferences("file_upload", MODE_PRIVATE);

        int size = shardRule.getShardRule();


        // 计算分片数量
        int shardCount = (int) (fileInfo.getSize() % shardRule.getShardRule() == 0 ? fileInfo.getSize() / shardRule.getShardRule()
                : fileInfo.getSize() / shardRule.getShardRule() + 1);
        // 最后一个分片的容量
        int lastShard = (int) (fileInfo.getSize() % shardRule.getShardRule());

        // 获取已经完成的部分
        Set<String> storedCompletionSet = sharedPreferences.getStringSet("upload_completion_set_" + id, null);
        CopyOnWriteArraySet<String> completionSet;

        if (storedCompletionSet == null) {
            completionSet = new CopyOnWriteArraySet<>();
        } else {
            completionSet = new CopyOnWriteArraySet<>(storedCompletionSet);
        }

        long total = 0;

        for (int i = 0; i < shardCount; i++) {

            // With the earlier example of 10,500,000 bytes, shards 0 and 1 are 4,194,304 bytes and
            // shard 2 is 2,111,392.
            int thisShardSize = (lastShard != 0 && i + 1 == shardCount ? lastShard : size);


            if(completionSet.contains(String.valueOf(i))) {
                // Adding skipped shards keeps total equal to the next shard's byte offset, which
                // the seek below relies on.
                total += thisShardSize;

            } else {

                byte[] buf = new byte[1024];

                int len;

                // Example: a 2,111,392-byte shard is 2061 full kilobyte reads (2,110,464 bytes)
                // plus 928 bytes, so lastSize is 928 and loopCount is 2062.
                int lastSize = thisShardSize % 1024;

                int loopCount = (lastSize == 0 ? thisShardSize / 1024 : thisShardSize / 1024 + 1);

                // 先定位
                cachedFile.seek(total);

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(thisShardSize);
                for (int j = 0; j < loopCount; j++) {
                    // End of file stops the loop early, so a cached file shorter than the recorded
                    // size yields a shorter final shard.
                    if ((len = cachedFile.read(buf)) == -1) {
                        break;
                    }
                    // On the last read, only lastSize bytes belong to this shard; the rest of buf
                    // is dropped, and the next shard seeks to its own offset anyway.
                    outputStream.write(buf, 0, Math.min((lastSize != 0 && j + 1 == loopCount ? lastSize : 1024),len));
                }

                byte[] bytes = outputStream.toByteArray();
                // The hash is taken over exactly the bytes sent, and it is sent with them.
                String md5 = Md5Utils.md5Bytes(bytes);
                // 上传文件
                boolean success = createApiClient().uploadShard(token, i, shardRule.getId(), id, md5, fileInfo.getName(), bytes);


                if(!success) {
                    // 发送上传错误
                    Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                    intent.putExtra("id", id);
                    intent.putExtra("type", 4);
                    intent.putExtra("status", 1);
                    intent.putExtra("msg","上传失败，请稍后再试");
                    BroadcastHelper.getInstance(getApplicationContext()).send(intent);
                    return false;
                }

                // total grows by the nominal shard size, matching how skipped shards were counted,
                // so it becomes the next shard's offset.
                total += thisShardSize;

                Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
                intent.putExtra("type", 2);
                intent.putExtra("id", id);
                intent.putExtra("progress_value", total);
                BroadcastHelper.getInstance(getApplicationContext()).send(intent);


                completionSet.add(String.valueOf(i));
                // Storing the index after each upload lets an interrupted run skip this shard when
                // resumed.
                sharedPreferences.edit().putStringSet("upload_completion_set_" + id, completionSet).apply();
            }
        }

        // The record is cleared only after every shard is uploaded. The extra progress broadcast
        // covers runs where every shard was skipped, in which the loop sent none.
        sharedPreferences.edit().remove("upload_completion_set_" + id).apply();

        Intent intent = new Intent("UPDATE_WEBVIEW_ACTION");
        intent.putExtra("type", 2);
        intent.putExtra("id", id);
        intent.putExtra("progress_value", total);
        BroadcastHelper.getInstance(getApplicationContext()).send(intent);

        Intent resultIntent = new Intent("UPDATE_WEBVIEW_ACTION");
        resultIntent.putExtra("id", id);
        // Type 4 status 0 reports that the whole upload finished; runUpload then deletes the cache
        // and metadata.
        resultIntent.putExtra("type", 4);
        resultIntent.putExtra("status", 0);
        BroadcastHelper.getInstance(getApplicationContext()).send(resultIntent);

        return true;
    }
}
