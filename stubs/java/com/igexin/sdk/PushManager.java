/*
 * Stand-in for the Getui push SDK (com.igexin.sdk), which no registry serves. The push server is
 * not rebuilt: only the members this app calls, see README "Stand-ins".
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private IUserLoggerInterface logger;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void setDebugLogger(Context context, IUserLoggerInterface logger) {
        this.logger = logger;
    }

    /** The SDK would connect to its server here; this stand-in only logs the call. */
    public void initialize(Context context) {
        if (logger != null) {
            logger.log("initialize " + context.getPackageName());
        }
    }
}
