/*
 * Runs on the worker thread started by DiagnoseClickListener and picks one of the activity's two
 * trace methods by API level.
 */
package com.belromex.chuanbo.activity;

import android.os.Build;

class DiagnoseRunnable implements Runnable {

    final DiagnoseClickListener listener;

    DiagnoseRunnable(DiagnoseClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Android 9 以上使用 ICMP 方式，其余使用旧方式
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            listener.activity.traceRouteIcmp(listener.results, listener.hostname);
        } else {
            listener.activity.traceRouteLegacy(listener.results, listener.hostname);
        }
    }
}
