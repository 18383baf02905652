/*
 * Logs under the "FowLog" tag and reads KDLog.isDebug() on every call, so a later setDebug takes
 * effect at once.
 */
package com.game.common;

import android.util.Log;

/**
 * Info lines that are written only while KDLog's debug flag is on.
 */
public class FowLog {

    private static final String TAG = "FowLog";

    public static void i(String msg) {
        if (KDLog.isDebug()) {
            Log.i(TAG, msg);
        }
    }
}
