/*
 * Resets the trace-route screen and starts a background diagnosis when the check button is tapped.
 * It works directly on the package-private views and fields of TraceRouteActivity. It hands the
 * shared result list and host name on to DiagnoseRunnable.
 */
package com.belromex.chuanbo.activity;

import android.view.View;

import java.util.List;

class DiagnoseClickListener implements View.OnClickListener {

    final TraceRouteActivity activity;

    final List results;

    final String hostname;

    DiagnoseClickListener(TraceRouteActivity activity, List results, String hostname) {
        this.activity = activity;
        this.results = results;
        this.hostname = hostname;
    }

    @Override
    public void onClick(View v) {
        // Runs on the UI thread, so the views can be reset here before the worker thread starts.
        // Both buttons stay disabled until a trace callback turns them back on.
        activity.resultText.setText("诊断中...");
        activity.copyButton.setEnabled(false);
        activity.checkButton.setEnabled(false);
        activity.hostInfo.setText("");
        // Clearing the stored output makes the copy button a no-op until a new run stores fresh
        // output.
        activity.tracerouteResult = null;
        results.clear();
        activity.resultAdapter.notifyDataSetChanged();
        new Thread(new DiagnoseRunnable(this)).start();
    }
}
