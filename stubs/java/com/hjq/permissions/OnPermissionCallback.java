/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which no registry serves.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** all: every requested permission is granted */
    void onGranted(List<String> permissions, boolean all);

    /** never: the user chose not to be asked again */
    void onDenied(List<String> permissions, boolean never);
}
