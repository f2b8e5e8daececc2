/*
 * Chainable request that collects permissions and an optional PermissionRationale, then hands both
 * to XXPermissions and relays its result to a PermissionCallback. The usual order is with,
 * permissions, rationale, build, request. build only returns the same object.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.Arrays;
import java.util.List;

import app.rationale.PermissionRationale;

/**
 * 带用途说明的权限申请，基于 XXPermissions
 */
public class PermissionRequest {

    private final Activity activity;
    /**
     * Defaults to an empty array, so calling request without permissions(...) passes an empty list
     * to XXPermissions.
     */
    private String[] permissions = new String[0];
    private PermissionRationale rationale;

    private PermissionRequest(Activity activity) {
        this.activity = activity;
    }

    public static PermissionRequest with(Activity activity) {
        return new PermissionRequest(activity);
    }

    public PermissionRequest permissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionRequest rationale(PermissionRationale rationale) {
        this.rationale = rationale;
        return this;
    }

    /**
     * Returns this unchanged; nothing is validated or copied here.
     */
    public PermissionRequest build() {
        return this;
    }

    public void request(PermissionCallback callback) {
        // Arrays.asList wraps the array without copying, so the list reflects the array the caller
        // passed to permissions().
        XXPermissions request = XXPermissions.with(activity).permission(Arrays.asList(permissions));
        // The rationale is installed as the interceptor only when one was set; otherwise no
        // interceptor is configured here.
        if (rationale != null) {
            request.interceptor(rationale);
        }
        // Both outcomes are passed to the caller's callback with the same arguments.
        request.request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissionsGranted, boolean all) {
                callback.onGranted(permissionsGranted, all);
            }

            @Override
            public void onDenied(List<String> permissionsDenied, boolean never) {
                callback.onDenied(permissionsDenied, never);
            }
        });
    }

    /**
     * Only checks the current grant state; it never prompts the user.
     */
    public static boolean isGranted(Context context, String[] permissions) {
        return XXPermissions.isGranted(context, permissions);
    }
}
