/*
 * Shows a short toast from any thread: directly on the main thread, otherwise by posting to the
 * main looper.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 任意线程都可调用的提示，非主线程时切到主线程显示
 */
public class ToastUtil {
    public static void show(Context context, String text) {
        // Uses the application context, so a posted toast does not hold on to an activity that may
        // finish before it runs.
        final Context appContext = context.getApplicationContext();
        // Compares this thread's looper with the main looper to decide between showing now and
        // posting to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
