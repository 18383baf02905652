/*
 * Checks the local-notification calls on MainActivity through the alarm and notification manager
 * shadows. A delay in seconds becomes an elapsed-realtime alarm in milliseconds. Firing an alarm
 * must post exactly one notification, which the helpers read back by title, text, channel and
 * target activity. Set keeps a single alarm that each call replaces, add keeps one alarm per call,
 * and removal by text or removal of all works even from a newly started activity.
 */
package com.game.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.obdemex.pristontalem.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idles the main looper before reading, so that alarms scheduled by posted work are visible.
     */
    private ShadowAlarmManager alarms() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Asserts that exactly one notification exists after the fire, so a test can fire only one
     * alarm through this helper.
     */
    private Notification fire(ScheduledAlarm alarm) {
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    /**
     * String.valueOf turns a missing extra into the text "null" instead of throwing, so an absent
     * field fails the assert with a readable value.
     */
    private String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void setReplacesAndPostsWithAppName() {
        MainActivity.clientSetLocalPush(60, "first");
        MainActivity.clientSetLocalPush(120, "second");
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // 120 s becomes 120000 ms added to elapsed realtime, which shows the second set replaced
        // the first. The exact equality relies on the clock not moving between scheduling and this
        // read.
        assertEquals(SystemClock.elapsedRealtime() + 120_000, scheduled.get(0).getTriggerAtMs());

        Notification n = fire(scheduled.get(0));
        assertEquals("default", n.getChannelId());
        // Set posts on the "default" channel with "Game" as the title, and tapping it opens
        // MainActivity.
        assertEquals("Game", text(n, Notification.EXTRA_TITLE));
        assertEquals("second", text(n, Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void addsTwoAndPostsTitle() {
        MainActivity.clientAddLocalPush(60, "T1", "m1");
        MainActivity.clientAddLocalPush(90, "T2", "m2");
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());

        // The next scheduled alarm is the earliest, the 60 s one, so its title is T1.
        Notification n = fire(alarms().peekNextScheduledAlarm());
        assertEquals("T1", text(n, Notification.EXTRA_TITLE));
        assertEquals("m1", text(n, Notification.EXTRA_TEXT));
    }

    @Test
    public void removeCancelsOnlyItsOwn() {
        MainActivity.clientSetLocalPush(60, "set");
        MainActivity.clientAddLocalPush(90, "T1", "m1");
        MainActivity.clientAddLocalPush(120, "T2", "m2");
        // Removing with no argument drops only the set alarm and leaves both added alarms.
        MainActivity.clientRemoveLocalPush();
        assertEquals(2, alarms().getScheduledAlarms().size());

        // Removing by text cancels only the added alarm whose message matches.
        MainActivity.clientRemoveLocalPush("m1");
        List<ScheduledAlarm> left = alarms().getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals("m2", text(fire(left.get(0)), Notification.EXTRA_TEXT));
    }

    @Test
    public void removeAllAfterRestart() {
        MainActivity.clientSetLocalPush(60, "set");
        MainActivity.clientAddLocalPush(90, "T1", "m1");
        MainActivity.clientAddLocalPush(120, "T2", "m2");
        assertEquals(3, alarms().getScheduledAlarms().size());

        // Starting a second activity before removing checks that remove-all still cancels alarms
        // scheduled under the first.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.clientRemoveAllLocalPush();
        assertEquals(0, alarms().getScheduledAlarms().size());
    }
}
