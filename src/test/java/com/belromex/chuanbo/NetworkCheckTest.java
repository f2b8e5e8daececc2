/*
 * Drives the issue-detection screen from the main activity, the traceroute screen from one of its
 * rows, and the ping and legacy traceroute helpers beneath them. The check test opens real
 * loopback ports so that some services connect and others fail, then reads the joined numbers of
 * the failed ones. The screen tests click a button and then poll with TestSupport.await, because
 * the checks run off the main thread and report back through the main looper.
 */
package com.belromex.chuanbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belromex.chuanbo.activity.IssueDetectionActivity;
import com.belromex.chuanbo.activity.MainActivity;
import com.belromex.chuanbo.activity.TraceRouteActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import enums.CheckStatus;
import model.CheckItem;
import model.TraceRouteItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import trace.TraceCallback;
import trace.TraceResult;
import trace.TraceRouteRunner;
import utils.PingUtil;

/** The page's network check and traceroute screens; every host points at this machine. */
@RunWith(RobolectricTestRunner.class)
public class NetworkCheckTest {

    @Test
    public void checkRunNamesExactlyTheFailedServices() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openIssueDetectionWindow();
        // The main activity only fires an intent, so the screen is built from that same intent to
        // receive whatever extras it carries.
        Intent started = shadowOf(main).getNextStartedActivity();
        IssueDetectionActivity screen = Robolectric.buildActivity(IssueDetectionActivity.class, started).setup().get();
        ListView list = screen.findViewById(R.id.check_list_view);
        // Twelve rows, one per service; the port comment below numbers them from 1 in list order.
        assertEquals(12, list.getAdapter().getCount());

        // services 1, 4 and 6 listen; 2 (9988), 5 and 7 (80) and 8 (9535) do not; 3, 9-12 answer ping
        List<ServerSocket> listening = new ArrayList<>();
        // These bind to loopback only, with a backlog of 50; connections complete in the backlog
        // even though nothing calls accept.
        for (int port : new int[] {8221, 9000, 8081}) {
            listening.add(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        }
        // The sockets are closed in finally so that a timed-out wait still frees the ports for
        // later tests.
        try {
            ((Button) screen.findViewById(R.id.check_btn)).performClick();
            // The result line turns visible only when the whole run is over, so visibility is the
            // end signal.
            TestSupport.await(() -> screen.findViewById(R.id.result_text_tv).getVisibility() == View.VISIBLE);
        } finally {
            for (ServerSocket socket : listening) {
                socket.close();
            }
        }
        // Failed service numbers are joined without separators: 2, 5, 7 and 8 give "2578".
        assertEquals("2578", ((TextView) screen.findViewById(R.id.result_text_tv)).getText().toString());
        // Row 0 is service 1, whose port is open; row 1 is service 2 on 9988, which is closed.
        assertEquals(CheckStatus.NORMAL, ((CheckItem) list.getAdapter().getItem(0)).getStatus());
        assertEquals(CheckStatus.ABNORMAL, ((CheckItem) list.getAdapter().getItem(1)).getStatus());
        assertTrue(screen.findViewById(R.id.copy_btn).isEnabled());
        // Taps the shown word the way a user would, rather than calling finish directly.
        TestSupport.tapWord(screen, "返回");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void traceRouteToAServiceListsItsHops() throws Exception {
        IssueDetectionActivity checks = Robolectric.buildActivity(IssueDetectionActivity.class).setup().get();
        ListView list = checks.findViewById(R.id.check_list_view);
        // Position 8 is the ninth row, one of the ping services; the click alone starts the
        // traceroute screen.
        list.performItemClick(null, 8, 8);
        Intent started = shadowOf(checks).getNextStartedActivity();
        // The intent carries that row's hostname in the hostname extra.
        assertEquals("android.bugly.qq.com", started.getStringExtra("hostname"));
        TraceRouteActivity screen = Robolectric.buildActivity(TraceRouteActivity.class, started).setup().get();
        // The header shows the service's label with its hostname in parentheses.
        assertEquals("问题收集服务(android.bugly.qq.com)", ((TextView) screen.findViewById(R.id.query_server_info_tv)).getText().toString());

        ((Button) screen.findViewById(R.id.check_btn)).performClick();
        TextView result = screen.findViewById(R.id.result_text_tv);
        // Waits for the in-progress text to change, then requires the finished text rather than a
        // failure.
        TestSupport.await(() -> !"诊断中...".equals(result.getText().toString()));
        assertEquals("诊断完成", result.getText().toString());
        // The hostname resolves to this machine, so the header shows 127.0.0.1.
        assertTrue(((TextView) screen.findViewById(R.id.query_hostname_info_tv)).getText().toString()
                .startsWith("traceroute to android.bugly.qq.com (127.0.0.1)"));
        ListView hops = screen.findViewById(R.id.check_list_view);
        // A target on this machine is reached at the first hop, so there is exactly one row.
        assertEquals(1, hops.getAdapter().getCount());
        TraceRouteItem hop = (TraceRouteItem) hops.getAdapter().getItem(0);
        assertEquals(Integer.valueOf(1), hop.getHop());
        assertEquals("(127.0.0.1)", hop.getIp());
        // Three round-trip times joined by slashes, such as 0.051ms/0.040ms/0.047ms; the message
        // argument shows the real value on failure.
        assertTrue(hop.getTime(), hop.getTime().matches("[0-9.]+ms/[0-9.]+ms/[0-9.]+ms"));
        TestSupport.tapWord(screen, "返回");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pingResultOnlyWithAReply() {
        // A real ping to loopback; parseResult keeps the reply line.
        String reply = PingUtil.execute(PingUtil.createPingCommand(1, 2000, "127.0.0.1"));
        assertTrue(PingUtil.parseResult(reply).contains("bytes from 127.0.0.1"));
        // This output has a header and statistics but 0 received, so it has no reply line and the
        // result is empty.
        assertEquals("", PingUtil.parseResult("PING 10.0.0.1 (10.0.0.1) 56(84) bytes of data.\n\n"
                + "--- 10.0.0.1 ping statistics ---\n1 packets transmitted, 0 received, 100% packet loss, time 0ms\n"));
        // A command that cannot run gives no reply either, so the result is the same empty string.
        assertEquals("", PingUtil.parseResult(PingUtil.execute("no-such-command-here")));
    }

    @Test
    public void legacyTraceRouteGivesHeaderThenHopIpTimeLines() throws Exception {
        List<String> lines = new ArrayList<>();
        // A one-element array lets the anonymous callback store into it; whichever of success or
        // failure arrives first ends the wait.
        String[] output = new String[1];
        TraceRouteRunner runner = TraceRouteRunner.getInstance();
        runner.setCallback(new TraceCallback() {
            @Override
            public void onUpdate(String text) {
                lines.add(text);
            }

            @Override
            public void onSuccess(TraceResult result) {
                output[0] = result.getOutput();
            }

            @Override
            public void onFailed(int code, String reason) {
                output[0] = "failed " + reason;
            }
        });
        // start runs on its own thread so that await can keep idling the main looper in the
        // meantime.
        Thread worker = new Thread(() -> runner.start(5, "127.0.0.1"));
        worker.start();
        TestSupport.await(() -> output[0] != null);
        // Exactly the header line and one hop line arrive through onUpdate.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("traceroute to 127.0.0.1"));
        assertTrue(lines.get(1), lines.get(1).matches("1 127\\.0\\.0\\.1 \\d+ ms"));
        // The success output is every update line with a newline after each; a failure would
        // instead hold "failed" plus the reason and not match.
        assertEquals(lines.get(0) + "\n" + lines.get(1) + "\n", output[0]);
    }
}
