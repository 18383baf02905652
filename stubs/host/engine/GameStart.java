/*
 * The start: runs the app in Robolectric, with this class playing the native game's part. It
 * starts MainActivity, sends command 1 as the game does at boot, pumps the input queue, prints
 * what the engine stand-in received, and finishes the activity.
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eldeto.rcl.RCLMainActivity;
import com.obdemex.pristontalem.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        MainActivity.clientJsonCommand(1, "");
        shadowOf(Looper.getMainLooper()).idle();
        RCLMainActivity.dispatch_messages();

        System.out.println("== The engine received:");
        for (String call : NativeEngine.calls) {
            System.out.println("   " + call);
        }

        controller.pause().stop().destroy();
    }
}
