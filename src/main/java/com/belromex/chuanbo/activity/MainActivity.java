/*
 * Hosts a local HTML app in a WebView and serves as its native bridge: public methods marked
 * @JavascriptInterface are called from the page, and results go back by running `javascript:`
 * URLs. onCreate shows a consent panel until the user agrees, then initAndLoad configures the
 * WebView, checks its engine version and loads the page, either from saved state or from extracted
 * assets. File uploads and downloads are handed to FileDisposeService, which reports back through
 * local broadcasts that the receiver relays to page functions. Page-load completion, audio
 * routing, history clearing and recreation all pass through messageHandler on the main thread. A
 * background HandlerThread repeats the update check every four hours.
 */
package com.belromex.chuanbo.activity;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.webkit.WebViewClientCompat;

import com.google.gson.JsonObject;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.igexin.sdk.PushManager;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnPermissionsInterceptListener;
import com.luck.picture.lib.interfaces.OnRequestPermissionListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.belromex.chuanbo.R;
import com.belromex.chuanbo.application.CustomApplication;
import com.belromex.chuanbo.service.FileDisposeService;

import app.encoding.ByteEncoder;

import engine.PictureImageEngine;

import app.download.AppDownloadManager;
import app.download.CallRingHelper;

import app.rationale.PermissionRationale;

import qrcode.QrCodeEncoder;

import scan.ScanResultHelper;

import app.update.UpdateWindow;

import app.util.AppVersionReader;
import util.BitmapUtils;
import app.util.FileUtils;
import app.util.HarmonyOsUtils;
import app.util.PictureSelectorHelper;
import app.util.RandomStrings;
import app.util.ToastUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
  private WebView webView;
  private LinearLayout loadingLayout;
  private LinearLayout privacyPolicyLayout;
  private RelativeLayout homeLayout;
  private TextView privacyPolicyText;
  private Button agreeButton;
  private Button disagreeButton;
  private AudioManager audioManager;
  /**
   * Time of the last back press that showed the exit hint, in wall-clock ms. 0 means none yet.
   */
  private long lastBackPressTime = 0L;
  private IWXAPI wxApi;
  private Handler backgroundHandler;
  private String uploadToken;
  private UpdateWindow updateWindow;
  private BroadcastReceiver fileTaskReceiver;
  /**
   * Set by onPageStarted and read by onPageFinished to keep the loading layout visible for at
   * least 3 s. It stays -1 until the first page starts.
   */
  private long pageStartTime = -1L;
  // 是否不支持切换手机扬声器
  private boolean earpieceUnsupported = false;
  /**
   * Mode applied for speaker or handset routing. updateDeviceFlags recomputes it.
   */
  private int audioMode = AudioManager.MODE_IN_COMMUNICATION;
  /**
   * Read by getResources, which can run before onCreate assigns it. -1 means no saved choice, and
   * the 1.15 default then applies. It is volatile because page calls arrive off the main thread.
   */
  private volatile float fontScale = -1f;
  /**
   * Written by setSelectImgNum on a WebView thread and read when the gallery opens. A value of -1
   * is treated as 1.
   */
  private volatile int maxSelectNum = 9;
  /** 获取文件 */
  private final ActivityResultLauncher<Intent> fileChooserLauncher =
      registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(), this::handleFilePicked);

  /**
   * 用于当前 Android 线程的处理器。 一旦其线程退出，它将不再接收消息。 如果已经在线程中运行，可以调用 getLooper 返回当前线程的消息循环。
   * 此类方便地让代码在消息循环时运行。
   */
  @SuppressLint("HandlerLeak")
  private final Handler messageHandler = new Handler(Looper.myLooper()) {
    // Message codes: 0 marks the page as loaded, 1 routes audio with arg1 as the target, 5 clears
    // history and then releases a CountDownLatch in obj, and 6 recreates the activity. Any other
    // code is ignored.
    @SuppressLint("HandlerLeak")
    @Override
    public void handleMessage(@NonNull Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        // 数据加载完毕
        case 0:
          loadingLayout.setVisibility(View.GONE);
          webView.setVisibility(View.VISIBLE);
          // 开启升级检测功能
          startUpdateChecks();
          break;
        // 调整听筒或扬声器
        case 1:
          // arg1 0 selects the speaker and 1 the handset, both under audioMode. Anything else,
          // including the -1 from a failed parse, restores MODE_NORMAL and clears the routing.
          if (msg.arg1 == 0) {
            audioManager.setMode(audioMode);
            changeAudioDevice("speaker");
          } else if (msg.arg1 == 1) {
            audioManager.setMode(audioMode);
            changeAudioDevice("handset");
          } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            changeAudioDevice("normal");
          }
          // 设置为听筒模式,但因为系统原因无法切换时提示
          if (earpieceUnsupported && msg.arg1 == 1) {
            ToastUtil.show(getApplicationContext(), "鸿蒙系统无法切换听筒模式.");
          }
          break;
        // 清除历史记录
        case 5:
          // 清除webview历史记录
          webView.clearHistory();
          // 主线程消息已经处理完成,执行countDown
          ((CountDownLatch) msg.obj).countDown();
          break;
        // 重启activity
        case 6:
          MainActivity.this.recreate();
          break;
      }
    }
  };

  /**
   * 初始化WebView
   * @param savedInstanceState Bundle
   */
  @SuppressLint("AddJavascriptInterface")
  private void initAndLoad(Bundle savedInstanceState) {
    // 配置webview
    configureWebView();
    // 初始化相关
    initSdks();
    // The engine version is taken from the user agent. This must run after configureWebView so
    // that the settings in use are the configured ones.
    String versionName = AppVersionReader.extractWebViewVersion(webView.getSettings().getUserAgentString());
    // 不满足最低版本条件时提示
    if (!isWebViewVersionSupported(versionName, 63)) {
      // On an old engine the method stops before the JS interface is added and before any page
      // loads. The WebView stays hidden behind the loading layout.
      ToastUtil.show(getApplicationContext(), "webview版本过低，无法正常使用，version=" + versionName);
      return;
    }
    // 注册供js调用的接口
    webView.addJavascriptInterface(this, "java_api");
    // 重载界面
    if (savedInstanceState != null) {
      // The state bundle is non-null only when onCreate did not choose to skip restoring.
      // Restoring replaces loading the local page.
      webView.restoreState(savedInstanceState);
    } else {
      loadLocalPage();
    }
  }

  /** 初始化SDKS */
  private void initSdks() {
    // 通过WXAPIFactory创建IWXAPI的实例
    wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);

    PushManager.getInstance().initialize(this);
  }

  /**
   * 处理选择的文件并提交上传任务
   * @param activityResult ActivityResult
   */
  private void handleFilePicked(ActivityResult activityResult) {
    // A cancelled picker or a result with no URI leaves the upload untouched. The token saved by
    // openFileUpload is then not used.
    if (activityResult.getResultCode() != RESULT_OK) {
      return;
    }
    Intent data = activityResult.getData();
    if (data == null || data.getData() == null) {
      return;
    }
    Uri fileUri = data.getData();
    // 提交前台服务上传任务
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The service receives the picked document URI and the token stored by openFileUpload. Below
      // API 26 nothing is started and the pick is dropped.
      Intent serviceIntent = new Intent(this, FileDisposeService.class);
      serviceIntent.setAction("upload_start_action");
      serviceIntent.putExtra("token", uploadToken);
      serviceIntent.setData(fileUri);
      startForegroundService(serviceIntent);
    }
  }

  /** 加载界面资源 */
  private void loadLocalPage() {
    // The extracted page package is tied to the app version code stored under `app_version_code`.
    // A newer installed version discards it, so the bundled `html.zip` is extracted again.
    SharedPreferences sp = getSharedPreferences("app_version", Context.MODE_PRIVATE);
    // 读取上一次H5安装包时的版本号
    int lastVersionCode = sp.getInt("app_version_code", -1);
    // 获取当前版本号,并判断版本号是不是更新,更新了就直接删除h5包
    Integer currentVersionCode = AppVersionReader.getVersionCode(this);
    // 当前版本大于H5版本时删除H5
    if (currentVersionCode != null && lastVersionCode < currentVersionCode) {
      // For example, with 12 stored and 13 installed, or with -1 on the first run, the page
      // directory is deleted. getIndexHtmlUri then returns null and extraction follows.
      FileUtils.deleteRecursively(FileUtils.getPageHtmlDir(this));
    }
    // 获取本地页面资源
    Uri htmUri = FileUtils.getIndexHtmlUri(this);
    // 不存在则使用APK中H5页面包
    if (htmUri == null) {
      // When extraction fails the version code is not saved, so the next launch tries again.
      try (InputStream inputStream = getAssets().open("html.zip")) {
        FileUtils.unzipToHtml(inputStream, FileUtils.getPageHtmlDir(this));
      } catch (Exception e) {
        Log.e("MainActivity", "解压h5资源出错", e);
        ToastUtil.show(getApplicationContext(), "解压h5资源出错!");
        return;
      }
      // 新增记录项同时保存当前版本号
      SharedPreferences.Editor editor = sp.edit();
      // The installed version is recorded only after a successful extraction, so an upgrade
      // triggers exactly one re-extraction.
      editor.putInt("app_version_code", currentVersionCode);
      editor.commit();
      // 重新赋值加载url
      htmUri = FileUtils.getIndexHtmlUri(this);
    }
    // 当页面资源为空时直接提示
    if (htmUri == null) {
      ToastUtil.show(getApplicationContext(), "无法加载页面!");
      return;
    }
    // The index file URI is passed as a string, which is why the file-access settings in
    // configureWebView are needed.
    webView.loadUrl(String.valueOf(htmUri));
  }

  /** 注册广播监听，用于处理 webview 更新状态的广播 */
  private void registerFileTaskReceiver() {
    // Relays progress from FileDisposeService into the page. Each broadcast carries `type` and
    // `id`, and every string is quoted with jsString before it is placed in the script.
    fileTaskReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            // 获取广播中的参数
            int type = intent.getIntExtra("type", -1);
            String id = intent.getStringExtra("id");
            // Types 1–3 cover uploads, with 3 only showing a toast message. Types 4–7 cover upload
            // status and the download counterparts. An unknown or missing type is ignored.
            switch (type) {
              case 1:
                {
                  // Upload records read `create_time`, while download records (type 5) read
                  // `time`. A missing size is sent as 0.
                  long fileSize = intent.getLongExtra("size", 0);
                  String fileName = intent.getStringExtra("name");
                  String createTime = intent.getStringExtra("create_time");
                  webView.loadUrl(
                      "javascript:addUploadRecord("
                          + jsString(id)
                          + ", "
                          + jsString(fileName)
                          + ", "
                          + fileSize
                          + ", "
                          + jsString(createTime)
                          + ")");
                  break;
                }
              case 2:
                {
                  long progressValue = intent.getLongExtra("progress_value", 0);
                  webView.loadUrl(
                      "javascript:fileProgress(" + jsString(id) + "," + progressValue + ")");
                  break;
                }
              case 3:
                {
                  // The message text comes straight from the service and is not passed to the
                  // page.
                  String msg = intent.getStringExtra("msg");
                  ToastUtil.show(getApplicationContext(), msg);
                  break;
                }
              case 4:
                {
                  // A missing status is reported to the page as 1. The toast appears only when the
                  // service attached a message.
                  int status = intent.getIntExtra("status", 1);
                  String errMsg = intent.getStringExtra("msg");
                  if (errMsg != null) {
                    ToastUtil.show(getApplicationContext(), errMsg);
                  }
                  webView.loadUrl("javascript:updateUploadStatus(" + jsString(id) + "," + status + ")");
                  break;
                }
              case 5:
                {
                  long fileSize = intent.getLongExtra("size", 0);
                  String fileName = intent.getStringExtra("name");
                  String createTime = intent.getStringExtra("time");
                  webView.loadUrl(
                      "javascript:addDownloadRecord("
                          + jsString(id)
                          + ", "
                          + jsString(fileName)
                          + ", "
                          + fileSize
                          + ", "
                          + jsString(createTime)
                          + ")");
                  break;
                }
              case 6:
                {
                  long progressValue = intent.getLongExtra("progress_value", 0);
                  webView.loadUrl(
                      "javascript:downloadProgress(" + jsString(id) + "," + progressValue + ")");
                  break;
                }
              case 7:
                {
                  int status = intent.getIntExtra("status", 1);
                  String errorMsg = intent.getStringExtra("msg");
                  // The page function gets a third argument only when the service supplied
                  // `file_path`, so the JS side must accept both forms.
                  String filePath = intent.getStringExtra("file_path");
                  if (errorMsg != null) {
                    ToastUtil.show(getApplicationContext(), errorMsg);
                  }
                  if (filePath == null) {
                    webView.loadUrl(
                        "javascript:updateDownloadStatus(" + jsString(id) + "," + status + ")");
                  } else {
                    webView.loadUrl(
                        "javascript:updateDownloadStatus("
                            + jsString(id)
                                + ","
                            + status
                            + ","
                            + jsString(filePath)
                            + ")");
                  }
                  break;
                }
              default:
                break;
            }
          }
        };
    // The receiver is registered with LocalBroadcastManager for the `UPDATE_WEBVIEW_ACTION`
    // action, so only broadcasts sent in-process reach it. onDestroy unregisters it.
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(fileTaskReceiver, new IntentFilter("UPDATE_WEBVIEW_ACTION"));
  }

  /** 将文本转为js字符串字面量 */
  private static String jsString(String value) {
    // JSONObject.quote escapes quotes, backslashes and control characters, giving a valid JS
    // string literal. A null value goes through String.valueOf first and arrives as the quoted
    // text `null`.
    return JSONObject.quote(String.valueOf(value));
  }

  /** 设置隐私弹窗文本 */
  private void setupPrivacyText() {
    // LinkMovementMethod is what lets the URLSpans react to taps. It is set again after setText.
    privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());

    // 通过SpannableString设置文本点击跳转
    SpannableString spannableString =
        new SpannableString(
            "欢迎使用示例通！\n"
                + "我们将通过《用户协议》和《隐私政策》帮助您了解我们为您提供的服务、我们如何处理个人信息以及您享有的权利。我们会严格按照法律法规要求，采取各种安全措施保护您的个人信息。\n"
                + "点击“同意”按钮，表示您已知情并同意以上协议和以下约定。\n"
                + "1.为了保障软件的安全运行和账户安全，我们会申请收集您的设备信息、IP地址、WLAN地址。\n"
                + "2.上传或拍摄图片、视频，需要使用您的媒体影音、图片、视频、音频、相机、麦克风权限。\n"
                + "3.我们可能会申请位置权限，用于为您推荐您可能感兴趣的内容。\n"
                + "4.为了帮助您发现更多的朋友，我们会申请通讯录权限。\n"
                + "5.我们尊重您的选择权，您可以访问、修改、删除您的个人信息并管理您的授权，我们也会为您提供注销、投诉渠道。");

   // Spans use character offsets into the text above: 14–20 covers the first bracketed title and
   // 21–27 the second, with the end excluded. Editing the opening lines shifts these offsets.
   spannableString.setSpan(
            new URLSpan("http://docs.example/app/privacy_policy.html"),
       21,
       27,
       Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
   spannableString.setSpan(
            new URLSpan("http://docs.example/app/user_agreement.html"),
       14,
       20,
       Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    privacyPolicyText.setText(spannableString);
    // 激活超链接点击
    privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /** 是否需要跳过恢复H5状态 */
  private boolean shouldRestoreState() {
    // Returns true, meaning the saved state should be thrown away, only when setAppFontSize stored
    // `restoreState` as false. The flag is removed on that read, so only the next creation is
    // affected.
    SharedPreferences sp = getSharedPreferences("app_config", Context.MODE_PRIVATE);
    boolean shouldStore = sp.getBoolean("restoreState", true);
    if (!shouldStore) {
      // 去除恢复标记
      sp.edit().remove("restoreState").commit();
    }
    return !shouldStore;
  }

  /**
   * 是否需要重新加载H5页面 <br>
   * 读取到标记后清除该标记
   */
  private boolean shouldReloadH5() {
    // The flag is consumed on read, so a set `reload_h5` clears the WebView cache on one launch
    // only.
    SharedPreferences sp = getSharedPreferences("app_config", Context.MODE_PRIVATE);

    boolean shouldReload = sp.getBoolean("reload_h5", false);
    if (shouldReload) {
      // 去除加载标记
      sp.edit().remove("reload_h5").commit();
    }
    return shouldReload;
  }

  /** 升级检查 */
  private void startUpdateChecks() {
    // 每个页面加载完毕都会调用,后台检查线程只创建一次,在onDestroy中退出
    if (backgroundHandler != null) {
      return;
    }
    SharedPreferences preferences =
        getSharedPreferences("app_version", Context.MODE_PRIVATE);
    // 创建后台线程用来检测更新
    HandlerThread handlerThread =
        new HandlerThread("BackgroundThread");
    handlerThread.start();
    // Update checks run on this thread's looper. A non-null backgroundHandler is what marks the
    // checks as started, and onDestroy quits the looper.
    backgroundHandler = new Handler(handlerThread.getLooper());
    // 创建升级更新的窗口
    updateWindow =
        new UpdateWindow(
            this, homeLayout, new AppDownloadManager(this, "http://updates.example:9535"));
    // Delay to the first check. It is 6 s if no check was ever stored, the remainder of the 4 h
    // window if the last check is recent, and a full 4 h otherwise. Example: last check at
    // 10,000,000 ms and now 13,000,000 ms gives elapsed 3,000,000 and a delay of 11,400,000 ms.
    long lastUpdateCheckTime = preferences.getLong("last_check_time", 0);
    // 距离下一次检查的延迟，每4小时检查一次，单位ms
    long initialDelayMs = 14400000L;
    if (lastUpdateCheckTime == 0) {
      // 第一次
      initialDelayMs = 6 * 1000;
    } else {
      long elapsed = SystemClock.elapsedRealtime() - lastUpdateCheckTime;
      // The elapsed-realtime clock restarts at boot, so a stored value larger than now gives a
      // negative elapsed time. In that case the full 4 h delay is kept.
      if (elapsed >= 0 && elapsed < 14400000L) {
        initialDelayMs = 14400000L - elapsed;
      }
    }
    backgroundHandler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            // 只有没在升级的时候才自动升级检查
            if (!updateWindow.isUpdating()) {
              // While an update is already in progress the check is skipped, but the timestamp is
              // still written. The next attempt is therefore a full 4 h away.
              updateWindow.checkUpdate();
            }
            // 存放检查时间,不管失败还是成功,都要等到4小时以后再检查
            SharedPreferences.Editor editor = preferences.edit();
            // Stored in elapsed-realtime ms, the same clock used when the delay is computed.
            editor.putLong("last_check_time", SystemClock.elapsedRealtime());
            editor.commit();
            // 继续
            backgroundHandler.postDelayed(this, 14400000L);
          }
        },
        initialDelayMs);
  }

  /** 隐私弹窗按钮,点击“同意”按钮，相当于同意软件的隐私协议；点击“不同意”则退出 */
  private void setupPrivacyButtons() {
    // Agreeing hides the panel, stores `confirm` so later launches go straight to initAndLoad,
    // initialises the application-level SDKs and then loads with no saved state.
    agreeButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            privacyPolicyLayout.setVisibility(View.GONE);
            SharedPreferences privacyPolicySharedPreferences =
                MainActivity.this.getSharedPreferences("privacy_policy_config", MODE_PRIVATE);
            privacyPolicySharedPreferences.edit().putBoolean("confirm", true).commit();
            // This runs before initAndLoad, so the SDKs are ready when initSdks and the page
            // start.
            CustomApplication.initSdk(MainActivity.this.getApplicationContext());
            initAndLoad(null);
          }
        });
    disagreeButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        });
  }

  /** 初始化音频管理器 */
  private void initAudioManager() {
    this.audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
  }

  /** 初始化控件 */
  private void bindViews() {
    this.homeLayout = findViewById(R.id.home_relative_layout);
    this.loadingLayout = findViewById(R.id.home_loading_linear_layout);
    this.webView = findViewById(R.id.webview);
    this.privacyPolicyText = findViewById(R.id.privacy_policy_tv);
    this.agreeButton = findViewById(R.id.agree_btn);
    this.disagreeButton = findViewById(R.id.disagree_btn);
    this.privacyPolicyLayout = findViewById(R.id.privacy_policy_linear_layout);
  }

  /*
   * webview版本检查
   */
  private boolean isWebViewVersionSupported(String versionName, int minVersion) {
    try {
      // Only the major number counts. For example, "91.0.4472.120" gives 91, which is at least 63.
      // A null or non-numeric version lands in the catch and counts as unsupported.
      return Integer.parseInt(versionName.split("\\.")[0]) >= minVersion;
    } catch (Exception e) {
      Log.e("MainActivity", "判断webview版本出错", e);
      return false;
    }
  }

  /**
   * 判断是否不支持调整听筒和扬声器(鸿蒙系统不支持)，并据此确定音频模式
   */
  private void updateDeviceFlags() {
    // Under HarmonyOsUtils.isHarmonyOs() the mode is forced to MODE_NORMAL and the earpiece flag
    // triggers the handset toast. Otherwise API 11+ uses MODE_IN_COMMUNICATION.
    earpieceUnsupported = HarmonyOsUtils.isHarmonyOs();
    // 根据特定的系统版本，调整 AudioManager 的模式参数 audioMode
    audioMode =
        earpieceUnsupported
            ? AudioManager.MODE_NORMAL
            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
            ? AudioManager.MODE_IN_COMMUNICATION
            : AudioManager.MODE_IN_CALL;
  }

  /**
   * 配置WebView
   */
  public void configureWebView() {
    // 仅可调试的构建允许远程调试网页内容
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    // 从WebView中获取WebSettings对象配置各种设置
    WebSettings webSettings = webView.getSettings();
    // 启用移动设备上的Web地理位置API。默认情况下禁用
    webSettings.setGeolocationEnabled(true);
    // 设置渲染进程的优先级
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // With waivedWhenNotVisible set to false, the renderer keeps its important priority even
      // while the app is not visible.
      webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
    }
    // 不允许file://中的页面访问任意来源
    webSettings.setAllowUniversalAccessFromFileURLs(false);
    // 播放音频和视频不要求用户手势
    webSettings.setMediaPlaybackRequiresUserGesture(false);
    // 设置启用JavaScript
    webSettings.setJavaScriptEnabled(true);
    // 启用或禁用webview访问文件数据
    webSettings.setAllowFileAccess(true);
    // 启用或禁用webview访问ContentProviders数据
    webSettings.setAllowContentAccess(true);
    // 设置Web应用缓存API的路径
    webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
    // 启用HTML5 AppCache Web应用程序API。默认情况下禁用
    webSettings.setAppCacheEnabled(true);
    // 禁用数据库存储API，启用DOM Storage API
    webSettings.setDatabaseEnabled(false);
    webSettings.setDomStorageEnabled(true);
    // 使用默认的缓存策略
    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    // 关闭安全浏览功能
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      webSettings.setSafeBrowsingEnabled(false);
    }
    // 启用硬件加速
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
    // 是否自动加载图片
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // 让WebView去加载图片资源
      webSettings.setLoadsImagesAutomatically(true);
    } else {
      webSettings.setLoadsImagesAutomatically(false);
    }
    // Handles page requests for location, media capture and file picking by running the matching
    // runtime-permission or picker flow and answering WebView's callback.
    webView.setWebChromeClient(
        new WebChromeClient() {
          // 获取默认视频海报
          @Override
          public Bitmap getDefaultVideoPoster() {
            // A 1×1 bitmap replaces the default poster image on video elements.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
          }

          // 申请定位权限后授予网页定位
          @Override
          public void onGeolocationPermissionsShowPrompt(
              String origin, GeolocationPermissions.Callback callback) {
            // Uses XXPermissions with a rationale interceptor. The origin is granted only after
            // the system permission is granted.
            XXPermissions.with(MainActivity.this)
                .permission(Permission.ACCESS_FINE_LOCATION)
                .interceptor(
                    new PermissionRationale("精确位置权限使用说明:", "用于查看附近用户场景"))
                .request(
                    new OnPermissionCallback() {
                      @Override
                      public void onGranted(List<String> permissions, boolean all) {
                        // The second argument allows the origin. The third (false) means the
                        // choice is not remembered, so the prompt fires again on a later request.
                        callback.invoke(origin, true, false);
                      }

                      @Override
                      public void onDenied(List<String> permissions, boolean never) {
                        ToastUtil.show(getApplicationContext(), "位置权限未开放");
                      }
                    });
          }

          /**
           * 音频、视频通话权限申请
           * @param request PermissionRequest
           */
          @RequiresApi(api = 21)
          @Override
          public void onPermissionRequest(PermissionRequest request) {
            // 获取js请求系统权限列表
            String[] resources = request.getResources();
            // Only video and audio capture map to system permissions. A request for anything else
            // finds no match, returns early and is never granted or denied.
            List<String> permissions = new ArrayList<>(resources.length);
            // 将网页请求的资源转换为对应的系统权限
            for (String resource : resources) {
              switch (resource) {
                case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                  permissions.add(Permission.CAMERA);
                  break;
                case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                  permissions.add(Permission.RECORD_AUDIO);
                  break;
                default:
                  break;
              }
            }
            // 未找到权限时直接返回
            if (permissions.isEmpty()) {
              return;
            }
            PermissionRationale rationale;
            // A size of 2 means both camera and microphone were requested, since each resource
            // adds at most one entry.
            if (permissions.size() == 2) {
              rationale =
                  new PermissionRationale("麦克风和相机权限使用说明:", "用于音视频通话场景");
            } else {
              rationale = new PermissionRationale("麦克风权限使用说明:", "用于音频通话场景");
            }
            XXPermissions.with(MainActivity.this)
                .interceptor(rationale)
                .permission(permissions)
                .request(
                    new OnPermissionCallback() {
                      @Override
                      public void onGranted(List<String> permissions, boolean all) {
                        // When all permissions are granted, both capture resources are granted
                        // together. A partial grant does nothing.
                        if (all) {
                          request.grant(
                              new String[] {
                                PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                                PermissionRequest.RESOURCE_VIDEO_CAPTURE
                              });
                        }
                      }

                      @Override
                      public void onDenied(List<String> permissions, boolean never) {
                        request.deny();
                      }
                    });
          }

          /**
           * 选择照片
           * @param webView WebView
           * @param filePathCallback ValueCallback<Uri[]>
           * @param fileChooserParams FileChooserParams
           * @return boolean
           */
          @SuppressLint("Override")
          @Override
          public boolean onShowFileChooser(
              WebView webView,
              ValueCallback<Uri[]> filePathCallback,
              WebChromeClient.FileChooserParams fileChooserParams) {
            // 拍照与相册对应的样式
            PictureSelectorStyle selectorStyle = PictureSelectorHelper.createStyle();
            // 拍照与相册其他配置
            PictureSelector.create(MainActivity.this)
                .openGallery(SelectMimeType.ofImage()) // 全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                .setImageEngine(PictureImageEngine.getInstance()) // 外部传入图片加载引擎，必传项
                .setMaxSelectNum(maxSelectNum == -1 ? 1 : maxSelectNum)
                .setSelectorUIStyle(selectorStyle)
                .setPermissionsInterceptListener(
                    new OnPermissionsInterceptListener() {
                      /**
                       * 检查权限
                       * @param fragment PictureSelectorFragment
                       * @param permissionArray 权限
                       * @return boolean
                       */
                      @Override
                      public boolean hasPermissions(Fragment fragment, String[] permissionArray) {
                        // Lets the picker check permission status through XXPermissions instead of
                        // its own logic.
                        return XXPermissions.isGranted(fragment.getContext(), permissionArray);
                      }

                      /**
                       * 请求权限
                       * @param fragment PictureSelectorFragment
                       * @param permissionArray 权限
                       * @param permissionResultCallback 回调
                       */
                      @Override
                      public void requestPermission(Fragment fragment, String[] permissionArray, OnRequestPermissionListener permissionResultCallback) {
                        // Requests go through PictureSelectorHelper, which is given the
                        // application context together with the picker fragment.
                        PictureSelectorHelper.requestPermissions(
                            MainActivity.this.getApplicationContext(), fragment, permissionArray, permissionResultCallback);
                      }
                    })
                .setCompressEngine(new CompressFileEngine() {
                  @Override
                  public void onStartCompress(Context context, ArrayList<Uri> list, OnKeyValueResultCallbackListener call) {
                    // Luban compresses every selected image on its own threads, with ignoreBy(100)
                    // setting the size threshold below which files are kept as they are. Each file
                    // reports back through the key-value callback.
                    Luban.with(context)
                      .load(list)
                      .ignoreBy(100)
                      .setCompressListener(new OnNewCompressListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onError(String srcPath, Throwable error) {
                          Log.e("MainActivity", "选择图片压缩出错", error);
                          // 压缩失败时回调空路径,使用原图
                          if (call != null) {
                            // A null compressed path tells the picker to keep the original, so
                            // onResult falls back to the MediaStore URI.
                            call.onCallback(srcPath, null);
                          }
                        }

                        @Override
                        public void onSuccess(String srcPath, File compressFile) {
                          if (call != null) {
                            call.onCallback(srcPath, compressFile.getAbsolutePath());
                          }
                        }
                    }).launch();
                  }
                })
                // 结果回调onResult(List<LocalMedia> result)
                .forResult(
                    new OnResultCallbackListener<LocalMedia>() {
                      @Override
                      public void onCancel() {
                        // Returning true from onShowFileChooser obliges the app to answer
                        // filePathCallback. Cancel and every path in onResult send exactly one
                        // value, with null meaning nothing was chosen.
                        filePathCallback.onReceiveValue(null);
                      }

                      @Override
                      public void onResult(ArrayList<LocalMedia> result) {
                        if (result.isEmpty()) {
                          filePathCallback.onReceiveValue(null);
                          return;
                        }
                        List<Uri> uris = new ArrayList<>(result.size());
                        for (int i = 0; i < result.size(); i++) {
                          LocalMedia localMedia = result.get(i);
                          Uri uri;
                          // 优先使用压缩后的路径
                          if (localMedia.getCompressPath() == null) {
                            // 原始路径
                            uri = ContentUris.withAppendedId(
                              MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localMedia.getId());
                          } else {
                            // 压缩后的路径
                            File compressFile = new File(localMedia.getCompressPath());
                            // A compressed file that has vanished, for example after
                            // cleanCompressRes, is skipped rather than sent as a dead URI.
                            if (!compressFile.exists()) {
                              continue;
                            }
                            // When no compressed path exists, the original is addressed as an
                            // external-images content URI built from the media id.
                            uri = Uri.fromFile(compressFile);
                          }
                          uris.add(uri);
                        }
                        if (uris.isEmpty()) {
                          filePathCallback.onReceiveValue(null);
                        } else {
                          filePathCallback.onReceiveValue(uris.toArray(new Uri[uris.size()]));
                        }
                      }
                    });
            // True tells WebView the chooser was handled here.
            return true;
          }
        });
    // 赋值客户端
    webView.setWebViewClient(
        new WebViewClientCompat() {
          // 加载完毕
          @Override
          public void onPageFinished(WebView view, String url) {
            // Images are enabled here when configureWebView deferred them on pre-KitKat devices,
            // so text renders first.
            super.onPageFinished(view, url);
            // 图片另外处理
            if (!webView.getSettings().getLoadsImagesAutomatically()) {
              webView.getSettings().setLoadsImagesAutomatically(true);
            }
            // The loading screen stays up for at least 3 s. For example, a load taking 1,200 ms
            // schedules message 0 at now + 1,800 ms, while one taking over 3,000 ms sends it at
            // once.
            long duration = SystemClock.uptimeMillis() - pageStartTime;
            // 加载界面至少显示3秒
            if (duration > 3000L) {
              messageHandler.sendEmptyMessage(0);
            } else {
              messageHandler.sendEmptyMessageAtTime(
                  0, SystemClock.uptimeMillis() + (3000L - duration));
            }
          }

          // 开始加载
          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // 更新设备信息
            updateDeviceFlags();
            // Device flags are refreshed on every navigation, and this timestamp is what
            // onPageFinished measures against.
            pageStartTime = SystemClock.uptimeMillis();
          }

          /**
           * 证书校验失败时取消加载
           * @param view WebView
           * @param sslErrorHandler SslErrorHandler
           * @param sslError SslError
           */
          @Override
          public void onReceivedSslError(
              WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {
            // Any certificate error stops that load, and no error page is shown.
            sslErrorHandler.cancel();
          }
        });
  }

  /** 清理图片压缩产生的缓存文件 */
  @JavascriptInterface
  public void cleanCompressRes() {
    // Only the direct children of the Luban cache folder in external cache are deleted. Subfolders
    // themselves are not deleted recursively.
    File file = new File(getExternalCacheDir(), "luban_disk_cache");
    if (file.exists() && file.isDirectory()) {
      for (File child : file.listFiles()) {
        child.delete();
      }
    }
  }

  /** 清空通知 */
  @JavascriptInterface
  public void clearNotify() {
    CallRingHelper.stopCallRing(this);
  }

  /** 清除历史记录 */
  @JavascriptInterface
  public void customClearHistory() {
    // 定义一个计数器,用于跟踪消息处理的完成情况
    CountDownLatch countDownLatch = new CountDownLatch(1);
    // Called on a WebView thread, which cannot touch the WebView. The clearing is therefore posted
    // to the main thread as message 5, and this thread blocks on the latch until the handler
    // counts it down.
    Message msg = new Message();
    // 设置 msg 的 what 属性为 5
    msg.what = 5;
    // 设置 msg.obj 属性为 countDownLatch
    msg.obj = countDownLatch;
    // 发送消息
    messageHandler.sendMessage(msg);
    try {
      // 主线程没有执行完毕就阻塞在当前线程
      countDownLatch.await();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /** 下载文件到本地 */
  @JavascriptInterface
  public void downlaodFile(String token, String fileToken) {
    // Starts the download action in the foreground service with both tokens. Below API 26 the call
    // does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent serviceIntent = new Intent(this, FileDisposeService.class);
      serviceIntent.setAction("downlaod_start_action");
      serviceIntent.putExtra("token", token);
      serviceIntent.putExtra("file_token", fileToken);
      startForegroundService(serviceIntent);
    }
  }

  /** 微信授权 */
  @JavascriptInterface
  public void enterWxAuth() {
    // 发送授权登录请求
    SendAuth.Req req = new SendAuth.Req();
    // The state value is returned unchanged with the auth response.
    req.scope = "snsapi_userinfo";
    req.state = "wechat_sdk_demo_test";
    wxApi.sendReq(req);
  }

  /**
   * 生成二维码
   * @param text 二维码文字
   * @param size 二维码宽高
   * @return string
   */
  @JavascriptInterface
  public String generateQRCode(String text, String size) {
    // 解码二维码中间的图标
    Bitmap roundImg = BitmapFactory.decodeResource(this.getResources(), R.drawable.wx_share);
    // The size string becomes both the width and height. A non-numeric value throws
    // NumberFormatException back into the bridge call.
    Bitmap bitmap = QrCodeEncoder.encode(text, Integer.valueOf(size), roundImg);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
    byte[] data = ByteEncoder.encode(baos.toByteArray());
    // The PNG bytes from ByteEncoder.encode are placed after a data-URI prefix, so the page can
    // use the result directly as an image source.
    return "data:image/png" + ";base64," + new String(data);
  }

  /**
   * 获取app版本名称
   * @return 版本名称
   */
  @JavascriptInterface
  public String getAppVersionName() {
    return AppVersionReader.getVersionName(this);
  }

  /**
   * 获取剪切板内容
   * @return string
   */
  @JavascriptInterface
  public String getClipData(String flagHideClip) {
    // An empty string means the clipboard is empty or its first item has no text. Only the first
    // item is read.
    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip = clipboard.getPrimaryClip();
    if (clip == null || clip.getItemCount() == 0) {
      return "";
    }
    CharSequence text = clip.getItemAt(0).getText();
    if (text == null) {
      return "";
    }
    // 读取剪切板内容成功后 需要进行抹除
    if ("1".equals(flagHideClip)) {
      // When the flag is "1", the clipboard is overwritten with an empty plain-text clip after
      // reading, so the same text is not offered again.
      clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
    }
    return text.toString();
  }

  /**
   * 读取line数据
   *
   * @return string
   */
  @JavascriptInterface
  public String getLineData(String lineNo) {
    // Reads `line/<lineNo>.json` from assets as UTF-8. Each line gets a trailing newline.
    try (InputStream is = getAssets().open("line/" + lineNo + ".json")) {
      try (BufferedReader reader =
          new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          sb.append(line).append("\n");
        }
        return sb.toString();
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      // A missing asset gives a specific error object. Any other failure falls through to the
      // generic error JSON at the end.
      return "{\"error\":\"lineNo不存在\"}";
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "{\"error\":\"读取line数据出错\"}";
  }

  /**
   * 获取通知ID
   * @return string
   */
  @JavascriptInterface
  public String getNotificationId() {
    // Returns "-1" when no notification id has been stored.
    SharedPreferences sp = getSharedPreferences("notification", Context.MODE_PRIVATE);
    return sp.getString("notification_id", "-1");
  }

  /**
   * Every resource lookup forces the chosen font scale into the shared configuration. Because
   * onCreate reads the scale before setContentView, inflated views use it.
   */
  @Override
  public Resources getResources() {
    // 按设置的字体缩放比例更新配置
    Resources resources = super.getResources();
    Configuration config = resources.getConfiguration();
    if (this.fontScale == -1f) {
      // The default 1.15 equals mode "2", the default `size_mode` in setAppFontSize, so an unset
      // preference and mode 2 render alike.
      config.fontScale = 1.15f;
    } else {
      config.fontScale = this.fontScale;
    }
    resources.updateConfiguration(config, resources.getDisplayMetrics());
    return resources;
  }

  /**
   * 获取系统信息
   * @return string
   */
  @JavascriptInterface
  public String getSystemInfo() {
    // 手机型号
    String deviceModel = AppVersionReader.getDeviceModel();
    // 手机当前系统全局配置中的语言环境
    String language = AppVersionReader.getSystemLanguage();
    // Android系统版本号
    String systemVersion = AppVersionReader.getSystemVersion();
    // 手机厂商
    String manufacturerName = AppVersionReader.getDeviceBrand();
    Log.i("MainActivity", "手机型号：" + deviceModel);
    Log.i("MainActivity", "手机当前系统语言：" + language);
    Log.i("MainActivity", "Android系统版本号：" + systemVersion);
    Log.i("MainActivity", "手机厂商：" + manufacturerName);
    // The JSON keys, including the spelling `modle`, are what the page reads. Renaming them
    // changes the page contract.
    JsonObject resultObj = new JsonObject();
    resultObj.addProperty("modle", deviceModel);
    resultObj.addProperty("language", language);
    resultObj.addProperty("release", systemVersion);
    resultObj.addProperty("brand", manufacturerName);
    return resultObj.toString();
  }

  /**
   * 获取音量
   *
   * @return string
   */
  @JavascriptInterface
  public String getVoiceCallVolume() {
    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    // 获取最大音量
    int maxVolume;
    // 获取当前音量
    int currentVolume;
    // In communication or normal mode, the voice-call stream is reported. In any other mode, the
    // music stream is reported.
    if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION
        || audioManager.getMode() == AudioManager.MODE_NORMAL) {
      maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
      currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    } else {
      maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    // 返回给js调用
    JSONObject returnVolume = new JSONObject();
    try {
      returnVolume.put("max", maxVolume);
      returnVolume.put("current", currentVolume);
    } catch (JSONException e) {
      // On a JSON error both values are -1, so the page can tell failure from a real volume.
      return "{\"max\":-1,\"current\":-1}";
    }
    return returnVolume.toString();
  }

  /**
   * 打开微信支付
   * @param appId AppId
   * @param partnerId PartnerId
   * @param prepayId PrepayId
   * @param packageValue PackageValue
   * @param nonceStr NonceStr
   * @param timeStamp TimeStamp
   * @param sign Sign
   */
  @JavascriptInterface
  public void invokeWxPay(String appId, String partnerId, String prepayId, String packageValue,
    String nonceStr, String timeStamp, String sign) {
    // 发送微信支付请求
    PayReq req = new PayReq();
    // Every field comes from the page unchanged. This method only forwards the request through
    // wxApi.
    req.appId = appId;
    req.partnerId = partnerId;
    req.prepayId = prepayId;
    req.packageValue = packageValue;
    req.nonceStr = nonceStr;
    req.timeStamp = timeStamp;
    req.sign = sign;
    wxApi.sendReq(req);
  }

  /**
   * 处理二维码扫描结果回调
   * @param requestCode 请求代码
   * @param resultCode 回调代码
   * @param data 包含回调的数据
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 处理扫描结果
    if (resultCode == RESULT_OK && data != null) {
      // Request code 1 matches the code used by openScanQRCode. Results with any other code, a
      // failed result or null data are ignored.
      switch (requestCode) {
        case 1:
          String scanResult = ScanResultHelper.parseResult(data);
          if (scanResult == null) {
            return;
          }
          // 更新H5数据
          if (this.webView == null) {
            // The WebView is null after onDestroy, so a late result is dropped.
            return;
          }
          // 扫描内容作为转义后的字符串字面量传给js
          this.webView.loadUrl("javascript:onScanQRCodeResult(" + JSONObject.quote(scanResult) + ")");
          break;
        default:
          break;
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The font scale is loaded before setContentView so inflation uses it. Views are bound before
    // any setup that touches them, and the receiver is registered whether or not consent was
    // given.
    super.onCreate(savedInstanceState);
    // 获取存储在xml中的参数
    SharedPreferences sp = getSharedPreferences("app_font", Context.MODE_PRIVATE);
    this.fontScale = sp.getFloat("size_scale", -1f);
    // 加载Activity中的控件显示
    setContentView(R.layout.main_activity);
    // 绑定控件数据
    bindViews();
    initAudioManager();
    setupPrivacyText();
    setupPrivacyButtons();
    updateDeviceFlags();
    registerFileTaskReceiver();
    // 是否跳过恢复H5状态
    if (shouldRestoreState()) {
      // Dropping the bundle makes initAndLoad load the local page fresh after a font-size
      // recreate, instead of restoring the previous page.
      savedInstanceState = null;
    }
    if (shouldReloadH5()) {
      webView.clearCache(true);
    }
    SharedPreferences privacyPolicySharedPreferences =
        this.getSharedPreferences("privacy_policy_config", Context.MODE_PRIVATE);
    // 获取隐私协议是否已确认
    boolean confirm = privacyPolicySharedPreferences.getBoolean("confirm", false);
    // Without stored consent, neither the WebView nor the SDKs are initialised until the agree
    // button is tapped.
    if (confirm) {
      // 加载网页
      initAndLoad(savedInstanceState);
    } else {
      this.privacyPolicyLayout.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onDestroy() {
    // 未处理的加载完毕消息不再执行,后台检查线程退出
    messageHandler.removeMessages(0);
    if (backgroundHandler != null) {
      // quitSafely lets work already due finish but drops the delayed 4 h repeat, ending the
      // update loop.
      backgroundHandler.getLooper().quitSafely();
    }
    // The WebView is stopped, emptied and destroyed, then nulled. Other code checks for null to
    // detect a destroyed activity.
    if (this.webView != null) {
      this.webView.stopLoading();
      this.webView.removeAllViews();
      this.webView.destroy();
      this.webView = null;
    }
    // 移除广播监听任务
    if (fileTaskReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(fileTaskReceiver);
    }
    // 恢复普通音频模式
    setSpeakerMode("-1");
    CallRingHelper.stopCallRing(this);
    super.onDestroy();
  }

  /**
   * 双击退出，第一次 3000 毫秒时间内按下返回键有 Toast 提示，第二次点击就退出 app
   * @param keyCode 按键
   * @param event 事件
   * @return bool
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back navigates WebView history when possible. With no history, it needs two presses less
    // than 3,000 ms apart to finish. For example, presses at 0 ms and 2,500 ms exit, while presses
    // at 0 ms and 3,200 ms only show the hint again.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // 加载H5没有上一页则退出应用程序
      if (this.webView == null || !this.webView.canGoBack()) {
        long now = System.currentTimeMillis();
        // 点击两次返回键时直接退出APP
        if ((now - lastBackPressTime) < 3000) {
          this.finish();
          return true;
        }
        // 打印退出提示
        Toast.makeText(getApplicationContext(), "再按一次返回键退出", Toast.LENGTH_SHORT).show();
        // 记录最后一次点击返回按钮的时间
        lastBackPressTime = now;
        return true;
      }
      // 恢复上一页
      this.webView.goBack();
      return true;
    }
    // 调节系统的音量
    else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
      // The page is told about the volume key, and the event still goes to super so the system
      // changes the volume.
      if (this.webView != null) {
        this.webView.loadUrl("javascript:onAudioSize()");
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * 在活动中添加活动状态恢复接口的覆写方法
   * @param savedInstanceState 传递的 Bundle
   */
  @Override
  public void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
    // Nothing else happens here, since onCreate already decided whether to restore the WebView
    // bundle.
    super.onRestoreInstanceState(savedInstanceState);
    // WebView 状态已在 onCreate 的 initAndLoad 中恢复(跳过恢复标记和未同意隐私协议时不恢复)
  }

  /**
   * 处理微信登录、支付、分享的回调数据
   */
  @Override
  protected void onResume() {
    // Each stored result is read, removed and then passed to the page, so a result is delivered
    // once even if the WebView is null.
    super.onResume();
    SharedPreferences sp = getSharedPreferences("wx_info", Context.MODE_PRIVATE);
    String authInfo = sp.getString("auth_info", null);
    // 微信登陆
    if (authInfo != null) {
      SharedPreferences.Editor editor = sp.edit();
      editor.remove("auth_info");
      editor.apply();
      if (this.webView != null) {
        this.webView.loadUrl("javascript:onWxAuthCallback(" + jsString(authInfo) + ")");
      }
    }
    // 微信支付
    String payInfo = sp.getString("pay_info", null);
    if (payInfo != null) {
      SharedPreferences.Editor editor = sp.edit();
      editor.remove("pay_info");
      editor.apply();
      if (this.webView != null) {
        this.webView.loadUrl("javascript:onWxPayCallback(" + jsString(payInfo) + ")");
      }
    }
    // 微信分享
    String sharePayInfo = sp.getString("share_pay_info", null);
    if (sharePayInfo != null) {
      SharedPreferences.Editor editor = sp.edit();
      editor.remove("share_pay_info");
      editor.apply();
      if (this.webView != null) {
        this.webView.loadUrl("javascript:onWxSharePayCallback(" + jsString(sharePayInfo) + ")");
      }
    }
    // 剪切板
    messageHandler.postDelayed(
      new Runnable() {
        @Override
        public void run() {
          // One second after each resume, a non-empty clipboard prompts the page's share-link
          // handler. The clipboard content itself is not sent here.
          ClipboardManager cm = (ClipboardManager) MainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
          // 判断剪切板有内容
          if (cm.hasPrimaryClip()) {
            if (MainActivity.this.webView != null) {
              MainActivity.this.webView.loadUrl("javascript:shareLinkShow()");
            }
          }
        }
      },
      1000L);
  }

  /**
   * 在活动中添加活动结束保存的接口覆写方法
   * @param outState 传递的 Bundle
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saves the WebView history for initAndLoad to restore on recreation.
    super.onSaveInstanceState(outState);
    // 保存 WebView 状态
    webView.saveState(outState);
  }

  /**
   * 文件上传选择弹窗
   * @param token token
   */
  @JavascriptInterface
  public void openFileUpload(String token) {
    // The token is kept in a field because the picker result arrives later in handleFilePicked. A
    // second call before the result replaces it.
    uploadToken = token;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.setType("*/*");
    fileChooserLauncher.launch(intent);
  }

  /** 打开问题检测窗口 */
  @JavascriptInterface
  public void openIssueDetectionWindow() {
    Intent intent = new Intent(MainActivity.this, IssueDetectionActivity.class);
    startActivity(intent);
  }

  /**
   * 打开扫描二维码窗口
   */
  @JavascriptInterface
  public void openScanQRCode() {
    // 自定义进出动画
    ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeCustomAnimation(
        MainActivity.this, R.anim.in, R.anim.out);
    // 传递bundle参数
    ActivityCompat.startActivityForResult(MainActivity.this,
      new Intent(MainActivity.this, QRCodeActivity.class), 1, optionsCompat.toBundle());
  }

  /** 打开升级窗口 */
  @JavascriptInterface
  public void openUpdateWindow() {
    // updateWindow is created only when the first page finishes loading. Until then this field is
    // null.
    updateWindow.startUpdateCheck();
  }

  /**
   * 暂停下载文件
   * @param id id
   */
  @JavascriptInterface
  public void pauseDownlaodFile(String id) {
    // The stop action identifies the download only by its id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent serviceIntent = new Intent(this, FileDisposeService.class);
      serviceIntent.setAction("downlaod_stop_action");
      serviceIntent.putExtra("file_id", id);
      startForegroundService(serviceIntent);
    }
  }

  /**
   * 停止一个上传文件
   * @param id id
   */
  @JavascriptInterface
  public void pauseUploadFile(String id) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent serviceIntent = new Intent(this, FileDisposeService.class);
      serviceIntent.setAction("upload_stop_action");
      serviceIntent.putExtra("file_id", id);
      startForegroundService(serviceIntent);
    }
  }

  /**
   * 查询文件任务数量
   * @return string
   */
  @JavascriptInterface
  public String queryFileTaskNum() {
    // The count is returned as a string because the bridge returns strings to the page.
    return String.valueOf(FileDisposeService.getActiveTaskCount());
  }

  /**
   * 恢复一个下载文件暂停的状态,继续下载
   * @param id id
   */
  @JavascriptInterface
  public void recoverDownlaodFile(String token, String id) {
    // Resuming reuses the start action with a `file_id` instead of a `file_token`, so the service
    // can tell a resume from a new download.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent serviceIntent = new Intent(this, FileDisposeService.class);
      serviceIntent.setAction("downlaod_start_action");
      serviceIntent.putExtra("token", token);
      serviceIntent.putExtra("file_id", id);
      startForegroundService(serviceIntent);
    }
  }

  /**
   * 恢复一个上传文件暂停的状态,继续上传
   * @param id id
   */
  @JavascriptInterface
  public void recoverUploadFile(String token, String id) {
    // Resuming reuses the upload start action with a `file_id` and no document URI.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent serviceIntent = new Intent(this, FileDisposeService.class);
      serviceIntent.setAction("upload_start_action");
      serviceIntent.putExtra("token", token);
      serviceIntent.putExtra("file_id", id);
      startForegroundService(serviceIntent);
    }
  }

  /**
   * 设置应用字体大小
   * @param mode mode
   */
  @JavascriptInterface
  public void setAppFontSize(String mode) {
    // Selecting the same mode only shows success. A different mode within 5 s of the last change
    // is refused. Otherwise the mode and scale are saved, state restore is suppressed and the
    // activity is recreated.
    Log.i("MainActivity", "setSize,mode=" + mode);
    SharedPreferences sp = getSharedPreferences("app_font", Context.MODE_PRIVATE);
    String lastSize = sp.getString("size_mode", "2");
    if (lastSize.equals(mode)) {
      ToastUtil.show(getApplicationContext(), "设置成功");
      return;
    }
    // `set_time` uses elapsed realtime. After a reboot the difference may be negative, which also
    // counts as under 5 s.
    long setTime = sp.getLong("set_time", -1);
    if (setTime != -1) {
      long midTime = SystemClock.elapsedRealtime() - setTime;
      if (midTime < 5 * 1000) {
        ToastUtil.show(getApplicationContext(), "5秒内切换过于频繁 请稍后再试!");
        return;
      }
    }
    SharedPreferences.Editor editor = sp.edit();
    editor.putString("size_mode", mode);
    editor.putLong("set_time", SystemClock.elapsedRealtime());
    float sizeScale;
    // "2" maps to 1.15 and "3" to 1.35. "1" and any unknown mode map to 1.0.
    switch (mode) {
      case "2":
        sizeScale = 1.15f;
        break;
      case "3":
        sizeScale = 1.35f;
        break;
      case "1":
      default:
        sizeScale = 1f;
        break;
    }
    editor.putFloat("size_scale", sizeScale);
    editor.commit();

    // This flag makes shouldRestoreState return true in the recreated activity, so the page
    // reloads with the new scale.
    SharedPreferences sharedPreferences =
        MainActivity.this.getSharedPreferences("app_config", MainActivity.MODE_PRIVATE);
    // 不走恢复 H5 状态
    sharedPreferences.edit().putBoolean("restoreState", false).commit();
    // Recreation is posted to the main thread, because this method runs on a WebView thread.
    messageHandler.sendEmptyMessage(6);
    ToastUtil.show(getApplicationContext(), "设置成功");
  }

  /**
   * 设置选择图片数量
   * @param num num
   */
  @JavascriptInterface
  public void setSelectImgNum(String num) {
    // A non-numeric value throws NumberFormatException and leaves the previous limit in place.
    this.maxSelectNum = Integer.valueOf(num);
  }

  /**
   * 设置扬声器
   * @param mode mode
   */
  @JavascriptInterface
  public void setSpeakerMode(String mode) {
    Log.i("MainActivity", "setSpeakerMode,mode=" + mode);
    Message msg = new Message();
    msg.what = 1;
    // 解析失败时使用 -1，即恢复普通模式
    try {
      // For example, "0" routes to the speaker, "1" to the handset, and "abc" becomes -1, which
      // restores normal mode.
      msg.arg1 = Integer.valueOf(mode);
    } catch (NumberFormatException e) {
      msg.arg1 = -1;
    }
    messageHandler.sendMessage(msg);
  }

  /**
   * 调用分享功能
   * @param title title
   * @param description description
   * @param url url
   */
  @JavascriptInterface
  public void shareUrlToWxSession(String title, String description, String url) {
    // The message points to the given page URL with the title and description, and a thumbnail
    // built from the wx_share drawable.
    WXWebpageObject webpage = new WXWebpageObject();
    webpage.webpageUrl = url;
    WXMediaMessage msg = new WXMediaMessage(webpage);
    msg.title = title;
    msg.description = description;
    // 设置缩略图
    final Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.wx_share);
    msg.thumbData = BitmapUtils.compress(thumb, Bitmap.CompressFormat.JPEG);

    SendMessageToWX.Req req = new SendMessageToWX.Req();
    // The transaction is a random 12-character string that identifies this request.
    req.transaction = RandomStrings.randomString(12);
    req.message = msg;
    // 分享到朋友圈:WXSceneTimeline 分享到对话：WXSceneSession 收藏：WXSceneFavorite
    req.scene = SendMessageToWX.Req.WXSceneSession;
    wxApi.sendReq(req);
  }

  /**
   * 开启通知
   */
  @JavascriptInterface
  public void startNotify() {
    // Paired with clearNotify and onDestroy, which both call stopCallRing.
    CallRingHelper.startCallRing(this);
  }

  /**
   * 切换音频设备
   * @param device device
   */
  public void changeAudioDevice(String device) {
    // Must run on the main thread, which is where handler message 1 calls it. `device` is one of
    // "speaker", "handset", "bluetooth" or "normal".
    Log.d("MainActivity", "changeAudioDevice");
    // 判断当前版本
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // On API 31+ routing uses communication devices. The loop keeps the first device of the
      // requested type. For "normal", it clears the device on the first pass, which happens only
      // if the list is non-empty.
      AudioDeviceInfo audioDevice = null;
      // 遍历可用设备数组
      for (AudioDeviceInfo device_it : audioManager.getAvailableCommunicationDevices()) {
        if (device.equals("speaker") && device_it.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
          audioDevice = device_it;
          Log.d("MainActivity", "speaker " + device_it.toString());
          break;
        } else if (device.equals("handset") && device_it.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
          audioDevice = device_it;
          Log.d("MainActivity", "earpiece " + device_it.toString());
          break;
        } else if (device.equals("bluetooth") && device_it.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
          audioDevice = device_it;
          break;
        } else if (device.equals("normal")) {
          audioManager.clearCommunicationDevice();
          break;
        }
      }
      // If no matching device is found, the current routing is left unchanged.
      if (audioDevice != null) {
        boolean result = audioManager.setCommunicationDevice(audioDevice);
        if (!result) {
          Log.d("MainActivity", "Error " + result);
        } else {
          Log.d("MainActivity", "sucessful " + result);
        }
      }
      return;
    }
    // 打开手机扬声器,自适应设备外放
    if (device.equals("speaker")) {
      // Before API 31 only the speakerphone toggle is used. "bluetooth" changes nothing there.
      audioManager.setSpeakerphoneOn(true);
    }
    // 手机听筒或普通模式
    else if (device.equals("handset") || device.equals("normal")) {
      audioManager.setSpeakerphoneOn(false);
    }
  }
}
