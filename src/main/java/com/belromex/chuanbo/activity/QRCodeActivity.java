/*
 * Lets the user pick one gallery image and reads a QR code from it. The image picker runs with its
 * own permission callbacks. The chosen image's content URI goes to decodeQrImage on a new thread,
 * which decodes a down-sampled bitmap and passes it to QRCodeDecoder. Decoded text is returned to
 * the caller under Constants.QR_CODE_RESULT with RESULT_OK, and the activity finishes. Errors only
 * show a toast and leave the activity open.
 */
package com.belromex.chuanbo.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import bar.StateBarDecorator;

import base.BaseActivity;

import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnPermissionsInterceptListener;
import com.luck.picture.lib.interfaces.OnRequestPermissionListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.belromex.chuanbo.R;

import config.BarMode;
import config.Constants;
import config.StateBarViewConfig;

import engine.PictureImageEngine;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.permission.PermissionRequest;

import qrcode.QRCodeDecoder;

import stomp.StompConnection;

import app.util.PictureSelectorHelper;
import app.util.ToastUtil;

public class QRCodeActivity extends BaseActivity {

    private ImageView backIcon;

    private TextView openImgSelect;

    @Override
    public int getLayoutId() {
        return R.layout.qr_code_activity;
    }

    @Override
    public void initView() {
        super.initView();
        backIcon = findViewById(R.id.back_iv);
        openImgSelect = findViewById(R.id.open_img_select_iv);

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QRCodeActivity.this.finish();
            }
        });

        openImgSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one image can be chosen, which is why the result handler reads only index
                // 0.
                int maxSelectNum = 1;
                PictureSelectorStyle selectorStyle = PictureSelectorHelper.createStyle();
                PictureSelector.create(QRCodeActivity.this)
                        .openGallery(SelectMimeType.ofImage())
                        .setImageEngine(PictureImageEngine.getInstance())
                        .setMaxSelectNum(maxSelectNum)
                        .setSelectorUIStyle(selectorStyle)
                        .setPermissionsInterceptListener(new OnPermissionsInterceptListener() {
                            // Both the permission request and the permission check go through the
                            // app's own helpers instead of the picker's defaults.
                            @Override
                            public void requestPermission(Fragment fragment, String[] permissionArray, OnRequestPermissionListener call) {
                                PictureSelectorHelper.requestPermissions(QRCodeActivity.this.getApplicationContext(), fragment, permissionArray, call);
                            }

                            @Override
                            public boolean hasPermissions(Fragment fragment, String[] permissions) {
                                return PermissionRequest.isGranted(fragment.getContext(), permissions);
                            }
                        })
                        .forResult(new OnResultCallbackListener<LocalMedia>() {
                            @Override
                            public void onResult(ArrayList<LocalMedia> result) {
                                // An empty selection does nothing and the screen stays open.
                                if(result.isEmpty()) {
                                    return;
                                }
                                LocalMedia selected = result.get(0);
                                // Builds a content URI from the media id under the external images
                                // collection, so the file is read through the content resolver.
                                final Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selected.getId());
                                // Opening and decoding the image happen off the UI thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        decodeQrImage(uri);
                                    }
                                }).start();

                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }
        });

        // Sets a transparent, translucent, full-screen status bar with light text over this
        // screen.
        StateBarViewConfig stateBarViewConfig = new StateBarViewConfig();
        stateBarViewConfig.setMode(BarMode.CUSTOM)
                .setDarkFont(false)
                .setAlpha(0.8f)
                .setColor(Color.TRANSPARENT)
                .setPadding(0);

        getStateBarHelper()
                .setTranslucent(true)
                .setFullScreen(true)
                .setDecorator(new StateBarDecorator(stateBarViewConfig));
    }

    /**
     * Decodes in two passes: the first reads only the size, and the second decodes at a
     * power-of-two sample size. Each pass opens its own stream because the first one is used up
     * and closed.
     */
    private void decodeQrImage(Uri uri) {
        Bitmap imgBitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // 只读取图片尺寸
            options.inJustDecodeBounds = true;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(is, null, options);
            }

            // 计算采样率
            int height = options.outHeight;
            int width = options.outWidth;
            int inSampleSize = 1;
            int maxSide = 400;
            // Halving only affects the loop test, not the decode. For a 3000x2000 image the test
            // sees 1500x1000, and the loop goes 1 to 2 to 4, stopping at 375x250. The decode uses
            // 4, giving about 750x500. An image 400 or smaller on both sides keeps a sample size
            // of 1.
            if(height > maxSide || width > maxSide) {
                height = height / 2;
                width = width / 2;
                // The loop continues only while both sides stay above 400, so it stops as soon as
                // either side drops to 400 or below.
                while ((height / inSampleSize) > maxSide && (width / inSampleSize) > maxSide) {
                    inSampleSize *= 2;
                }
            }
            // 按采样率解析图片
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                imgBitmap = BitmapFactory.decodeStream(is, null, options);
            }

        } catch (IOException exception) {
            Log.e(QRCodeActivity.class.getSimpleName(), "读取二维码出错", exception);
            ToastUtil.show(getApplicationContext(), "读取二维码出错");
            return;
        }
        // BitmapFactory returns null when the stream can't be decoded as an image.
        if(imgBitmap == null) {
            ToastUtil.show(getApplicationContext(), "读取二维码出错");
            return;
        }

        // A null result means no QR code was found in the bitmap.
        String txt = QRCodeDecoder.decode(imgBitmap);
        if(txt == null) {
            ToastUtil.show(getApplicationContext(), "未读取到二维码");
            return;
        }
        // 切主线程
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The caller reads the decoded text from this intent under
                // Constants.QR_CODE_RESULT.
                Intent intent = new Intent();
                intent.putExtra(Constants.QR_CODE_RESULT, txt);
                // 设置返回值
                setResult(RESULT_OK, intent);
                // 销毁活动
                finish();
            }
        });
    }

    /**
     * Defers entirely to the base class's handling of the connection.
     */
    @Override
    public boolean onStompConnected(StompConnection stompClient) {
        return super.onStompConnected(stompClient);
    }
}
