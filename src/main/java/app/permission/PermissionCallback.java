/*
 * Permission result callback with the same two methods as XXPermissions' OnPermissionCallback, to
 * which PermissionRequest forwards.
 */
package app.permission;

import java.util.List;

public interface PermissionCallback {
    void onGranted(List<String> permissionsGranted, boolean all);

    void onDenied(List<String> permissionsDenied, boolean never);
}
