/*
 * Asks the server for a newer APK or H5 version, then downloads the update file in numbered chunks
 * and checks each chunk against the chunk-md5 response header. It then merges the chunks, verifies
 * the whole file's MD5 and installs it. Chunks are kept in a directory named after the file MD5,
 * so a later call resumes by skipping every chunk whose .chunk and .check files both exist.
 * downloadAndMerge makes blocking network calls on the calling thread and checks that thread's
 * interrupt flag to pause. Every failure it reports through DownloadListener is a single callback,
 * after which the method returns.
 */
package app.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.belromex.chuanbo.entity.VersionDesc;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import app.util.FileUtils;
import app.util.Md5Utils;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 升级服务：查询 APK 与 H5 的新版本，分片下载、校验、合并并安装升级包。
 * 分片存放在 update_downloads/[文件md5]/ 下，i.chunk 为分片内容，i.check 为其 md5。
 */
public class AppDownloadManager {

    /**
     * Called synchronously on the thread running downloadAndMerge. Chunk indexes run from 0 to
     * chunkCount - 1.
     */
    public interface DownloadListener {
        void onChunkFailed(Integer chunkIndex, Exception e);

        /**
         * Fired only for chunks fetched in this run, with the index just finished. Chunks already
         * on disk are skipped silently, so a resumed download of 5 chunks may first report index
         * 3.
         */
        void onChunkProgress(Integer chunkIndex, Integer chunkCount);

        void onChunkTimeout(Integer chunkIndex, Exception e);

        void onHttpError(Integer chunkIndex, Integer statusCode);

        void onChunkCorrupted(Integer chunkIndex);

        void onFileCorrupted();

        void onMergeFailed(Exception e);

        void onDownloadFinished(String packageType);

        void onShardingFailed(Integer chunkCount);
    }

    private final Activity activity;
    private final String baseUrl;
    private final OkHttpClient client;

    public AppDownloadManager(Activity activity, String baseUrl) {
        this.activity = activity;
        this.baseUrl = baseUrl;
        // A read that stalls longer than 60 s surfaces as SocketTimeoutException, which
        // downloadAndMerge reports through onChunkTimeout.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 请求接口:versionDesc，code 不为 200 时返回 null
     */
    public VersionDesc fetchVersionDesc(String appIndex, Integer appVersionCode, Integer h5VersionCode,
                                        String platform) throws IOException {
        // String.valueOf turns a null version code into the text "null" rather than dropping the
        // parameter.
        HttpUrl url = HttpUrl.parse(baseUrl + "/appUpdate/versionDesc").newBuilder()
                .addQueryParameter("appIndex", appIndex)
                .addQueryParameter("appVersionCode", String.valueOf(appVersionCode))
                .addQueryParameter("h5VersionCode", String.valueOf(h5VersionCode))
                .addQueryParameter("platform", platform)
                .build();
        // Try-with-resources closes both the response and its body, on success and on exception
        // alike.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute();
             ResponseBody body = response.body()) {
            String text = body.string();
            Log.d("AppDownloadManager", "请求接口:versionDesc,text=" + text);
            // Returns a VersionDesc only when the JSON has both code and result and code is 200.
            // Any other well-formed object falls through to null. Text that is not a JSON object
            // throws an unchecked Gson exception.
            JsonObject obj = JsonParser.parseString(text).getAsJsonObject();
            if (obj.has("code") && obj.has("result") && obj.get("code").getAsInt() == 200) {
                return new Gson().fromJson(obj.get("result"), VersionDesc.class);
            }
        }
        return null;
    }

    /**
     * One directory per update file, under the update downloads directory, named by the file's
     * MD5.
     */
    private File chunksDir(String fileMd5) {
        return new File(FileUtils.getUpdateDownloadsDir(activity), fileMd5);
    }

    /**
     * 已下载且校验通过的分片数，没有时返回 -1
     */
    public int getDownloadProgress(String fileMd5, String fileFormat, Integer chunkCount) {
        // A count of 0 is mapped to -1, so callers see either -1 or a positive count. An
        // IOException while checking also gives -1.
        try {
            int count = FileUtils.countValidChunks(chunksDir(fileMd5), chunkCount);
            return count == 0 ? -1 : count;
        } catch (IOException e) {
            Log.e("AppDownloadManager", "检测分片出错", e);
            return -1;
        }
    }

    /**
     * 下载缺少的分片，校验合并后安装；中断以 InterruptedIOException 抛出
     */
    public void downloadAndMerge(String fileId, String fileFormat, Integer chunkCount, String fileMd5,
                                 DownloadListener listener) throws IOException {
        File chunks = chunksDir(fileMd5);
        // The directory must exist before chunk files are created in it.
        FileUtils.ensureDir(chunks);
        // 删除损坏的分片，保留完好的以便续传
        FileUtils.countValidChunks(chunks, chunkCount);
        // Chunks are fetched in index order. A chunk counts as done only when both its content
        // file and its hash file are present.
        for (int i = 0; i < chunkCount; i++) {
            File part = new File(chunks, i + ".chunk");
            File check = new File(chunks, i + ".check");
            if (part.exists() && check.exists()) {
                continue;
            }
            // The interrupt flag is checked once before each chunk that still needs fetching. The
            // thrown exception leaves finished chunks on disk, so a later call resumes from there.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("下载已暂停");
            }
            HttpUrl url = HttpUrl.parse(baseUrl + "/appUpdate/downloadChunk").newBuilder()
                    .addQueryParameter("fileId", fileId)
                    .addQueryParameter("index", String.valueOf(i))
                    .build();
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                 ResponseBody body = response.body()) {
                // Reports the status code and stops. Chunks saved so far stay on disk.
                if (response.code() != 200) {
                    listener.onHttpError(i, response.code());
                    return;
                }
                // The inner try closes the file before md5File reads it, so the hash covers
                // everything that was written.
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                    copy(in, out);
                }
                // The .check file is written only after the hash matches. A .chunk without its
                // .check is therefore never skipped by the test at the top of the loop.
                String md5 = Md5Utils.md5File(part);
                if (!md5.equals(response.header("chunk-md5"))) {
                    part.delete();
                    listener.onChunkCorrupted(i);
                    return;
                }
                try (OutputStream out = new FileOutputStream(check)) {
                    out.write(md5.getBytes(StandardCharsets.UTF_8));
                }
            } catch (SocketTimeoutException e) {
                // SocketTimeoutException is itself an InterruptedIOException, so this clause has
                // to come first. Otherwise timeouts would be rethrown as pauses instead of being
                // reported.
                listener.onChunkTimeout(i, e);
                return;
            } catch (InterruptedIOException e) {
                // Any other interruption during I/O propagates to the caller as a pause, without a
                // listener callback.
                throw e;
            } catch (IOException e) {
                // Every remaining I/O error for this chunk is reported as a chunk failure, and the
                // run stops.
                listener.onChunkFailed(i, e);
                return;
            }
            listener.onChunkProgress(i, chunkCount);
        }
        // The merge goes ahead only when FileUtils.checkChunks returns -2 for the directory. Any
        // other result is reported as onShardingFailed.
        if (FileUtils.checkChunks(chunks, chunkCount) != -2) {
            listener.onShardingFailed(chunkCount);
            return;
        }
        // The merged file sits beside the chunk directories, named as MD5 plus format, for example
        // "<md5>.apk".
        File target = new File(FileUtils.getUpdateDownloadsDir(activity), fileMd5 + "." + fileFormat);
        try {
            FileUtils.mergeChunks(chunks, target, chunkCount);
        } catch (IOException e) {
            listener.onMergeFailed(e);
            return;
        }
        // The chunks are deleted before the merged file is verified, so a hash mismatch below
        // means downloading every chunk again.
        FileUtils.deleteRecursively(chunks);
        if (!fileMd5.equals(Md5Utils.md5File(target))) {
            target.delete();
            listener.onFileCorrupted();
            return;
        }
        // Only "zip" and "apk" are installed. Any other format still reaches onDownloadFinished,
        // but is not installed.
        if ("zip".equals(fileFormat)) {
            installPage(target);
        } else if ("apk".equals(fileFormat)) {
            installApk(target);
        }
        listener.onDownloadFinished(fileFormat);
    }

    /** 解压到临时目录后替换页面目录中的 html */
    private void installPage(File zip) throws IOException {
        // Extracts into a temporary directory first, clearing leftovers there, then deletes the
        // live html directory and moves the new one into place with renameTo.
        File temp = FileUtils.getTempPageHtmlDir(activity);
        FileUtils.deleteRecursively(new File(temp, "html"));
        try (InputStream in = new FileInputStream(zip)) {
            FileUtils.unzipToHtml(in, temp);
        }
        File html = new File(FileUtils.getPageHtmlDir(activity), "html");
        FileUtils.deleteRecursively(html);
        if (!new File(temp, "html").renameTo(html)) {
            // Thrown when the move fails. The zip is then kept, because deletion happens only
            // after a successful rename.
            throw new IOException("无法替换页面资源");
        }
        zip.delete();
    }

    /** 交给系统安装器 */
    private void installApk(File apk) {
        // The authority is package name plus ".provider"; it has to match a FileProvider
        // registered for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the system installer open the content URI. NEW_TASK starts the
        // installer in its own task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 2 KB blocks until read returns -1. The streams are not closed here; the
        // caller's try-with-resources closes them.
        byte[] buffer = new byte[2048];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
