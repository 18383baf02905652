/*
 * A process-wide static flag that starts false; FowLog.i reads it before each log line.
 */
package com.game.common;

/**
 * Holds the debug flag that KingdomApplication sets at start from the package's debuggable flag.
 */
public class KDLog {

    private static boolean mDebug = false;

    public static void setDebug(boolean debug) {
        mDebug = debug;
    }

    public static boolean isDebug() {
        return mDebug;
    }
}
