/*
 * Runs a traceroute on the calling worker thread by sending single pings with a growing TTL
 * through PingUtil. Every line is kept in a local builder and also posted to one shared callback
 * on the main looper. Each run ends with exactly one onSuccess or one onFailed.
 */
package trace;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.PingUtil;

/**
 * Android 10 以前的路由追踪：TTL 从 1 递增发送 ping。
 * onUpdate 先给出以 "traceroute" 开头的标题行，再逐跳给出 "跳数 IP 耗时" 行，回调都在主线程。
 */
public class TraceRouteRunner {
    private static final TraceRouteRunner INSTANCE = new TraceRouteRunner();
    private static final Pattern FROM = Pattern.compile("(?:[Ff]rom) ([^ :]+)");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TraceCallback callback;

    public static TraceRouteRunner getInstance() {
        return INSTANCE;
    }

    public void setCallback(TraceCallback callback) {
        this.callback = callback;
    }

    /** 阻塞到追踪结束，在工作线程调用 */
    public void start(int maxHops, String host) {
        // Read once at the start, so a setCallback call during a run does not redirect this run's
        // updates.
        final TraceCallback cb = callback;
        StringBuilder output = new StringBuilder();
        emit(cb, output, "traceroute to " + host + ", " + maxHops + " hops max");
        for (int ttl = 1; ttl <= maxHops; ttl++) {
            long begin = SystemClock.elapsedRealtime();
            // -c 1 sends one packet, -W 1 waits at most one second, and -t sets the TTL to the hop
            // number.
            String result = PingUtil.execute("ping -c 1 -W 1 -t " + ttl + " " + host);
            if (result == null) {
                // A failure ends the run with no onSuccess; lines already emitted have still been
                // delivered.
                mainHandler.post(() -> cb.onFailed(-1, "ping 无法执行"));
                return;
            }
            long elapsed = SystemClock.elapsedRealtime() - begin;
            Matcher matcher = FROM.matcher(result);
            if (!matcher.find()) {
                emit(cb, output, ttl + " * *");
                continue;
            }
            emit(cb, output, ttl + " " + matcher.group(1) + " " + elapsed + " ms");
            // A " bytes from " line means the destination itself answered, so the trace stops
            // there. Otherwise it runs up to maxHops, and a maxHops below 1 yields only the title
            // line.
            if (!PingUtil.parseResult(result).isEmpty()) {
                break;
            }
        }
        final TraceResult traceResult = new TraceResult(output.toString());
        mainHandler.post(() -> cb.onSuccess(traceResult));
    }

    private void emit(TraceCallback cb, StringBuilder output, String line) {
        output.append(line).append('\n');
        mainHandler.post(() -> cb.onUpdate(line));
    }
}
