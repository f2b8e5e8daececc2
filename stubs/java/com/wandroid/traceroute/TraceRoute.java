/*
 * Stand-in for the native traceroute library com.wandroid.traceroute, which no registry serves.
 * It runs the traceroute command that args names on this machine and streams its output in
 * pieces: each piece that starts a new line begins with "\n". Callbacks run on the main thread.
 */
package com.wandroid.traceroute;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import trace.TraceCallback;
import trace.TraceResult;

public final class TraceRoute {
    /** the shared instance */
    public static final TraceRoute INSTANCE = new TraceRoute();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TraceCallback callback;

    /** sets the callback */
    public void setCallback(TraceCallback callback) {
        this.callback = callback;
    }

    /** runs the command line in args and blocks until it ends */
    public void execute(String[] args) {
        final TraceCallback cb = callback;
        StringBuilder output = new StringBuilder();
        try {
            Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                boolean first = true;
                while ((line = reader.readLine()) != null) {
                    final String piece = first ? line : "\n" + line;
                    first = false;
                    output.append(line).append('\n');
                    mainHandler.post(() -> cb.onUpdate(piece));
                }
            }
            int code = process.waitFor();
            if (code != 0) {
                final String reason = output.toString().trim();
                mainHandler.post(() -> cb.onFailed(code, reason));
                return;
            }
            mainHandler.post(() -> cb.onUpdate("\n"));
            final TraceResult result = new TraceResult(output.toString());
            mainHandler.post(() -> cb.onSuccess(result));
        } catch (IOException e) {
            mainHandler.post(() -> cb.onFailed(-1, String.valueOf(e.getMessage())));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            mainHandler.post(() -> cb.onFailed(-2, "interrupted"));
        }
    }
}
