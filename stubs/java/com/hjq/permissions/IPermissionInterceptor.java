/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which no registry serves.
 */
package com.hjq.permissions;

import android.app.Activity;

import java.util.List;

/** Sees a request before the system is asked and after its answer. */
public interface IPermissionInterceptor {
    /** Called before the system is asked; start(...) asks it. */
    default void launchPermissionRequest(Activity activity, List<String> permissions, Runnable start) {
        start.run();
    }

    /** Called once the answer has been delivered. */
    default void finishPermissionRequest(Activity activity, List<String> permissions) {
    }
}
