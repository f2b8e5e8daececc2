/*
 * Builds the app-wide setup that turns on crash reporting, notification channels and the push SDK,
 * but only once the stored privacy-policy consent flag is true. onCreate checks that flag and
 * returns early without it. initSdk is public and static and takes any Context, so it can also run
 * outside onCreate.
 */
package com.belromex.chuanbo.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.igexin.sdk.IUserLoggerInterface;
import com.igexin.sdk.PushManager;
import com.tencent.bugly.crashreport.CrashReport;

import app.download.CallRingHelper;
import app.download.NotificationHelper;

public class CustomApplication extends Application {

    public static void initSdk(Context context){
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false);

        // Notification channels exist only from API 26, so older devices skip these three calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CallRingHelper.createCallChannel(context);
            NotificationHelper.createNotificationChannel(context, "FileDownloadServiceChannel", "下载服务");
            NotificationHelper.createNotificationChannel(context, "FileUploadServiceChannel", "上传服务");
        }

        // init getui
        // 调试 sdk 的日志开关
        PushManager.getInstance().setDebugLogger(context, new IUserLoggerInterface() {
            @Override
            public void log(String s) {
                // Sends each push SDK debug line to logcat at info level under the PUSH_LOG tag.
                Log.i("PUSH_LOG", s);
            }
        });
        // 初始化推送服务
        PushManager.getInstance().initialize(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 用户同意隐私政策后才初始化 SDK
        SharedPreferences privacyPolicyPreferences = getSharedPreferences("privacy_policy_config", Activity.MODE_PRIVATE);
        // A missing key reads as false, so a fresh install skips SDK setup until "confirm" is
        // stored as true.
        boolean confirm = privacyPolicyPreferences.getBoolean("confirm", false);
        if (!confirm) return;

        initSdk(getApplicationContext());
    }

}
