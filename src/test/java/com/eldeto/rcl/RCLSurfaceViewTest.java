/*
 * Drives the surface view and its activity under Robolectric and checks which touch, key and
 * input-method events reach the engine, as the strings recorded in NativeEngine.calls. Setup
 * clears static RCLMainActivity flags, starts the activity, pumps the main looper and the
 * activity's message queue, then empties the call list so each test sees only its own calls. Each
 * test pumps again before asserting, because events reach the engine only after queued work is
 * drained.
 */
package com.eldeto.rcl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.obdemex.pristontalem.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import engine.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class RCLSurfaceViewTest {

    private MainActivity activity;
    private RCLSurfaceView view;

    @Before
    public void start() {
        // These flags are static, so without this reset they would carry over from the activity of
        // an earlier test.
        RCLMainActivity.appInitialized = false;
        RCLMainActivity.swappyInitializeScheduled = false;
        RCLMainActivity.swappyIsInitializeScheduled = false;
        RCLMainActivity.swappyResizeScheduled = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = activity.rclSurfaceView;
        pump();
        NativeEngine.calls.clear();
    }

    /**
     * Both steps are needed: work posted to the main looper and messages queued for
     * dispatch_messages each reach the engine only when drained.
     */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        RCLMainActivity.dispatch_messages();
    }

    /**
     * Pointer ids 0 and 1 sit at (11, 21) and (50, 60). The caller packs the index of a lifting
     * pointer into the action bits.
     */
    private static MotionEvent twoPointers(int action, long time) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        properties[0].id = 0;
        properties[1].id = 1;
        coords[0].x = 11;
        coords[0].y = 21;
        coords[1].x = 50;
        coords[1].y = 60;
        return MotionEvent.obtain(12345, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheEngine() {
        // Event times reach the engine in seconds, so 12345 ms becomes 12.345. A move reports each
        // pointer on its own. POINTER_UP with index 1 shifted into the action ends only pointer 1,
        // at (50, 60). Cancel carries only its time.
        view.dispatchTouchEvent(MotionEvent.obtain(12345, 12345, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_MOVE, 12355));
        view.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 12365));
        view.dispatchTouchEvent(MotionEvent.obtain(12345, 12375, MotionEvent.ACTION_UP, 11, 21, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(12345, 12385, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        pump();
        assertEquals(List.of("cppHandleTouchBegin(10.0, 20.0, 12.345, 0)",
                "cppHandleTouchMove(11.0, 21.0, 12.355, 0)", "cppHandleTouchMove(50.0, 60.0, 12.355, 1)",
                "cppHandleTouchEnd(50.0, 60.0, 12.365, 1)", "cppHandleTouchEnd(11.0, 21.0, 12.375, 0)",
                "cppHandleTouchCancel(12.385)"), NativeEngine.calls);
    }

    @Test
    public void keysReachTheEngine() {
        view.requestFocus();
        // A key down gives a key call followed by a text call with its character, while an up
        // gives only a key call. DEL arrives as code 8 with text "\b", and shift plus ctrl on B
        // arrives as code 66 with modifier value 10 and text "B".
        activity.dispatchKeyEvent(new KeyEvent(100, 100, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0));
        activity.dispatchKeyEvent(new KeyEvent(100, 110, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0));
        activity.dispatchKeyEvent(new KeyEvent(120, 120, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
        activity.dispatchKeyEvent(new KeyEvent(130, 130, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0,
                KeyEvent.META_SHIFT_ON | KeyEvent.META_CTRL_ON));
        // The keyboard took this press: only its up arrives.
        long now = SystemClock.uptimeMillis();
        // Although no down was seen, the engine still gets a key down for code 67 and text "c"
        // before the up.
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C, 0));
        pump();
        assertEquals(List.of("cppHandleKey(65, true, 0, 0.0, false)", "cppHandleText(a, false, 0.0)",
                "cppHandleKey(65, false, 0, 0.0, false)",
                "cppHandleKey(8, true, 0, 0.0, false)", "cppHandleText(\b, false, 0.0)",
                "cppHandleKey(66, true, 10, 0.0, false)", "cppHandleText(B, false, 0.0)",
                "cppHandleKey(67, true, 0, 0.0, false)", "cppHandleText(c, false, 0.0)",
                "cppHandleKey(67, false, 0, 0.0, false)"), NativeEngine.calls);
    }

    @Test
    public void imeEditsReachTheEngineAndGameTextComesBack() {
        // commitText reaches the engine whole. setSelection(3, 3) counts UTF-16 units, with the
        // surrogate pair as two, but the engine gets 2, counted in characters. Left and right
        // arrows then move to 1 and back to 2. Composing text carries true.
        // deleteSurroundingText(1, 1) becomes a backspace down, "\b" and up, followed by a forward
        // delete (46) down and up.
        InputConnection connection = view.onCreateInputConnection(new EditorInfo());
        connection.commitText("a\uD83D\uDE00b", 1);
        connection.setSelection(3, 3);
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        connection.setComposingText("x", 1);
        connection.finishComposingText();
        connection.setComposingRegion(0, 1);
        connection.deleteSurroundingText(1, 1);
        pump();
        assertEquals(List.of("cppHandleText(a\uD83D\uDE00b, false, 0.0)",
                "cppHandleSelectText(2, 2)", "cppHandleSelectText(1, 1)", "cppHandleSelectText(2, 2)",
                "cppHandleText(x, true, 0.0)", "cppHandleFinishComposing()", "cppHandleComposingRegionChanged(0, 1)",
                "cppHandleKey(8, true, 0, 0.0, false)", "cppHandleText(\b, false, 0.0)", "cppHandleKey(8, false, 0, 0.0, false)",
                "cppHandleKey(46, true, 0, 0.0, false)", "cppHandleKey(46, false, 0, 0.0, false)"), NativeEngine.calls);

        // The game answers with its own text; a selection sent before the text waits for it.
        RCLMainActivity.GUI_textChanged("");
        // Selection 3 arrives before the text it refers to. Once the text lands, the cursor sits
        // after the surrogate pair, with "b" after it.
        RCLMainActivity.GUI_textSelectionChanged(3, 3, true);
        RCLMainActivity.GUI_textChanged("a\uD83D\uDE00b");
        // Only the main looper is idled here, and that is enough for the game's text to reach the
        // connection.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a\uD83D\uDE00", connection.getTextBeforeCursor(10, 0).toString());
        assertEquals("b", connection.getTextAfterCursor(10, 0).toString());
    }
}
