/*
 * Stand-in for the Getui push SDK (com.igexin.sdk), which no registry serves. The push server is
 * not rebuilt: only the members this app calls, see README "Stand-ins".
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
