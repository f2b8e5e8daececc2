/*
 * Process-wide singleton wrapping LocalBroadcastManager; send delivers an intent only to receivers
 * inside this app.
 */
package broadcast;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 应用内广播，MainActivity 注册的接收器据此更新页面
 */
public class BroadcastHelper {
    /**
     * volatile makes the double-checked locking below hand other threads a fully built instance.
     */
    private static volatile BroadcastHelper instance;
    private final LocalBroadcastManager manager;

    private BroadcastHelper(Context context) {
        // Uses the application context, so the singleton does not keep the first caller's
        // activity. Contexts passed on later calls are ignored.
        manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    public static BroadcastHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (BroadcastHelper.class) {
                if (instance == null) {
                    instance = new BroadcastHelper(context);
                }
            }
        }
        return instance;
    }

    public void send(Intent intent) {
        manager.sendBroadcast(intent);
    }
}
