/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which no registry serves.
 * Only the members this app calls; see README "Stand-ins".
 */
package com.hjq.permissions;

import android.Manifest;

public final class Permission {
    public static final String ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String CAMERA = Manifest.permission.CAMERA;
    public static final String RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;

    private Permission() {
    }
}
