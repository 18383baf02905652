/*
 * Starts MainActivity once and checks the start-up contract: the application is a
 * KingdomApplication, the activity reaches RESUMED, and the engine is given the data folder
 * exactly once and told of the start before the resume.
 */
package com.obdemex.pristontalem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import engine.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Before
    public void clearEngine() {
        NativeEngine.calls.clear();
    }

    @Test
    public void startsResumedAndTellsTheEngine() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof KingdomApplication);
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));

        List<String> dataFolder = NativeEngine.calls("cppSetDataFolder");
        assertEquals(1, dataFolder.size());
        // The first argument is the activity's files directory, and further arguments follow it.
        assertTrue(dataFolder.get(0).startsWith("cppSetDataFolder(" + activity.getFilesDir().getAbsolutePath() + ", "));
        assertTrue(NativeEngine.calls.indexOf("cppHandleAppStarted()") < NativeEngine.calls.indexOf("cppHandleAppResumed()"));
        // The start notice is not the first recorded call: at least one call comes before it.
        assertTrue(NativeEngine.calls.indexOf("cppHandleAppStarted()") > 0);
    }
}
