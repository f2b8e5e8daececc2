/*
 * Static helpers that create a low-importance notification channel and post ongoing notifications
 * on it. A channel id should be created with createNotificationChannel before notifications are
 * posted to it. showNotification builds through buildNotification and posts under notificationId,
 * so reusing an id replaces the earlier notification.
 */
package app.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belromex.chuanbo.R;

/**
 * 文件服务的通知渠道与前台通知
 */
public class NotificationHelper {

    public static void createNotificationChannel(Context context, String id, String name) {
        // NotificationChannel needs API level 26. IMPORTANCE_LOW shows the notification without
        // sound.
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
        NotificationManagerCompat.from(context).createNotificationChannel(channel);
    }

    public static Notification buildNotification(Context context, String channelId, String title, String text) {
        // setOngoing(true) keeps the notification from being swiped away by the user, which fits a
        // foreground service notification.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .build();
    }

    public static void showNotification(Context context, int notificationId, String channelId, String title, String text) {
        NotificationManagerCompat.from(context).notify(notificationId, buildNotification(context, channelId, title, text));
    }
}
