/*
 * Supplies a blue-accented style for the picture selector library and connects its permission
 * requests to the app's own permission flow. requestPermissions chooses a storage or camera
 * rationale from the requested names, builds a PermissionRequest on the fragment's activity, and
 * passes the result to the selector's OnRequestPermissionListener.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;

import androidx.fragment.app.Fragment;

import com.luck.picture.lib.interfaces.OnRequestPermissionListener;
import com.luck.picture.lib.style.BottomNavBarStyle;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.style.SelectMainStyle;
import com.belromex.chuanbo.R;

import java.util.List;

import app.rationale.PermissionRationale;
import app.permission.PermissionCallback;
import app.permission.PermissionRequest;

public class PictureSelectorHelper {

    public static PictureSelectorStyle createStyle() {
        // Each call builds new style objects. The same blue is used for the preview-select text
        // and the main select text, and the checkbox and selection-number drawables come from app
        // resources.
        BottomNavBarStyle bottomNavBarStyle = new BottomNavBarStyle();
        bottomNavBarStyle.setBottomPreviewSelectTextColor(Color.parseColor("#0090FF"));
        bottomNavBarStyle.setBottomSelectNumResources(R.drawable.c_ps_blue_num_selected);

        SelectMainStyle selectMainStyle = new SelectMainStyle();
        selectMainStyle.setSelectBackground(R.drawable.c_ps_checkbox_selector);
        selectMainStyle.setSelectTextColor(Color.parseColor("#0090FF"));

        PictureSelectorStyle selectorStyle = new PictureSelectorStyle();
        selectorStyle.setBottomBarStyle(bottomNavBarStyle);
        selectorStyle.setSelectMainStyle(selectMainStyle);

        return selectorStyle;
    }

    public static void requestPermissions(Context context,
                                          Fragment fragment,
                                          String[] permission,
                                          OnRequestPermissionListener callback) {
        PermissionCallback permissionCallback = null;
        PermissionRequest permissionRequest = null;
        // containsAny matches when a requested name is a substring of one of these two constants,
        // so READ_EXTERNAL_STORAGE picks this branch. Storage takes precedence when camera is also
        // requested.
        if (StringUtils.containsAny(permission, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES)) {
            permissionRequest = PermissionRequest.with(fragment.getActivity()).permissions(permission).rationale(new PermissionRationale(
                    "存储空间权限使用说明:",
                    "用于展示图片、视频、音频并提供选择场景")).build();
            // Granted results pass the library's all flag through; denied results show a toast and
            // always report false, and the never flag is not forwarded.
            permissionCallback = new PermissionCallback() {
                @Override
                public void onGranted(List<String> permissionsGranted, boolean all) {
                    callback.onCall(permissionsGranted.toArray(new String[permissionsGranted.size()]), all);
                }

                @Override
                public void onDenied(List<String> permissionsDenied, boolean never) {
                    ToastUtil.show(context, "获取存储权限失败，请手动开启");
                    callback.onCall(permissionsDenied.toArray(new String[permissionsDenied.size()]), false);
                }
            };
        } else if (Manifest.permission.CAMERA.equals(permission[0])) {
            // This branch is chosen only when the first name is CAMERA, so permission must be
            // non-empty or permission[0] throws ArrayIndexOutOfBoundsException.
            permissionRequest = PermissionRequest.with(fragment.getActivity()).permissions(permission).rationale(new PermissionRationale(
                    "相机权限使用说明:",
                    "用于快捷拍照场景"
            )).build();
            permissionCallback = new PermissionCallback() {
                @Override
                public void onGranted(List<String> permissionsGranted, boolean all) {
                    callback.onCall(permissionsGranted.toArray(new String[permissionsGranted.size()]), all);
                }

                @Override
                public void onDenied(List<String> permissionsDenied, boolean never) {
                    ToastUtil.show(context, "获取相机权限失败，请手动开启");
                    callback.onCall(permissionsDenied.toArray(new String[permissionsDenied.size()]), false);
                }
            };
        } else {
            // 啥都没申请
            return;
        }
        // Reached only from the storage or camera branch; for any other permission the callback is
        // never invoked.
        permissionRequest.request(permissionCallback);
    }
}
