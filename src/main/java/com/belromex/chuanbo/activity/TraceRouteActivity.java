/*
 * Runs a traceroute to the host passed in the "hostname" extra and lists one row per hop. The
 * check button is wired to DiagnoseClickListener, which resets the views and, on a worker thread,
 * calls traceRouteIcmp or traceRouteLegacy depending on API level. Both methods turn output lines
 * into TraceRouteItem rows in the shared items list. Both store the final text in tracerouteResult
 * and re-enable the buttons on success or failure. The copy button copies that stored text.
 */
package com.belromex.chuanbo.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import adapter.TraceRouteAdapter;

import com.wandroid.traceroute.TraceRoute;
import com.belromex.chuanbo.R;

import java.util.ArrayList;
import java.util.List;

import model.TraceRouteItem;

import trace.TraceCallback;
import trace.TraceResult;
import trace.TraceRouteRunner;

public class TraceRouteActivity extends AppCompatActivity {

    private ListView resultList;

    /**
     * The views and fields without private access are read and written directly by
     * DiagnoseClickListener.
     */
    Button checkButton;

    Button copyButton;

    TextView resultText;

    private TextView serverInfo;

    TextView hostInfo;

    BaseAdapter resultAdapter;

    private ImageView backIcon;

    /**
     * Null means no finished run. The copy button ignores taps while it is null, and each new run
     * resets it.
     */
    String tracerouteResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.trace_route_activity);

        resultList = findViewById(R.id.check_list_view);
        backIcon = findViewById(R.id.back_iv);
        checkButton = findViewById(R.id.check_btn);
        copyButton = findViewById(R.id.copy_btn);
        resultText = findViewById(R.id.result_text_tv);
        hostInfo = findViewById(R.id.query_hostname_info_tv);
        serverInfo = findViewById(R.id.query_server_info_tv);

        Intent intent = getIntent();
        String hostname = intent.getStringExtra("hostname");
        String checkName = intent.getStringExtra("checkname");
        // If either extra is missing, string concatenation shows it as "null".
        serverInfo.setText(checkName + "(" + hostname + ")");

        // This one list is shared by the adapter, the click listener (which clears it) and the
        // trace callbacks (which append to it).
        final ArrayList<TraceRouteItem> items = new ArrayList<>();

        resultAdapter = new TraceRouteAdapter(this, items);
        resultList.setAdapter(resultAdapter);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TraceRouteActivity.this.finish();
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is copied before a run has finished or failed.
                if(tracerouteResult == null) {
                    return;
                }

                ClipboardManager clipboard = (ClipboardManager) TraceRouteActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("check_result", tracerouteResult);
                clipboard.setPrimaryClip(clip);

                Toast toast = Toast.makeText(getApplicationContext(), "检测结果已拷贝", Toast.LENGTH_LONG);
                toast.show();
            }
        });
        copyButton.setEnabled(false);
        // The listener captures this host and list, so every run traces the same host.
        checkButton.setOnClickListener(new DiagnoseClickListener(this, items, hostname));
    }

    /**
     * Registers a callback on the shared TraceRoute instance and then starts it with ICMP probes.
     * Output arrives in fragments, which are buffered into lines before parsing.
     */
    final void traceRouteIcmp(List<TraceRouteItem> items, String hostname) {
        // Holds the text of the line in progress until a fragment starting with a newline marks it
        // complete.
        StringBuffer lineBuf = new StringBuffer();
        TraceRoute traceRoute = TraceRoute.INSTANCE;
        traceRoute.setCallback(new TraceCallback() {
            @Override
            public void onUpdate(String str) {
                // 输出按片段到达，遇到换行时处理已缓存的一整行
                if(str.startsWith("\n")) {
                    String txt = lineBuf.toString();
                    if(txt.startsWith("traceroute")) {
                        hostInfo.setText(txt);
                    } else {
                        txt = txt.replaceAll("  ", " ")
                                .replaceAll(" ms ", "ms/")
                                .replaceAll(" ms", "ms");
                        String[] strings = txt.split(" ");
                        items.add(new TraceRouteItem(Integer.valueOf(strings[0]), strings[1], strings[2], strings[3]));
                        resultAdapter.notifyDataSetChanged();
                        // Scrolls to the newest hop.
                        resultList.setSelection(resultAdapter.getCount() - 1);
                    }

                    Log.d("TraceRoute", txt);

                    // The buffer is cleared before the new fragment is appended. Removing "\n "
                    // before "\n" also drops the space after the newline, so the next line starts
                    // with its hop number.
                    lineBuf.setLength(0);
                    str = str.replaceAll("\n ", "");
                    str = str.replaceAll("\n", "");
                }
                lineBuf.append(str);
            }

            @Override
            public void onSuccess(TraceResult result) {
                // The full output comes from the result object, not from the rows built line by
                // line.
                tracerouteResult = result.getOutput();
                Log.d("TraceRoute", "\ntraceroute finish");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultText.setText("诊断完成");

                        copyButton.setEnabled(true);
                        checkButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onFailed(int code, String reason) {
                Log.d("TraceRoute", "traceroute failed." + "code:" + code + ", reason:" + reason);
                // A failure still leaves text for the copy button.
                tracerouteResult = "traceroute failed." + "code:" + code + ", reason:" + reason;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultText.setText("诊断出错");
                        hostInfo.setText("code:" + code + "," + "reason:" + reason);
                        copyButton.setEnabled(true);
                        checkButton.setEnabled(true);
                    }
                });
            }
        });
        String[] params = {"traceroute", "-I", hostname};
        traceRoute.execute(params);
    }

    /**
     * Starts the legacy runner on the same host. Each update is handled as one complete line, with
     * no buffering.
     */
    final void traceRouteLegacy(List<TraceRouteItem> items, String hostname) {
        TraceRouteRunner traceroute = TraceRouteRunner.getInstance();
        traceroute.setCallback(new TraceCallback() {
            @Override
            public void onUpdate(String str) {
                Log.d("TraceRoute", str);
                if(str.startsWith("traceroute")) {
                    hostInfo.setText(str);
                } else {
                    String txt = str.replaceAll("  ", " ")
                            .replaceAll(" ms ", "ms/")
                            .replaceAll(" ms", "ms");
                    String[] strings = txt.split(" ");
                    items.add(new TraceRouteItem(Integer.valueOf(strings[0]), strings[1], "", strings[2]));
                    resultAdapter.notifyDataSetChanged();
                    resultList.setSelection(resultAdapter.getCount() - 1);
                }
            }

            @Override
            public void onSuccess(TraceResult result) {
                tracerouteResult = result.getOutput();
                Log.d("TraceRoute", "\ntraceroute finish");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultText.setText("诊断完成");

                        copyButton.setEnabled(true);
                        checkButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onFailed(int code, String reason) {
                Log.d("TraceRoute", "traceroute failed." + "code:" + code + ", reason:" + reason);
                tracerouteResult = "traceroute failed." + "code:" + code + ", reason:" + reason;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultText.setText("诊断出错");
                        hostInfo.setText("code:" + code + "," + "reason:" + reason);
                        copyButton.setEnabled(true);
                        checkButton.setEnabled(true);
                    }
                });
            }
        });
        traceroute.start(30, hostname);
    }
}
