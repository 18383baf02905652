/*
 * Checks the rest of MainActivity's bridge to the engine: permission requests, JSON commands with
 * device info and picture-in-picture notices, vibration, battery, network and storage checks,
 * stored properties, tracking setup and debug logging. Each test starts a fresh activity with an
 * empty call list, and run() isolates the calls caused by one game call once the main looper is
 * idled. Some results, such as a denied permission and the device JSON, must survive the start of
 * a new activity.
 */
package com.obdemex.pristontalem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import com.game.common.GCAdjust;
import com.game.common.GCPropertyManager;
import com.game.common.KDLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;
import java.util.List;

import engine.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class GameBridgeTest {

    private static final String POST = Manifest.permission.POST_NOTIFICATIONS;

    private Application app;
    private MainActivity activity;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        activity = startActivity();
    }

    /**
     * Clearing after setup drops the calls the start-up itself made, so tests see only the calls
     * their own actions cause.
     */
    private MainActivity startActivity() {
        MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeEngine.calls.clear();
        return started;
    }

    private List<String> run(Runnable gameCall) {
        NativeEngine.calls.clear();
        gameCall.run();
        shadowOf(Looper.getMainLooper()).idle();
        return NativeEngine.calls;
    }

    @Test
    public void notificationPermission() {
        // Starting the activity already requests the notification permission with request code
        // 10010, and before any answer its status reads 0.
        assertEquals(10010, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList("clientPermissionsRequestReceive(" + POST + ", 0)"), run(() -> MainActivity.clientPermissionsRequestGet(POST)));

        // A request while not yet denied asks again.
        MainActivity.clientPermissionsRequest(POST);
        assertEquals(Arrays.asList(POST), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // A denied result for code 10010 reports -1, and later queries go on reporting -1.
        assertEquals(Arrays.asList("clientPermissionsRequestReceive(" + POST + ", -1)"),
                run(() -> activity.onRequestPermissionsResult(10010, new String[]{POST}, new int[]{PackageManager.PERMISSION_DENIED})));
        assertEquals(Arrays.asList("clientPermissionsRequestReceive(" + POST + ", -1)"), run(() -> MainActivity.clientPermissionsRequestGet(POST)));

        // The denied state is read again by the next start.
        activity = startActivity();
        // The new activity still reports -1, so the denial was kept beyond the first instance.
        assertEquals(Arrays.asList("clientPermissionsRequestReceive(" + POST + ", -1)"), run(() -> MainActivity.clientPermissionsRequestGet(POST)));

        // Granting on the application as well as sending a granted result lets the follow-up query
        // report 1.
        shadowOf(app).grantPermissions(POST);
        assertEquals(Arrays.asList("clientPermissionsRequestReceive(" + POST + ", 1)"),
                run(() -> activity.onRequestPermissionsResult(10010, new String[]{POST}, new int[]{PackageManager.PERMISSION_GRANTED})));
        assertEquals(Arrays.asList("clientPermissionsRequestReceive(" + POST + ", 1)"), run(() -> MainActivity.clientPermissionsRequestGet(POST)));

        // "setting" is not a permission. It opens the app-details settings screen for this
        // package.
        MainActivity.clientPermissionsRequest("setting");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void deviceInfoCommandAndPictureInPicture() {
        // No picture-in-picture notice before command 1.
        run(() -> activity.onPictureInPictureModeChanged(true, new Configuration()));
        // NativeEngine.calls with a name returns only the recorded calls of that name.
        assertTrue(NativeEngine.calls("clientJsonCommandReceive").isEmpty());

        // Command 1 yields exactly two calls: device info with fixed version values, then the
        // device JSON.
        List<String> calls = run(() -> MainActivity.clientJsonCommand(1, ""));
        assertEquals("clientDeviceInfoReceive(Live, 10175, 1.01.75, , )", calls.get(0));
        // Strips the call prefix and the closing parenthesis to keep the JSON body, which is
        // compared after a restart to show that the same JSON, uuid included, comes back.
        String json = calls.get(1).substring("clientJsonCommandReceive(1, ".length(), calls.get(1).length() - 1);
        assertTrue(calls.get(1).startsWith("clientJsonCommandReceive(1, {"));
        assertEquals(2, calls.size());

        activity = startActivity();
        calls = run(() -> MainActivity.clientJsonCommand(1, ""));
        assertEquals("clientJsonCommandReceive(1, " + json + ")", calls.get(1));
        // These values come from the device Robolectric emulates: SDK 35, model robolectric,
        // language en, country US.
        assertTrue(json.contains("\"device_uuid\":\"") && json.contains("\"device_osversion\":\"15_SDK_35\"")
                && json.contains("\"device_model\":\"robolectric\"") && json.contains("\"device_language\":\"en\"")
                && json.contains("\"device_country\":\"US\""));

        // Once command 1 has run, picture-in-picture changes are sent as command 12 with "on" or
        // "off".
        run(() -> activity.onPictureInPictureModeChanged(true, new Configuration()));
        assertEquals(Arrays.asList("clientJsonCommandReceive(12, on)"), NativeEngine.calls("clientJsonCommandReceive"));
        run(() -> activity.onPictureInPictureModeChanged(false, new Configuration()));
        assertEquals(Arrays.asList("clientJsonCommandReceive(12, off)"), NativeEngine.calls("clientJsonCommandReceive"));
    }

    @Test
    public void pushTokenReviewAndOtherCommands() {
        List<String> calls = run(() -> MainActivity.clientJsonCommand(2, ""));
        assertEquals(1, calls.size());
        String token = calls.get(0);
        // Command 2 returns a 32-character lowercase hex token, and a repeat returns the same
        // token.
        assertTrue(token.matches("clientJsonCommandReceive\\(2, [0-9a-f]{32}\\)"));
        assertEquals(Arrays.asList(token), run(() -> MainActivity.clientJsonCommand(2, "")));

        // Commands 101 and 7 send nothing back to the engine.
        assertTrue(run(() -> MainActivity.clientJsonCommand(101, "")).isEmpty());
        assertTrue(run(() -> MainActivity.clientJsonCommand(7, "{}")).isEmpty());
    }

    @Test
    public void vibration() {
        MainActivity.clientVibration(250);
        // The duration in milliseconds reaches the vibrator unchanged.
        assertEquals(250, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void deviceChecks() {
        // The charging check reads the last sticky battery broadcast: charging gives 1 and
        // discharging gives 0.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals(1, MainActivity.clientCheckBatteryCharging());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(0, MainActivity.clientCheckBatteryCharging());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The result is 1 only when the active network is connected and of the requested type.
        // With no active network it is 0.
        assertEquals(1, MainActivity.getNetworkStateInfo(ConnectivityManager.TYPE_WIFI));
        assertEquals(0, MainActivity.getNetworkStateInfo(ConnectivityManager.TYPE_MOBILE));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, MainActivity.getNetworkStateInfo(ConnectivityManager.TYPE_WIFI));

        // The storage check uses the 100 available blocks, which the shadow sizes at 4096 bytes,
        // so 409600 bytes fit and one byte more does not.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 100);
        long free = 100L * 4096;
        assertTrue(MainActivity.clientCheckInstallStorage(free));
        assertFalse(MainActivity.clientCheckInstallStorage(free + 1));
    }

    @Test
    public void storedValues() throws Exception {
        GCPropertyManager properties = GCPropertyManager.getInstance();
        properties.set_user_facebookid("fb-42");
        assertEquals("fb-42", properties.get_user_facebookid());

        // Each setBuyInfo appends, and getBuyInfo returns an array of JSON strings with the newest
        // at index 1.
        properties.setBuyInfo(new JSONObject().put("orderId", "A"));
        properties.setBuyInfo(new JSONObject().put("orderId", "B"));
        assertEquals("B", new JSONObject(properties.getBuyInfo().getString(1)).getString("orderId"));
        assertEquals(2, properties.getBuyInfo().length());

        // Unreadable text stored under "inAppBuyInfo" reads as an empty array instead of throwing.
        properties.mPrefs.edit().putString("inAppBuyInfo", "not json").commit();
        assertEquals(0, properties.getBuyInfo().length());
    }

    @Test
    public void trackingHooks() {
        // An Adjust event is answered at once with an empty receive call.
        assertEquals(Arrays.asList("clientAdjustEventReceive()"), run(() -> MainActivity.clientAdjustEvent("{}")));

        ShadowLog.clear();
        // InitAdjust keeps the currency in the static mLocationCurrency. With false as the third
        // argument, Adjust logs that it runs in sandbox mode.
        new GCAdjust().InitAdjust(activity, "", false, "abcdefghijkl", 1, 2, 3, 4, 5, "USD");
        assertEquals("USD", GCAdjust.mLocationCurrency);
        assertTrue(ShadowLog.getLogsForTag("Adjust").get(0).msg.startsWith("SANDBOX: Adjust is running in Sandbox mode"));
    }

    @Test
    public void debugLoggingFollowsDebuggableFlag() {
        // Debug logging is off by default, so command 7 logs nothing under "FowLog".
        assertFalse(KDLog.isDebug());
        ShadowLog.clear();
        MainActivity.clientJsonCommand(7, "");
        assertTrue(ShadowLog.getLogsForTag("FowLog").isEmpty());

        // isDebug follows the debuggable flag only once the application's onCreate reads it again.
        // The log message then joins key and JSON with no separator.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        app.onCreate();
        assertTrue(KDLog.isDebug());
        MainActivity.clientJsonCommand(7, "x");
        assertEquals("jsonCommand key type :7keyJson : x", ShadowLog.getLogsForTag("FowLog").get(0).msg);
    }
}
