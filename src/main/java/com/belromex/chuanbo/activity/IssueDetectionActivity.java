/*
 * Shows a fixed list of service checks and tests them on demand. Tapping a row opens
 * TraceRouteActivity for that host. The check button runs every item one after another on a
 * background thread: port -1 items are pinged, and the rest use AppVersionReader.isConnectable.
 * Each finished item refreshes the list through the UI thread. Once all items are done, a summary
 * of the failed item ids is shown and can be copied.
 */
package com.belromex.chuanbo.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import adapter.CheckListAdapter;

import com.belromex.chuanbo.R;

import enums.CheckStatus;

import java.util.ArrayList;
import java.util.List;

import model.CheckItem;

import app.util.AppVersionReader;
import utils.PingUtil;

public class IssueDetectionActivity extends AppCompatActivity {

    private ListView checkList;

    private TextView resultText;

    private TextView resultLabel;

    private Button checkButton;

    private Button copyButton;

    private ImageView backIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.issue_detection_activity);

        checkList = findViewById(R.id.check_list_view);
        backIcon = findViewById(R.id.back_iv);
        checkButton = findViewById(R.id.check_btn);
        copyButton = findViewById(R.id.copy_btn);
        resultLabel = findViewById(R.id.result_label_tv);
        resultText = findViewById(R.id.result_text_tv);

        // 端口为 -1 的服务使用 ping 检测，其余检测端口连通性
        List<CheckItem> items = new ArrayList<>();
        // The ids feed the failure summary as hex digits. Ids below 16 each give one character, so
        // 10, 11 and 12 appear as a, b and c.
        items.add(new CheckItem(1, "基础服务", "springcloud.service-host.example", 8221, CheckStatus.UNDEFINED));
        items.add(new CheckItem(2, "音视频基础服务", "avws.service-host.example", 9988, CheckStatus.UNDEFINED));
        items.add(new CheckItem(3, "音视频投流服务", "203.0.113.10", -1, CheckStatus.UNDEFINED));
        items.add(new CheckItem(4, "文件资源服务", "minio.service-host.example", 9000, CheckStatus.UNDEFINED));
        items.add(new CheckItem(5, "气象服务", "cfdt2.weather-host.example", 80, CheckStatus.UNDEFINED));
        items.add(new CheckItem(6, "海图服务", "haitu.service-host.example", 8081, CheckStatus.UNDEFINED));
        items.add(new CheckItem(7, "图层服务", "layer.layer-host.example", 80, CheckStatus.UNDEFINED));
        items.add(new CheckItem(8, "更新服务", "appdown.service-host.example", 9535, CheckStatus.UNDEFINED));
        items.add(new CheckItem(9, "问题收集服务", "android.bugly.qq.com", -1, CheckStatus.UNDEFINED));
        items.add(new CheckItem(10, "推送服务1", "getui.com", -1, CheckStatus.UNDEFINED));
        items.add(new CheckItem(11, "推送服务2", "gepush.com", -1, CheckStatus.UNDEFINED));
        items.add(new CheckItem(12, "推送服务3", "getui.net", -1, CheckStatus.UNDEFINED));

        // The adapter and the worker thread share the same items list. Status changes made on the
        // worker only reach the screen through the runOnUiThread refreshes further down.
        BaseAdapter adapter = new CheckListAdapter(IssueDetectionActivity.this, items);
        checkList.setAdapter(adapter);
        checkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter was built from, so rows and items
                // line up.
                CheckItem item = items.get(position);
                Intent intent = new Intent(IssueDetectionActivity.this, TraceRouteActivity.class);
                intent.putExtra("hostname", item.getHost());
                intent.putExtra("checkname", item.getName());
                startActivity(intent);
            }
        });
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IssueDetectionActivity.this.finish();
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever the result text shows, which is the latest summary once a run
                // has finished.
                ClipboardManager clipboard = (ClipboardManager) IssueDetectionActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("check_result", resultText.getText());
                clipboard.setPrimaryClip(clip);

                Toast toast = Toast.makeText(getApplicationContext(), "检测结果已拷贝", Toast.LENGTH_LONG);
                toast.show();
            }
        });
        // Stays disabled until the first run produces a summary.
        copyButton.setEnabled(false);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling both buttons keeps a second run from starting over this one. They are
                // enabled again only in the final UI step, and the old result is hidden meanwhile.
                copyButton.setEnabled(false);
                checkButton.setEnabled(false);
                resultLabel.setVisibility(View.GONE);
                resultText.setVisibility(View.GONE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // All items are marked as checking first, followed by one refresh, so
                        // every row shows progress before the slow checks begin.
                        for (CheckItem item : items) {
                            item.setStatus(CheckStatus.CHECKING);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                        StringBuilder failedSet = new StringBuilder();
                        // 1000 * 120 gives 120000 ms, which both kinds of check receive as their
                        // timeout. Because items run one after another, each unreachable host adds
                        // its own wait.
                        int connTimeoutInMillisecond = 1000 * 120;
                        for (CheckItem item : items) {
                            boolean checkResult = false;
                            if(item.getPort() == -1) {
                                String host = item.getHost();
                                String pingResult = PingUtil.execute(PingUtil.createPingCommand(1, connTimeoutInMillisecond, host));
                                // Any non-null, non-empty parsed ping output counts as reachable.
                                pingResult = PingUtil.parseResult(pingResult);
                                if(pingResult != null && !"".equals(pingResult)) {
                                    checkResult = true;
                                }
                            } else {
                                checkResult = AppVersionReader.isConnectable(item.getHost(), item.getPort(), connTimeoutInMillisecond);
                            }
                            CheckStatus status;
                            if(checkResult) {
                                status = CheckStatus.NORMAL;
                            } else {
                                // Hex ids are appended with no separator. For example, if items 3
                                // and 10 fail, the summary is "3a".
                                failedSet.append(Integer.toHexString(item.getId()));
                                status = CheckStatus.ABNORMAL;
                            }
                            item.setStatus(status);
                            // Refreshing after each item lets the rows update one by one as
                            // results arrive.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }

                        final String summary;
                        // An empty builder means every check passed, so the fixed success text is
                        // shown instead of ids.
                        if(failedSet.length() == 0) {
                            summary = "正常";
                        } else {
                            summary = failedSet.toString();
                        }
                        // Restores the result views and both buttons only after the whole loop has
                        // finished.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resultLabel.setVisibility(View.VISIBLE);
                                resultText.setText(summary);
                                resultText.setVisibility(View.VISIBLE);
                                copyButton.setEnabled(true);
                                checkButton.setEnabled(true);
                            }
                        });
                    }
                }).start();

            }
        });
    }
}
