/*
 * Reads device state on demand: charge state from the sticky battery broadcast, the active
 * network's type, free space on the data partition, and the model, language and country strings.
 * All methods are static and keep no state. getNetworkStateInfo takes no Context and goes through
 * RCLMainActivity.rclMainActivity, so that field must already hold the activity when it is called.
 */
package com.game.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.eldeto.rcl.RCLMainActivity;

import java.util.Locale;

public class DeviceUtils {

    /**
     * 1 while charging or full, else 0. ACTION_BATTERY_CHANGED is sticky, so no receiver is kept.
     */
    public static int isBatteryCharging(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 0;
        }
        // -1 is the default when the extra is missing. It matches neither status, so the result is
        // then 0.
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) ? 1 : 0;
    }

    /**
     * 1 when the active network is connected and of the given ConnectivityManager type, else 0.
     */
    public static int getNetworkStateInfo(int networkType) {
        ConnectivityManager connManager = (ConnectivityManager) RCLMainActivity.rclMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = connManager.getActiveNetworkInfo();
        // Asking for TYPE_WIFI while a connected mobile network is active gives 0, and so does
        // having no active network at all.
        return (active != null && active.isConnected() && active.getType() == networkType) ? 1 : 0;
    }

    /**
     * True when the data partition has at least totalsize bytes free.
     */
    public static boolean checkInstallStorage(long totalsize) {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes() >= totalsize;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }
}
