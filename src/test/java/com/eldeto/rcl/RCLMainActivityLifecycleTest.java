/*
 * Robolectric tests of how RCLMainActivity passes lifecycle, surface, keyboard, back and cutout
 * events to the native engine. NativeEngine.calls records each engine call as a string such as
 * "cppSwappyResize(1080, 2400)", and the tests compare its filtered contents with the expected
 * order. Many engine calls show up only after dispatch_messages runs, which is why pump() drains
 * the main looper and then dispatches. The static flags of RCLMainActivity are reset before each
 * test, because they outlive any single activity.
 */
package com.eldeto.rcl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Insets;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.SurfaceHolder;
import android.view.inputmethod.InputMethodManager;

import com.obdemex.pristontalem.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import java.util.stream.Collectors;

import engine.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class RCLMainActivityLifecycleTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        RCLMainActivity.appInitialized = false;
        RCLMainActivity.swappyInitializeScheduled = false;
        RCLMainActivity.swappyIsInitializeScheduled = false;
        RCLMainActivity.swappyResizeScheduled = false;
        RCLMainActivity.isSoftwareKeyboardVisible = false;
        NativeEngine.calls.clear();
    }

    private void build() {
        // setup() runs create through resume. The calls those steps make are cleared below, so
        // each test sees only its own.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pump();
        NativeEngine.calls.clear();
    }

    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        // The looper pass comes first, so messages queued by posted work are dispatched in the
        // same pump.
        RCLMainActivity.dispatch_messages();
    }

    private boolean batteryReceiverRegistered() {
        // True while the activity's mBRBattery is among the application's registered receivers.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver == ((RCLMainActivity) activity).mBRBattery);
    }

    private List<String> calls(String names) {
        // The alternatives in names form one regex group that must be followed by "(". For
        // example, "cppSwappyResize" matches "cppSwappyResize(1080, 2400)" but not
        // "cppSwappyResizeX()".
        return NativeEngine.calls.stream().filter(c -> c.matches("(" + names + ")\\(.*")).collect(Collectors.toList());
    }

    @Test
    public void lifecycleReachesTheEngineInOrder() {
        // Built one step at a time instead of with setup(), so the receiver can be checked between
        // resume and pause.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        activity = controller.get();
        assertTrue(batteryReceiverRegistered());
        controller.pause();
        // Pausing unregisters the battery receiver.
        assertFalse(batteryReceiverRegistered());
        controller.stop().destroy();

        // No pump runs in this test, so these calls are recorded as the lifecycle steps happen.
        // Swappy starts after resume and stops after pause.
        assertEquals(List.of("cppHandleAppStarted()", "cppHandleAppResumed()", "cppSwappyStart()",
                        "cppHandleAppPaused()", "cppSwappyStop()", "cppHandleAppStopped()", "cppHandleAppDestroyed()"),
                calls("cppHandleApp.*|cppSwappySt.*"));
    }

    @Test
    public void surfaceSizeIsParkedUntilSwappyIsInitialized() {
        build();
        // Paused first, so the surface change arrives before Swappy is initialized.
        controller.pause();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) Shadow.extract(activity.rclSurfaceView)).getFakeSurfaceHolder();
        holder.emitSurfaceChanged(1, 1080, 2400);
        pump();
        // Nothing is resized yet; the size is only marked as pending.
        assertEquals(List.of(), calls("cppSwappyResize"));
        assertTrue(RCLMainActivity.swappyResizeScheduled);

        // Resuming initializes Swappy and then applies the parked 1080 by 2400 size, first to
        // Swappy and then to the screen.
        controller.resume();
        pump();
        assertEquals(List.of("cppSwappyInitialize()", "cppSwappyResize(1080, 2400)", "cppHandleScreenResized(1080, 2400)"),
                calls("cppSwappyInitialize|cppSwappyResize|cppHandleScreenResized"));
        assertTrue(RCLMainActivity.appInitialized);

        // Every callback registered on the holder is told the surface is gone, and exactly one
        // reset call results.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertEquals(List.of("cppSwappyResetSurface()"), calls("cppSwappyResetSurface"));
    }

    @Test
    public void softwareKeyboardShowsMovesAndHides() {
        build();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard request is checked only after the looper is idled.
        RCLMainActivity.show_or_hide_software_keyboard(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        RCLMainActivity.show_or_hide_software_keyboard(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // The four numbers come back unchanged from get_software_keyboard_frame_rectangle.
        RCLMainActivity.SetSoftwareKeyboardVisibility(true, 0, 1500, 1080, 900);
        assertTrue(RCLMainActivity.is_software_keyboard_visible());
        assertArrayEquals(new int[]{0, 1500, 1080, 900}, (int[]) RCLMainActivity.get_software_keyboard_frame_rectangle());
        RCLMainActivity.SetSoftwareKeyboardVisibility(true, 0, 1400, 1080, 1000);
        // The repeated frame checks that a duplicate update adds no engine call.
        RCLMainActivity.SetSoftwareKeyboardVisibility(true, 0, 1400, 1080, 1000);
        assertArrayEquals(new int[]{0, 1400, 1080, 1000}, (int[]) RCLMainActivity.get_software_keyboard_frame_rectangle());
        RCLMainActivity.SetSoftwareKeyboardVisibility(false, 0, 0, 0, 0);
        // Hiding twice also gives only one disappear call.
        RCLMainActivity.SetSoftwareKeyboardVisibility(false, 0, 0, 0, 0);
        assertFalse(RCLMainActivity.is_software_keyboard_visible());
        // The keyboard engine calls are recorded only once they are dispatched here.
        RCLMainActivity.dispatch_messages();

        // The resize call carries the new frame first and then the old one: 0, 1400, 1080, 1000,
        // then 0, 1500, 1080, 900.
        assertEquals(List.of("cppHandleSoftwareKeyboardAppear(0, 1500, 1080, 900)",
                        "cppHandleSoftwareKeyboardResize(0, 1400, 1080, 1000, 0, 1500, 1080, 900)",
                        "cppHandleSoftwareKeyboardDisappear()"),
                calls("cppHandleSoftwareKeyboard.*"));
    }

    @Test
    public void backPressAndBackInvokedCallbackReachTheEngine() {
        // What android:enableOnBackInvokedCallback="true" sets; the build's aapt (API 29) knows no such attribute.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        build();
        // The old back path and the OnBackInvokedCallback path each send one identical call. The
        // whole list is compared, so no other engine call may occur.
        activity.onBackPressed();
        activity.rclSurfaceView.getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        pump();
        assertEquals(List.of("cppHandleDeviceButton(240, 0.0)", "cppHandleDeviceButton(240, 0.0)"), NativeEngine.calls);
    }

    @Test
    public void layoutChangePushesCutoutSizes() {
        build();
        // A cutout 96 pixels deep on the left edge.
        shadowOf(activity.getWindowManager().getDefaultDisplay())
                .setDisplayCutout(new DisplayCutout(Insets.of(96, 0, 0, 0), null, null, null, null));
        activity.findViewById(R.id.main_layout).requestLayout();
        pump();
        // Each layout pass pushes the current cutout sizes; in multi-window mode the expected
        // sizes are 0 and 0.
        shadowOf(activity).setInMultiWindowMode(true);
        activity.findViewById(R.id.main_layout).requestLayout();
        pump();
        assertEquals(List.of("cppHandleCutoutSizeChanged(96, 0)", "cppHandleCutoutSizeChanged(0, 0)"),
                calls("cppHandleCutoutSizeChanged"));
    }
}
