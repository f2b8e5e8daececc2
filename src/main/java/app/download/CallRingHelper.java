/*
 * Raises an incoming-call alert that rings and vibrates until stopped or until a three-minute
 * timer ends. startCallRing sets the shared ringing flag. When notifications are allowed, it posts
 * a high-importance notification on a dedicated channel whose sound repeats through
 * FLAG_INSISTENT. Otherwise it plays the ringtone and vibration directly. stopCallRing cancels the
 * notification, sound, vibration and timer, then clears the flag. All state lives in static
 * fields, so the process has one alert at a time, and every start and stop works on the same
 * objects.
 */
package app.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belromex.chuanbo.R;
import com.belromex.chuanbo.activity.MainActivity;

import app.util.AppVersionReader;
import app.util.NotificationUtils;

public class CallRingHelper {
    /**
     * Built once from the packaged call_ring resource with the application context, then reused by
     * every later start and stop.
     */
    private static Ringtone ringtone;
    private static Vibrator vibrator;

    /**
     * Built lazily and shared by the ringtone and the vibration, so both play under the
     * notification-ringtone usage.
     */
    private  static AudioAttributes audioAttributes;

    /**
     * Non-null only while an auto-stop countdown is pending; stopCallRing cancels and clears it so
     * the next start can create a fresh one.
     */
    private static CountDownTimer timeoutTimer;

    /**
     * Gates both entry points: startCallRing returns at once while it is true, and stopCallRing
     * returns at once while it is false.
     */
    private static volatile boolean ringing = false;

    /**
     * Needs API 26, where NotificationChannel first exists. The channel id built here must equal
     * the one given to the builder in startCallRing, or a notification posted on API 26 and later
     * has no channel and is not shown.
     */
    public static void createCallChannel(Context context) {
        // 创建通知管理器
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // 创建通知渠道，8.0 及以上版本才需要
        NotificationChannel callChannel = new NotificationChannel(context.getPackageName() + ".call_ring"
                , "被呼通知",
                NotificationManager.IMPORTANCE_HIGH);


        // 设置 Channel 的扩展属性
        callChannel.setShowBadge(true);//设置应用图标上显示角标
        callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);//锁屏上显示完整内容
        callChannel.enableLights(true);//开启指示灯，如果设备有的话。
        callChannel.setLightColor(Color.RED);//设置指示灯颜色
        callChannel.enableVibration(true);//开启震动
        // 关键：绕过勿扰模式
        callChannel.setBypassDnd(true);
        // 设置通知渠道的默认提示音，8.0 及以上需在 Channel 上设置提示音
        Uri defaultUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + R.raw.call_ring);
        // On API 26 and later the channel, not the notification, decides the sound. The system
        // keeps a channel's sound once the channel exists, so a new URI here only takes effect for
        // a newly created channel.
        callChannel.setSound(defaultUri, new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build());

        // 创建通知渠道
        notificationManager.createNotificationChannel(callChannel);
    }

    /**
     * Plays the ring and vibration without any notification, reusing the cached objects. A second
     * call while the ring is already playing leaves the sound alone and only replaces the running
     * vibration pattern.
     */
    public static void startRingAndVibrate(Context context){
        if(null==audioAttributes){
            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
        }
        if(null==ringtone) {
            Uri soundUri = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/raw/" + R.raw.call_ring);
            Ringtone newRingtone = RingtoneManager.getRingtone(context.getApplicationContext(), soundUri);
            newRingtone.setAudioAttributes(audioAttributes);
            // Looping is set only on API 28 and above; below that the ring plays through once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                newRingtone.setLooping(true);
            }
            ringtone = newRingtone;
        }
        if(null==vibrator){
            vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        //播放声音
        if (!ringtone.isPlaying()) ringtone.play();
        //震动
        if (vibrator.hasVibrator()) {
            // The values alternate wait and vibrate: 600 ms off, then 300 ms on, three times, for
            // 2700 ms per cycle.
            long[] pattern = { 600, 300, 600, 300, 600, 300 }; // 约3s
            // Repeat index 0 loops the whole pattern until stopRingAndVibrate cancels the
            // vibrator.
            vibrator.vibrate(pattern, 0, audioAttributes);

        }
    }

    public static void startCallRing(Context context) {
        if(ringing)return;

        ringing = true;

        // 检查是否具有通知权限
        if (NotificationUtils.areNotificationsEnabled(context)) {
            // The channel must exist before the notification is posted, because on API 26 and
            // later the notification takes its sound and importance from the channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createCallChannel(context); // 在通知前先创建 Channel
            }
            // On this one brand and model, the sound and vibration are also started directly,
            // alongside the notification.
            if ("realme".equals(AppVersionReader.getDeviceBrand())&&"RMX3125".equals(AppVersionReader.getDeviceModel())){
                //直接播放
                startRingAndVibrate(context);
            }

            //  创建通知管理器
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            // 创建点击通知后跳转的页面
            Intent intent = new Intent(context, MainActivity.class);
            // Tapping the notification opens MainActivity through this PendingIntent, which uses
            // request code 20.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 20,
                    intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT
            );

            // 创建通知，配置通知的 Channel
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName()+".call_ring");

            // 设置通知样式（包括内容、图标、行为等）
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentText("您有一个呼叫待接听")
                    .setContentTitle("被呼通知")
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    // 设置点击通知后的行为
                    .setContentIntent(pendingIntent);

            // FLAG_INSISTENT is added after build and makes the sound repeat until the
            // notification is cancelled or opened. Id 0 is the same id that stopCallRing cancels.
            Notification notification = builder.build();
            // 设置 FLAG_INSISTENT 标志，提示音持续重复
            notification.flags |= Notification.FLAG_INSISTENT;
            // 发出通知
            notificationManager.notify(0, notification);


        } else {
            // With notifications off, no channel sound can play, so the ring and vibration are
            // started directly.
            startRingAndVibrate(context);
        }



        //给定时器赋值
        if(timeoutTimer==null){
            // 3分钟创建定时
            long millisInFuture = 3 * 60 * 1000; // 总倒计时3分钟
            // The interval equals the total length, so the only work is done once, in onFinish,
            // 180000 ms after start.
            long countDownInterval = 180 * 1000; // 倒计时间隔3分钟
            timeoutTimer = new CountDownTimer(millisInFuture, countDownInterval) {
                public void onTick(long millisUntilFinished) {
                }
                // Ends an unanswered alert after three minutes through the same path as a manual
                // stop.
                public void onFinish() {
                    //取消通知和取消声音和震动
                    stopCallRing(context);
                }
            };

            // 启动定时器
            timeoutTimer.start();
        }

    }

    /**
     * 关闭响铃与震动。
     */
    public static void stopRingAndVibrate() {
        // The null checks let a stop run safely before any start has created these objects.
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * 关闭所有通知与计时器。
     */
    public static void stopCallRing(Context context) {
        if (!ringing) {
            return;
        }

        // Id 0 is cancelled only when notifications are enabled, matching the branch in
        // startCallRing that posted it.
        if(NotificationUtils.areNotificationsEnabled(context)){
            NotificationManagerCompat.from(context).cancel(0);
        }

        stopRingAndVibrate();

        //释放定时器
        if(null!=timeoutTimer){
            timeoutTimer.cancel();
            // Clearing the reference matters: startCallRing only creates and starts a timer when
            // this field is null.
            timeoutTimer=null;
        }

        // Cleared last, so a start that arrives during teardown is still refused until cleanup has
        // finished.
        ringing = false;

    }
}
