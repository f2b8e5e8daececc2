/*
 * Runs the app's update flow in an overlay window inflated into the given parent view.
 * startUpdateCheck and checkUpdate query the version service through AppDownloadManager; view work
 * is posted with runOnUiThread, while the lookups run on the calling thread. An open window sets
 * the volatile updating flag, and dismissView clears it. When the update button is pressed, a new
 * thread downloads and merges the package. The shared listener reports back by advancing the
 * progress bar or by putting a message and retry button in the view fields that showVersionInfo
 * binds.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belromex.chuanbo.R;
import com.belromex.chuanbo.entity.VersionDesc;
import com.belromex.chuanbo.view.NumberProgressBar;

import app.download.AppDownloadManager;

import app.util.FileUtils;
import app.util.AppVersionReader;
import app.util.ToastUtil;
import app.util.FileSizeFormatter;
import app.util.Md5Utils;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

/**
 * Update window shown on top of the parent view.
 * The close button interrupts a running download thread and dismisses the window.
 */
public class UpdateWindow {

    private Activity activity;
    private ViewGroup parentView;
    private LinearLayout updateView;
    private AppDownloadManager updateApi;
    /**
     * Holds the most recent download thread, so cancelDownload can interrupt it; each press of the
     * update button replaces it.
     */
    private Thread downloadThread = null;
    /**
     * Read and written from the calling thread, from download threads through dismissView and from
     * the UI thread, so it is volatile; true means a window is already shown or being built.
     */
    private volatile boolean updating = false;
    /**
     * Created once and passed to every download, so its callbacks act on whichever view fields are
     * bound when they fire.
     */
    private final AppDownloadManager.DownloadListener listener;

    // view
    private LinearLayout loadingLayout;
    private LinearLayout versionInfoLayout;
    private NumberProgressBar progressBar;
    private Button updateButton;
    private TextView messageText;

    /**
     * Only stores its arguments and builds the listener; no view is added until one of the check
     * methods runs.
     */
    public UpdateWindow(final Activity activity, ViewGroup parentView, AppDownloadManager updateApi) {
        this.activity = activity;
        this.parentView = parentView;
        this.updateApi = updateApi;
        // Every failure callback goes through showMessage. That hides the progress bar and brings
        // back the update button, so the user can retry from the same window.
        this.listener = new AppDownloadManager.DownloadListener() {
            @Override
            public void onChunkFailed(Integer chunkIndex, Exception e) {
                showMessage("下载更新资源包出错，请稍后再试!");
            }

            @Override
            public void onChunkProgress(Integer chunkIndex, final Integer chunkCount) {
                // Runs on the UI thread because the progress bar is a view; the null check covers
                // a window that was dismissed before the post ran.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar == null) {
                            return;
                        }
                        // The bar's tag holds the count of chunks done so far, and each call adds
                        // one. With no tag the count starts at 1, so the first call with
                        // chunkCount 8 gives 1/8*100 = 12.
                        Integer downloadedChunkCount = 1;
                        Object progressTag = progressBar.getTag();
                        if (progressTag != null) {
                            downloadedChunkCount = (Integer) progressTag;
                            ++ downloadedChunkCount;
                        }
                        // Float division keeps the fraction before scaling. For example, tag 3
                        // becomes 4, and with chunkCount 8 that gives 4/8*100 = 50.
                        int progress = (int) ((float)downloadedChunkCount / chunkCount * 100);
                        progressBar.setProgress(progress);
                        progressBar.setTag(downloadedChunkCount);
                    }
                });
            }

            @Override
            public void onChunkTimeout(Integer chunkIndex, Exception e) {
                showMessage("下载更新资源包超时，请稍后再试!");
            }

            @Override
            public void onHttpError(Integer chunkIndex, Integer statusCode) {
                showMessage("下载更新资源包请求出错，请稍后再试!");
            }

            @Override
            public void onChunkCorrupted(Integer chunkIndex) {
                showMessage("下载更新资源包片段校验失败，请再次尝试升级，如果问题仍然存在，请联系我们");
            }

            @Override
            public void onFileCorrupted() {
                showMessage("合并更新资源包校验失败，请再次尝试升级，如果问题仍然存在，请联系我们");
            }

            @Override
            public void onMergeFailed(Exception e) {
                showMessage("合并更新资源包出错，请再次尝试升级，如果问题仍然存在，请联系我们");
            }

            @Override
            public void onDownloadFinished(String packageType) {

                // For a package type that is neither "apk" nor "zip", nothing happens and the
                // window stays open.
                if ("apk".equals(packageType)) {
                    ToastUtil.show(activity, "下载完成，请安装最新版本");
                    dismissView();
                } else if ("zip".equals(packageType)) {
                    // commit writes synchronously, so both flags are stored before the activity is
                    // recreated below.
                    SharedPreferences.Editor editor = activity.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("restoreState", false);
                    editor.putBoolean("reload_h5", true);
                    editor.commit();
                    dismissView();
                    // Recreating the activity is posted after dismissView, so it runs after the
                    // window's removal on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.recreate();
                            ToastUtil.show(activity, "更新完成");
                        }
                    });
                }
            }

            @Override
            public void onShardingFailed(Integer chunkCount) {
                showMessage("更新资源包分片校验未通过，请再次尝试升级，如果问题仍然存在，请联系我们");
            }
        };
    }

    /**
     * Adds a fresh layout each call. Callers reach it only after setting updating, so a second
     * window is not stacked while one is open.
     */
    private void addUpdateView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout updateView = (LinearLayout) inflater.inflate(R.layout.update_window, parentView, false);
        parentView.addView(updateView);
        this.updateView = updateView;
        // A posted add can run after the previous window's dismissView, so its sections are let go
        // here and looked up again in this window.
        loadingLayout = null;
        versionInfoLayout = null;
    }

    /**
     * Returns the versionCode read from the locally stored H5 version JSON. It returns null after
     * logging and showing a toast if the file is missing, can't be read, isn't a JSON object or
     * lacks versionCode.
     */
    private Integer fetchH5Version(Context context) {
        String version;
        try {
            version = FileUtils.readH5Version(context);
        } catch (FileNotFoundException e) {
            Log.e("UpdateWindow", "未能获取h5版本信息，异常", e);
            ToastUtil.show(context, "未能获取h5版本信息!");
            return null;
        } catch (Exception e) {
            Log.e("UpdateWindow", "获取h5版本信息出错", e);
            ToastUtil.show(context, "获取h5版本信息出错!");
            return null;
        }
        JsonObject versionJson;
        try {
            versionJson = JsonParser.parseString(version).getAsJsonObject();
        } catch (Exception e) {
            Log.e("UpdateWindow", "解析h5版本数据出错", e);
            ToastUtil.show(context, "解析h5版本信息出错!");
            return  null;
        }
        if (versionJson.has("versionCode")) {
            return versionJson.get("versionCode").getAsInt();
        } else {
            ToastUtil.show(context, "解析h5版本信息出错,格式有误!");
            return  null;
        }
    }

    /**
     * Looks up both sections lazily from the current updateView. Hiding the loading section does
     * not reveal the version info; showVersionInfo does that itself.
     */
    private void showLoading(boolean show) {
        if (loadingLayout == null) {
            loadingLayout = updateView.findViewById(R.id.loading_ll);
        }
        if (versionInfoLayout == null) {
            versionInfoLayout = updateView.findViewById(R.id.version_info_ll);
        }
        if (show) {
            // The version info and loading sections are not shown together; the version section is
            // hidden whenever loading is shown.
            if (versionInfoLayout.getVisibility() == View.VISIBLE) {
                versionInfoLayout.setVisibility(View.GONE);
            }
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Safe to call from any thread, because the view changes are posted to the UI thread.
     */
    private void showMessage(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The window may have been closed before this runs.
                if (messageText == null) {
                    return;
                }
                messageText.setText(message);
                progressBar.setVisibility(View.GONE);
                messageText.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 显示版本信息
     * @param versionDesc 版本描述
     * @param progress 已下载的分片数，-1 表示尚未下载
     */
    private void showVersionInfo(final VersionDesc versionDesc, int progress) {
        // Expects updateView to be set already, so it must run after addUpdateView in the same
        // UI-thread task.
        if (versionInfoLayout == null) {
            versionInfoLayout = updateView.findViewById(R.id.version_info_ll);
        }
        if (versionInfoLayout.getVisibility() == View.GONE) {
            versionInfoLayout.setVisibility(View.VISIBLE);
        }
        // 绑定view
        progressBar = updateView.findViewById(R.id.number_progress_bar);
        // These fields are shared with the listener and showMessage, and dismissView clears them
        // again.
        messageText = updateView.findViewById(R.id.msg_tv);
        updateButton = updateView.findViewById(R.id.update_btn);
        ImageView closeButton = updateView.findViewById(R.id.uw_close_btn);
        TextView updateDescTextView = updateView.findViewById(R.id.update_info_tv);
        TextView updateSizeTextView = updateView.findViewById(R.id.version_size_value_tv);
        TextView versionNameTextView = updateView.findViewById(R.id.version_info_value_tv);
        TextView versionTitleFlag = updateView.findViewById(R.id.version_title_flag_tv);
        // 填充值
        updateSizeTextView.setText(FileSizeFormatter.format(versionDesc.getSize()));
        versionNameTextView.setText(versionDesc.getNvn());
        updateDescTextView.setText(versionDesc.getD());
        // 显示apk或h5的更新
        versionTitleFlag.setText(
            "apk".equals(versionDesc.getFf())
            ? "APP": "H5"
        );
        // 进度条处理
        if (progress != -1) {
            // For example, resuming with 3 of 8 chunks done gives 3/8*100 = 37 (truncated).
            int percent = (int) ((float) progress / versionDesc.getDn() * 100);
            progressBar.setProgress(percent);
            // Seeding the tag with the resumed count lets onChunkProgress continue from 4 instead
            // of restarting at 1.
            progressBar.setTag(progress);
            updateButton.setText("继续升级");
        } else {
            updateButton.setText("升级");
        }
        // 点击事件
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDownload();
            }
        });
        // Each press starts a new thread, passing the file id, type, chunk count and a value named
        // fm, together with the shared listener.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the button so it can't be pressed again while downloading; failure
                // callbacks show it again through showMessage.
                v.setVisibility(View.GONE);
                messageText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                downloadThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updateApi.downloadAndMerge(
                                versionDesc.getFi(),
                                versionDesc.getFf(),
                                versionDesc.getDn(),
                                versionDesc.getFm(),
                                listener
                            );
                        } catch (InterruptedIOException e) {
                            // An InterruptedIOException is reported as a paused download with a
                            // toast, not as an error message in the window.
                            Log.e("UpdateWindow", "", e);
                            ToastUtil.show(activity, "下载已暂停!");
                        } catch (Exception e) {
                            Log.e("UpdateWindow", "", e);
                            showMessage("发生未知错误，错误详情: " + e.getMessage());
                        }
                    }
                });
                downloadThread.start(); // new thread
            }
        });
    }

    /**
     * May be called from any thread; only the view removal is posted to the UI thread.
     */
    public void dismissView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (parentView != null) {
                    parentView.removeView(updateView);
                    updateView = null;
                }
            }
        });
        // These fields are cleared right away on the calling thread, while removing the view is
        // posted to the UI thread; addUpdateView clears the sections again for the next window.
        // Resetting updating lets the next check open a new window.
        loadingLayout = null;
        versionInfoLayout = null;
        progressBar = null;
        messageText = null;
        updateButton = null;
        updating = false;
    }

    /**
     * 取消下载
     */
    public void cancelDownload() {
        // The thread is interrupted only if it isn't already marked interrupted; the window is
        // dismissed either way.
        if (downloadThread != null && !downloadThread.isInterrupted()) {
            downloadThread.interrupt();
        }
        dismissView();
    }

    /**
     * Lets callers skip starting a check while a window is shown or being prepared.
     */
    public boolean isUpdating() { return updating; }

    /**
     * Silent variant of the check: it fails without toasts or a loading view. It shows the window
     * only when the server reports an available update whose fm value differs from the one last
     * stored in preferences.
     */
    public void checkUpdate() {
        // 获取app包名
        String appPackageName = activity.getPackageName();
        // 计算包名的md5
        String appIndex = Md5Utils.md5Bytes(appPackageName.getBytes(StandardCharsets.UTF_8));
        VersionDesc versionDesc;
        // 获取h5版本
        Integer h5Version = fetchH5Version(activity);
        // A missing H5 version returns early; fetchH5Version has already shown its own toast.
        if (h5Version == null) {
            return;
        }
        // 获取app版本
        Integer appVersionCode = AppVersionReader.getVersionCode(activity);
        try {
            // 获取服务器版本描述
            versionDesc = updateApi.fetchVersionDesc(
                appIndex,
                appVersionCode,
                h5Version,
                "1"
            );
        } catch (JsonSyntaxException | IllegalArgumentException e) {
            Log.e("UpdateWindow", "", e);
            return;
        } catch (UnknownHostException e) {
            Log.e("UpdateWindow", "", e);
            return;
        } catch (SocketTimeoutException | SocketException e) {
            Log.e("UpdateWindow", "", e);
            return;
        } catch (Exception e) {
            Log.e("UpdateWindow", "", e);
            return;
        }
        // 解析版本信息
        if (versionDesc == null) {
            return;
        } else if (Integer.valueOf(1).equals(versionDesc.getVcs())) {
            // Codes 1 and 2, and any code other than 0, end the check silently; only 0 goes on to
            // show the window.
            return;
        } else if (Integer.valueOf(2).equals(versionDesc.getVcs())) {
            return;
        } else if (!Integer.valueOf(0).equals(versionDesc.getVcs())) {
            return;
        }
        // 判断是否上次经过检测的
        SharedPreferences versionPreferences = activity.getSharedPreferences("app_version", Context.MODE_PRIVATE);
        String lastUpdateId = versionPreferences.getString("new_version_file_id", "");
        String currUpdateId = versionDesc.getFm();
        // The same fm value as last time means this update was already offered, so it is not shown
        // again.
        if (lastUpdateId.equals(currUpdateId)) {
            return;
        }
        // save version info
        versionPreferences.edit().putString("new_version_file_id", versionDesc.getFm()).commit();
        // 已显示更新信息提示框，则不再显示
        if (updating) {
            return;
        }
        // The fm value is stored before the updating check. So an update found while another
        // window is open is still marked as seen and won't be offered again. Later, literal
        // backslash-n pairs in the description are turned into real line breaks before display.
        updating = true;
        // 修正更新描述格式
        versionDesc.setD(
            versionDesc.getD().replaceAll("\\\\n", "\n")
        );
        // fetch download progress
        final int progress = updateApi.getDownloadProgress(
            versionDesc.getFm(), versionDesc.getFf(), versionDesc.getDn()
        );
        // 显示对话框
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Adds the window and fills it in the same posted task, so showVersionInfo finds
                // updateView set.
                addUpdateView();
                showVersionInfo(versionDesc, progress);
            }
        });
    }

    /**
     * Interactive variant of the check. It shows a loading window first, then replaces it with the
     * version info, or dismisses it with a toast for each failure or status.
     */
    public void startUpdateCheck() {
        if (updating) {
            return;
        }
        // Set before the window is posted, so a second call made meanwhile returns at once.
        updating = true;
        // add dialog
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The loading view is posted, so it may appear only after the lookups below have
                // started on this thread.
                addUpdateView();
                showLoading(true);
            }
        });
        String appPackageName = activity.getPackageName();
        String appIndex = Md5Utils.md5Bytes(appPackageName.getBytes(StandardCharsets.UTF_8));
        VersionDesc versionDesc;
        // get h5 version code
        Integer h5Version = fetchH5Version(activity);
        if (h5Version == null) {
            // Each early exit calls dismissView, which removes the loading window and resets
            // updating so a later check can run.
            dismissView();
            return;
        }
        // get apk version code
        Integer appVersionCode = AppVersionReader.getVersionCode(activity);
        try {
            versionDesc = updateApi.fetchVersionDesc(
                appIndex,
                appVersionCode,
                h5Version,
                "1"
            );
        } catch (JsonSyntaxException | IllegalArgumentException e) {
            Log.e("UpdateWindow", "", e);
            ToastUtil.show(activity, "服务器响应格式错误，请稍后重试！");
            dismissView();
            return;
        } catch (UnknownHostException e) {
            Log.e("UpdateWindow", "", e);
            ToastUtil.show(activity, "无法连接到服务器，请检查你的网络连接！");
            dismissView();
            return;
        } catch (SocketTimeoutException | SocketException e) {
            Log.e("UpdateWindow", "", e);
            ToastUtil.show(activity, "网络连接超时，请检查您的网络状态！");
            dismissView();
            return;
        } catch (Exception e) {
            Log.e("UpdateWindow", "", e);
            ToastUtil.show(activity, "发生未知错误，错误详情: " + e.getMessage());
            dismissView();
            return;
        }
        // Status 0 means an update is available. Status 1 shows that a new version is being
        // prepared, 2 shows that this is the latest version, and any other value is treated as a
        // bad response.
        if (versionDesc == null) {
            ToastUtil.show(activity, "服务器响应格式错误，请稍后重试！");
            dismissView();
            return;
        } else if (Integer.valueOf(1).equals(versionDesc.getVcs())) {
            ToastUtil.show(activity, "新版本准备中!");
            dismissView();
            return;
        } else if (Integer.valueOf(2).equals(versionDesc.getVcs())) {
            ToastUtil.show(activity, "当前是最新版本!");
            dismissView();
            return;
        } else if (!Integer.valueOf(0).equals(versionDesc.getVcs())) {
            ToastUtil.show(activity, "服务器响应格式错误，请稍后重试！");
            dismissView();
            return;
        }
        // 修正更新描述格式
        versionDesc.setD(
            versionDesc.getD().replaceAll("\\\\n", "\n")
        );
        // fetch download progress
        final int progress = updateApi.getDownloadProgress(
            versionDesc.getFm(), versionDesc.getFf(), versionDesc.getDn()
        );
        // 显示对话框
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike checkUpdate, this reuses the window added earlier and only swaps the
                // loading section for the version info.
                showLoading(false);
                showVersionInfo(versionDesc, progress);
            }
        });
    }

}
