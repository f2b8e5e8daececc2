/*
 * Static readers for the app's version, the device and the system, plus WebView version extraction
 * from a user agent and a TCP reachability probe. The version readers return null when package
 * info cannot be loaded.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 应用、设备与系统信息
 */
public class AppVersionReader {

    /**
     * 从 UserAgent 的 "Chrome/版本号" 中取出 WebView 版本，没有时返回 null
     */
    public static String extractWebViewVersion(String userAgent) {
        if (userAgent == null) {
            return null;
        }
        // Takes the first "Chrome/" followed by a digit and then digits or dots. For example, "...
        // Chrome/120.0.6099.43 Mobile ..." yields "120.0.6099.43"; a user agent without Chrome/
        // yields null.
        Matcher matcher = Pattern.compile("Chrome/([0-9][0-9.]*)").matcher(userAgent);
        return matcher.find() ? matcher.group(1) : null;
    }

    public static Integer getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // The boxed Integer return type allows null when getPackageInfo fails.
        return info == null ? null : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 requests only the basic package info; versionCode and versionName are part of
            // it.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemLanguage() {
        // Returns only the language code, such as "zh", without the region.
        return Locale.getDefault().getLanguage();
    }

    /**
     * 在超时内能否建立到 host:port 的 TCP 连接
     */
    public static boolean isConnectable(String host, int port, int timeoutMs) {
        // connect blocks for up to timeoutMs, and a timeout of 0 waits without limit. An unknown
        // host, a refused connection or a timeout is an IOException. A port outside 0..65535 or a
        // negative timeout is an IllegalArgumentException. Every failure gives false.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
