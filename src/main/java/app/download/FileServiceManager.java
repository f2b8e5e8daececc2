/*
 * Wraps the file service's HTTP API for sharded transfers. It can get a file id from an MD5 and
 * size, read the shard rule, upload one shard, read file info, and download one shard with an MD5
 * check. One process-wide instance holds a single OkHttpClient and the base URL from its first
 * creation. Every call blocks and sends the caller's token in a shy_token header, so callers must
 * run it off the Android main thread. JSON replies are read as an envelope of code, message and
 * result, where code 200 means success. Downloads use the HTTP status and a file-md5 header
 * instead.
 */
package app.download;

import android.content.Context;
import android.util.Log;

import com.belromex.chuanbo.entity.DownloadFileInfo;
import com.belromex.chuanbo.entity.ShardRule;
import com.belromex.chuanbo.entity.UploadFileRecord;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import app.encoding.ByteEncoder;
import app.util.Md5Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FileServiceManager {
    //客户端调用Http服务的实现OkHttp
    private OkHttpClient client;
    /**
     * Each endpoint path is joined onto this value by plain string concatenation.
     */
    private String baseUrl;
    /**
     * Volatile, so the unlocked first check in getInstance sees only a fully constructed instance.
     */
    private static volatile FileServiceManager instance=null;


    private FileServiceManager(){}
    // 私有化构造方法创建对象
    private FileServiceManager(Context context, String baseUrl) {
        // 同一时间只执行一个请求
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(1);
        dispatcher.setMaxRequestsPerHost(1);

        //通过构造器设置调度器和各项超时参数
        client = new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .connectTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .build();
        this.baseUrl = baseUrl;
    }

    // 获取当前类的一个实例（单例模式）
    public static FileServiceManager getInstance(Context context, String baseUrl) {
        // Fast path without locking. Once the instance exists, later baseUrl arguments are ignored
        // and the first one stays in use.
        if (null != instance){
            return instance;
        }
        // 多线程
        synchronized (FileServiceManager.class) {
            //有可能上个线程运行完成即释放锁后，另一个线程再进来（之前已经检查过instance为null，这时进入的线程instance已经不为null了）
            if (null != instance){
                return instance;
            }
            instance = new FileServiceManager(context, baseUrl);
        }
        return instance;
    }


    /**
     * 请求接口:generateIdByFileMd5
     */
    public UploadFileRecord generateFileId(String shy_token, String fileMd5,
                                            Long fileSize) throws IOException {
        // HttpUrl.parse returns null for a base URL that is not absolute http or https, and
        // newBuilder would then throw a NullPointerException. The builder percent-encodes the
        // query values.
        HttpUrl url= HttpUrl.parse(this.baseUrl + "/shyService/fileUpload/generateIdByFileMd5").newBuilder()
                .addQueryParameter("fileMd5", fileMd5)
                .addQueryParameter("fileSize",String.valueOf(fileSize))
                .build();
        Request request = new Request.Builder()
                .url(url)
                .header("shy_token", shy_token)
                .build();
        // Try-with-resources closes both the body and the response on success and on exception. A
        // reply that is not a JSON object makes JsonParser or getAsJsonObject throw an unchecked
        // exception, which reaches the caller.
        try(Response response = client.newCall(request).execute();ResponseBody body = response.body()){
            String text = body.string();
            Log.d("FileServiceManager", "请求接口:generateIdByFileMd5,text=" + text);
            JsonObject obj = JsonParser.parseString(text).getAsJsonObject();
            // If code, message or result is missing, or code is not 200, the method returns null.
            // Only the non-200 case logs the server's message.
            if (obj.has("code") && obj.has("message")
                    && obj.has("result")) {
                int code = obj.get("code").getAsInt();
                if (200==code){//请求成功
                    // Gson fills UploadFileRecord by matching field names, and fields with no
                    // match keep their defaults.
                    return new Gson().fromJson(obj.get("result"),UploadFileRecord.class);
                }else{
                    String message = obj.get("message").getAsString();
                    Log.d("FileServiceManager", "请求接口:generateIdByFileMd5,message=" + message);
                }
            }
        }
        return null;
    }


    /**
     * 请求接口:queryShardRule
     */
    public ShardRule queryShardRule(String shy_token) throws IOException {
        // Same envelope handling and null-on-failure result as generateFileId, sent as a GET with
        // no query parameters.
        Request request = new Request.Builder()
                .url(this.baseUrl + "/shyService/fileUpload/shardRule")
                .header("shy_token", shy_token)
                .build();
        try(Response response = client.newCall(request).execute();ResponseBody body = response.body()){
            String text = body.string();
            Log.d("FileServiceManager", "请求接口:shardRule,text=" + text);
            JsonObject obj = JsonParser.parseString(text).getAsJsonObject();
            if (obj.has("code") && obj.has("message")
                    && obj.has("result")) {
                int code = obj.get("code").getAsInt();
                if (200==code){//请求成功
                    return new Gson().fromJson(obj.get("result"), ShardRule.class);
                }else{
                    String message = obj.get("message").getAsString();
                    Log.d("FileServiceManager", "请求接口:shardRule,message=" + message);
                }
            }
        }
        return null;
    }
    /**
     * 请求接口:uploadFile
     */
    public Boolean uploadShard(String shy_token,Integer index,
                               String shardRuleId,String fileId,String shardMd5,
                               String fileName,byte[] shardBytes) throws IOException {
        // Multipart form with the metadata as text parts and the shard bytes as the file part. The
        // part's file name is the UTF-8 bytes of fileName, passed through ByteEncoder and then
        // URL-encoded, so the receiver must undo both steps to recover the name.
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("fileId", fileId)
                .addFormDataPart("index",String.valueOf(index))
                .addFormDataPart("shardRuleId",shardRuleId)
                .addFormDataPart("shardMd5",shardMd5)
                .addFormDataPart("file", URLEncoder.encode(ByteEncoder.encodeToString(fileName.getBytes(StandardCharsets.UTF_8)), "UTF-8"),
                        RequestBody.create(MediaType.parse("application/octet-stream"), shardBytes))
                .build();
        Request request = new Request.Builder()
                .url(this.baseUrl + "/shyService/fileUpload/uploadFileV2")
                .header("shy_token",shy_token)
                .header("Content-Type","multipart/form-data")
                .post(requestBody).build();
        // Unlike the lookups, failure is reported as Boolean.FALSE rather than null, both for a
        // non-200 code and for a reply missing any key. On code 200 the result field's boolean is
        // returned.
        try(Response response = client.newCall(request).execute();ResponseBody body = response.body()){
            String text = body.string();
            Log.d("FileServiceManager", "请求接口:uploadFile,text=" + text);
            JsonObject obj = JsonParser.parseString(text).getAsJsonObject();
            if (obj.has("code") && obj.has("message")
                    && obj.has("result")) {
                int code = obj.get("code").getAsInt();
                if (200==code){//请求成功
                    // getAsBoolean throws an unchecked exception if result is JSON null or is not
                    // a primitive.
                    return obj.get("result").getAsBoolean();
                }else{
                    String message = obj.get("message").getAsString();
                    Log.d("FileServiceManager", "请求接口:uploadFile,message=" + message);
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.FALSE;
    }



    /**
     * 下载切片文件:downLoadFile
     */
    public boolean downloadShard(String shy_token, String fileToken, String fileId, String shardRuleId, Integer shardNum,File outputFile) throws IOException {
        // shardNum picks which shard under shardRuleId to fetch. fileToken goes in the query
        // string and shy_token in the header.
        HttpUrl url= HttpUrl.parse(this.baseUrl +"/shyService/fileUpload/downLoadFile").newBuilder()
                .addQueryParameter("fileId", fileId)
                .addQueryParameter("shardNum",String.valueOf(shardNum))
                .addQueryParameter("shardRuleId",shardRuleId)
                .addQueryParameter("fileToken",fileToken)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .header("shy_token", shy_token)
                .build();
        try(Response response = client.newCall(request).execute();ResponseBody body = response.body()) {
            // Success here depends on the HTTP status, not a JSON envelope. Any other status
            // returns false without opening outputFile.
            if (response.code() == 200) {
                // 获取 header
                String fileMd5 = response.header("file-md5");

                // 获取实体流并写入输出目录
                try (InputStream in = new BufferedInputStream(body.byteStream());
                     FileOutputStream out = new FileOutputStream(outputFile)) {

                    // The body is streamed through a 2048-byte buffer, so a shard is never held
                    // whole in memory. FileOutputStream first truncates any existing outputFile.
                    byte[] buffer = new byte[2048];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }

                // md5校验
                String localMd5Hex = Md5Utils.md5File(outputFile);
                // The comparison is case-sensitive, so the header must use the same hex letter
                // case as Md5Utils. A missing file-md5 header gives null and fails the check. A
                // failed shard stays on disk for the caller to delete or overwrite.
                if(!localMd5Hex.equals(fileMd5)){
                    Log.d("FileServiceManager","文件片段校验失败，"+outputFile.getAbsolutePath());
                    return false;
                }
                Log.d("FileServiceManager",shardNum+"下载完成.");
                return true;
            }else{
                return false;
            }
        }
    }


    /**
     * Looks up stored file metadata by fileToken, with the same envelope handling and
     * null-on-failure result as generateFileId.
     */
    public DownloadFileInfo queryFileInfo(String shy_token, String fileToken) throws IOException {
        HttpUrl url= HttpUrl.parse(this.baseUrl +"/shyService/fileUpload/selectFileInfoById").newBuilder()
                .addQueryParameter("fileToken",fileToken)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .header("shy_token", shy_token)
                .build();
        try(Response response = client.newCall(request).execute();ResponseBody body = response.body()){
            String text = body.string();
            Log.d("FileServiceManager", "请求接口:selectFileInfoById,text=" + text);
            JsonObject obj = JsonParser.parseString(text).getAsJsonObject();
            if (obj.has("code") && obj.has("message")
                    && obj.has("result")) {
                int code = obj.get("code").getAsInt();
                if (200==code){//请求成功
                    return new Gson().fromJson(obj.get("result"), DownloadFileInfo.class);
                }else{
                    String message = obj.get("message").getAsString();
                    Log.d("FileServiceManager", "请求接口:selectFileInfoById,message=" + message);
                }
            }
        }
        return null;
    }
}
