/*
 * Reports whether the app can show notifications. It starts from the app-wide setting and, on
 * Android 8.0 and later, returns false as soon as any channel has importance NONE, even if other
 * channels stay enabled. With no channels, the app-wide value is returned unchanged.
 */
package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

public class NotificationUtils {
    public static Boolean areNotificationsEnabled(Context context) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        Boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();

        // Android 8.0 (API级别26)及以上版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (NotificationChannel channel : notificationManagerCompat.getNotificationChannels()) {
                int importance = channel.getImportance();
                // 检查通道的重要性是否为IMPORTANCE_NONE
                if (importance == NotificationManager.IMPORTANCE_NONE) {
                    areNotificationsEnabled = false;
                    break;
                }
            }
        }
        return areNotificationsEnabled;
    }
}
