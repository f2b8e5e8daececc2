/*
 * Manages app-private files for a downloaded web page bundle and for chunked downloads. A chunk
 * folder holds <i>.chunk files, each with a matching <i>.check that stores its MD5 hex;
 * checkChunks and countValidChunks verify and prune those pairs, and mergeChunks joins chunks
 * 0..total-1 into one target. unzipToHtml unpacks a zip under page_html with its top folder
 * renamed html, which is where getIndexHtmlUri and getH5VersionFile look for index.html and
 * h5_version.json. The other helpers create subfolders of the files directory, open file or
 * content URIs, and look up a URI's name and size.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import app.model.FileInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
    /**
     * mkdir creates only the last path element, so the parent must already exist; an existing
     * directory is just logged.
     */
    public static void ensureDir(File dir) {
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdir();
        } else {
            Log.d("FileUtils", "自动创建文件，文件已经存在，path=" + dir.getAbsolutePath());
        }
    }

    /**
     * -1则分片文件夹不存在或被文件占用，-2则全部分片校验通过
     * @return 缺失的part编号|负值错误码
     * @throws IOException 读取校验文件失败
     */
    public static int checkChunks(File chunks, Integer total) throws IOException {
        // Stays -2 unless the loop returns an index; with total 0 the loop does not run and -2 is
        // returned, and a null total throws NullPointerException when unboxed.
        int checkedIdx = -2;
        if (!chunks.exists()) {
            Log.d("FileUtils", "检测分片文件，分片存储文件夹不存在，path=" + chunks.getAbsolutePath());
            return -1;
        } else if (!chunks.isDirectory()) {
            Log.d("FileUtils", "检测分片文件，分片存储文件夹被文件占用，path=" + chunks.getAbsolutePath());
            return -1;
        }

        for (int i = 0; i < total; i++) {
            File part = new File(chunks, i + ".chunk");
            File md5 = new File(chunks, i + ".check");
            // A chunk and its checksum are only usable together, so if either is missing both are
            // removed and this index is returned as the point to resume; later indexes are not
            // examined. Example: total 3 with 1.check absent deletes 1.chunk and returns 1.
            if (!part.exists() || !md5.exists()) {
                if (md5.exists()) {
                    md5.delete();
                }
                if (part.exists()) {
                    part.delete();
                }
                return i;
            } else {
                String recordCheck = null;
                try {
                    // readText drops line breaks, so a stored hash followed by a newline still
                    // equals the recomputed hex; any difference discards both files and returns
                    // this index.
                    recordCheck = readText(md5);
                } catch (FileNotFoundException e) {
                }
                String nowCheckMd5 = Md5Utils.md5File(part);
                if (recordCheck == null || nowCheckMd5 == null || !recordCheck.equals(nowCheckMd5)) {
                    if (md5.exists()) {
                        md5.delete();
                    }
                    if (part.exists()) {
                        part.delete();
                    }
                    return i;
                }
            }
        }
        return checkedIdx;
    }

    /**
     * 递归删除目录
     */
    public static void deleteRecursively(File target) {
        if (!target.exists()) {
            return;
        }

        // Children go first because File.delete does not remove a non-empty directory; if
        // listFiles returns null, deleting the directory is still attempted.
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }

        target.delete();
    }

    public static FileInfo queryFileInfo(Context context, Uri fileUri) throws FileNotFoundException {
        String fileName = null;
        Long fileSize = null;
        // Only content and file schemes are handled; for any other scheme both name and size stay
        // null in the returned FileInfo.
        if (ContentResolver.SCHEME_CONTENT.equals(fileUri.getScheme())) {
            String[] projection = null;
            // From Android Q the query asks only for name and size; earlier a null projection
            // requests every column, and getColumnIndex below works either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                projection = new String[]{
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.SIZE
                };
            }

            // try-with-resources accepts a null cursor; when no row comes back or a column index
            // is -1, that field stays null.
            try (Cursor cursor = context.getContentResolver().query(fileUri, projection, null, null, null)) {
                // moveToFirst 方法将游标指向第一行，如果游标为空（即没有返回行），
                // 此方法将返回 false，此检查确保只有在查询返回数据时才处理游标
                if (cursor != null && cursor.moveToFirst()) {
                    // DISPLAY_NAME 属性用于检索分享文件的文件的名称
                    int fileNameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    if (fileNameIndex != -1) {
                        fileName = cursor.getString(fileNameIndex);
                    }

                    // SIZE 属性用于检索分享文件的文件大小
                    int fileSizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                    if (fileSizeIndex != -1) {
                        fileSize = cursor.getLong(fileSizeIndex);
                    }
                }
            }
        } else if (ContentResolver.SCHEME_FILE.equals(fileUri.getScheme())) {
            // 如果 URI 是文件 URI，可以直接获取文件名和文件大小
            File sharedFile = new File(fileUri.getPath());
            // For file URIs the name and length come from the path; File.length gives 0 when the
            // file does not exist.
            fileName = sharedFile.getName();
            fileSize = sharedFile.length();
        }

        return new FileInfo(fileName, fileSize);
    }

    public static Uri getIndexHtmlUri(Context context){
        // Looks for page_html/html/index.html, the layout unzipToHtml produces, and returns null
        // if the folder or the file is absent.
        File pageHtmlDir = getPageHtmlDir(context);
        File unzipHtmlDir = new File(pageHtmlDir, "html");
        if (!unzipHtmlDir.exists()){
            return null;
        }
        File htmlFile = new File(unzipHtmlDir, "index.html");
        if (!htmlFile.exists()){
            return null;
        }

        // The authority must match a FileProvider declared as <package>.provider whose paths cover
        // this folder, otherwise FileProvider.getUriForFile throws IllegalArgumentException.
        String authority = context.getPackageName()+".provider";
        return FileProvider.getUriForFile(context, authority, htmlFile);
    }

    public static InputStream openUriStream(Context context, Uri uri) throws FileNotFoundException {
        // The caller owns the returned stream and must close it; schemes other than content and
        // file give null.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())){
            return context.getContentResolver().openInputStream(uri);
        } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File sharedFile = new File(uri.getPath());
            return new FileInputStream(sharedFile);
        }
        return null;
    }

    /**
     * 获取储存页面HTML文件夹
     */
    public static File getPageHtmlDir(Context context) {
        File filesDir = context.getFilesDir();
        File pageHtmlDir = new File(filesDir, "page_html");
        // Creates page_html under the app's internal files folder on first use, so a path comes
        // back even before any bundle is unpacked.
        if (!pageHtmlDir.exists()) {
            ensureDir(pageHtmlDir);
        }
        return pageHtmlDir;
    }

    /**
     * @throws FileNotFoundException 文件不存在
     * @throws IOException 读取失败
     */
    public static String readH5Version(Context context) throws IOException, FileNotFoundException {
        // A missing bundle or version file surfaces as FileNotFoundException, and the text is
        // returned with its line breaks removed.
        File versionFile = getH5VersionFile(context);
        if (versionFile == null) {
            throw new FileNotFoundException("h5_version.json");
        }
        return readText(versionFile);
    }

    @Nullable
    public static File getH5VersionFile(Context context){
        File pageHtmlDir = getPageHtmlDir(context);
        File unzipHtmlDir = new File(pageHtmlDir, "html");
        if (!unzipHtmlDir.exists()){
            return null;
        }

        File versionFile = new File(unzipHtmlDir, "h5_version.json");
        if (!versionFile.exists()){
            return null;
        }
        return versionFile;
    }

    /**
     * 获取临时页面HTML解压文件夹
     */
    public static File getTempPageHtmlDir(Context context) {
        File filesDir = context.getFilesDir();
        File tempPageHtmlDir = new File(filesDir, "temp_page_html");
        // Created lazily in the same way as page_html, here as temp_page_html.
        if (!tempPageHtmlDir.exists()) {
            ensureDir(tempPageHtmlDir);
        }
        return tempPageHtmlDir;
    }

    /**
     * 获取更新文件下载目录
     */
    public static File getUpdateDownloadsDir(Context context) {
        File filesDir = context.getFilesDir();
        File updateDownloadsDir = new File(filesDir, "update_downloads");
        // Created lazily in the same way as page_html, here as update_downloads.
        if (!updateDownloadsDir.exists()) {
            ensureDir(updateDownloadsDir);
        }
        return updateDownloadsDir;
    }

    /**
     * 从分片文件夹合并到指定目标路径
     *
     * @param chunks 分片文件夹
     * @param target 合并后的目标文件
     * @param total 分片数量
     * @throws IOException 读写失败
     * @throws FileNotFoundException 分片文件缺失
     */
    public static void mergeChunks(File chunks, File target, Integer total) throws IOException, FileNotFoundException {
        // A missing or non-directory folder is only logged, and the method returns without
        // creating target.
        if (!chunks.exists()) {
            Log.d("FileUtils", "合并碎片文件，目标文件不存在，path=" + chunks.getAbsolutePath());
            return;
        } else if (!chunks.isDirectory()) {
            Log.d("FileUtils", "合并碎片文件，目标文件非文件夹，path=" + chunks.getAbsolutePath());
            return;
        }

        // Every chunk stream is opened before target is touched, so a missing chunk throws
        // FileNotFoundException without creating or truncating the target; streams that were
        // already opened are closed before the exception is rethrown.
        List<FileInputStream> fisStreams = new ArrayList<>();
        try {
            for (int i = 0; i < total; i++) {
                File part = new File(chunks, i + ".chunk");
                FileInputStream fis = new FileInputStream(part);
                fisStreams.add(fis);
            }
        } catch (FileNotFoundException e) {
            for (FileInputStream fis : fisStreams) {
                try {
                    fis.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
            throw e;
        }

        // Chunks are read in index order and written back to back. Closing the SequenceInputStream
        // closes every chunk stream, and the FileOutputStream overwrites any existing target.
        try (SequenceInputStream sis = new SequenceInputStream(Collections.enumeration(fisStreams));
             FileOutputStream fos = new FileOutputStream(target)) {
            byte[] buffer = new byte[2048];
            int readLen;
            while ((readLen = sis.read(buffer)) != -1) {
                fos.write(buffer, 0, readLen);
            }
            fos.flush();
        }
    }

    /**
     * Joins lines without their terminators, so multi-line content comes back as one string; the
     * reader is closed even when reading fails.
     */
    private static String readText(File file) throws IOException {
        StringBuilder result = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
        }
        return result.toString();
    }

    public static void unzipToHtml(InputStream inputStream, File pageHtmlDir) throws IOException {
        // The trailing separator makes the prefix test below reject sibling folders such as
        // page_html2, whose path starts with the same name.
        String pageHtmlDirPath = pageHtmlDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zipIn = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                String entryName = entry.getName();
                String newEntryName;
                // The first path segment is renamed html, so the archive's top folder name does
                // not matter: dist/index.html becomes html/index.html. Under __MACOSX the prefix
                // is kept and the next segment is renamed, with ._ names mapped to ._html, so
                // __MACOSX/._dist becomes __MACOSX/._html.
                if (entryName.startsWith("__MACOSX/")) {
                    // 获取 ZIP 文件中的文件名
                    String fileName = entryName.substring(9); // 移除 "__MACOSX/" 前缀
                    if (fileName.startsWith("._")) {
                        newEntryName = "__MACOSX/" + fileName.replaceFirst("^[^/]+", "._html");
                    } else {
                        newEntryName = "__MACOSX/" + fileName.replaceFirst("^[^/]+", "html");
                    }
                } else {
                    // 替换第一个目录名为 html
                    newEntryName = entryName.replaceFirst("^[^/]+", "html");
                }

                File outputFile = new File(pageHtmlDir, newEntryName);
                // 跳过解压后会落在目标文件夹之外的条目
                if (!outputFile.getCanonicalPath().startsWith(pageHtmlDirPath)) {
                    continue;
                }
                // 如果是目录，则创建目录
                if (entry.isDirectory()) {
                    if (!outputFile.exists()) {
                        outputFile.mkdirs();
                    }
                } else {
                    // 如果是文件，则写入文件内容
                    File parentDir = outputFile.getParentFile();
                    // Parents are created here because an archive can list a file without first
                    // listing its directory entry.
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                        byte[] buffer = new byte[2048];
                        int readLen;
                        // zipIn.read returns -1 at the end of the current entry, not of the
                        // archive, so each file gets only its own bytes; closing fos leaves zipIn
                        // open for the next entry.
                        while ((readLen = zipIn.read(buffer)) != -1) {
                            fos.write(buffer, 0, readLen);
                        }
                    }
                }
            }
        }
    }

    /**
     * 检测下载完成的文件数目
     */
    public static int countValidChunks(File chunks, Integer total) throws IOException {
        // Unlike checkChunks, this returns 0 for a missing folder and walks every index, deleting
        // each incomplete or mismatched pair and counting the rest. Example: total 4 with 2.chunk
        // corrupted removes 2.chunk and 2.check and returns 3.
        if (!chunks.exists()) {
            Log.d("FileUtils", "检测分片文件，分片存储文件夹不存在，path=" + chunks.getAbsolutePath());
            return 0;
        } else if (!chunks.isDirectory()) {
            Log.d("FileUtils", "检测分片文件，分片存储文件夹被文件占用，path=" + chunks.getAbsolutePath());
            return 0;
        }

        int count = 0;
        for (int i = 0; i < total; i++) {
            File part = new File(chunks, i + ".chunk");
            File md5 = new File(chunks, i + ".check");
            if (!part.exists() || !md5.exists()) {
                if (md5.exists()) {
                    md5.delete();
                }
                if (part.exists()) {
                    part.delete();
                }
                continue;
            } else {
                String recordCheck = null;
                try {
                    recordCheck = readText(md5);
                } catch (FileNotFoundException e) {
                }
                String nowCheckMd5 = Md5Utils.md5File(part);
                if (recordCheck == null || nowCheckMd5 == null || !recordCheck.equals(nowCheckMd5)) {
                    if (md5.exists()) {
                        md5.delete();
                    }
                    if (part.exists()) {
                        part.delete();
                    }
                    continue;
                }
                count++;
            }
        }
        return count;
    }
}
