package com.obdemex.pristontalem;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.game.common.KDLog;

public class KingdomApplication extends Application {
    /**
     * Called when the application is starting, before any other application objects have been
     * created. Overriding this method is totally optional!
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Debug mode comes from the installed package's debuggable flag, read once per process,
        // rather than from a build-time constant.
        KDLog.setDebug(isDebuggable(this));
    }

    /**
     * This method is for use in emulated process environments. It will never be called on a
     * production
     * Android device, where processes are removed by simply killing them; no user code (including
     * this callback) is executed when doing so.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private static final String TAG = "KingdomApplication";

    /**
     * Application's debuggable property from it's flags.
     */
    private boolean isDebuggable(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean debuggable = false;

        try {
            // Flags argument 0 requests no optional data. A failed lookup leaves the result false.
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);

            // Only the FLAG_DEBUGGABLE bit is tested; other bits in flags do not affect the
            // result.
            if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                debuggable = true;
        } catch (PackageManager.NameNotFoundException e) {
            /* debuggable variable will remain false */
        }

        return debuggable;
    }
}
