/*
 * Alarms and their PendingIntents are found again by building the same Intent once more. The
 * action, the data URI and the target class must match, and extras do not count. The set push is
 * known by its action alone, and each added push by its action plus a "push" URI that holds the
 * message. Cancelling removes both the alarm and the PendingIntent.
 */
package com.game.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

/**
 * Local notifications. Each push is an alarm that, at now + nextTime seconds, sends a broadcast to
 * LocalPushReceiver, which posts it. There is one set push, replaced by each set, and any number of
 * added pushes, each keyed by its message. The messages of the added pushes are kept in
 * preferences, so removeAllLocalPush finds them after a restart too.
 */
public class LocalPushManager {

    static final String EXTRA_TITLE = "title";
    static final String EXTRA_MESSAGE = "message";

    private static final String ACTION_SET_PUSH = "com.game.common.LOCAL_PUSH_SET";
    private static final String ACTION_ADD_PUSH = "com.game.common.LOCAL_PUSH_ADD";

    private static final String PREFS_FILE = "local_push";
    private static final String KEY_ADDED = "added";

    /**
     * The application context, so the manager never holds an Activity.
     */
    private final Context mContext;
    private final AlarmManager mAlarmManager;
    private final SharedPreferences mPrefs;

    public LocalPushManager(Context context) {
        mContext = context.getApplicationContext();
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mPrefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public void setLocalPush(long nextTime, String message) {
        // Every set push builds the same Intent, so a new call reuses the old PendingIntent:
        // FLAG_UPDATE_CURRENT swaps in the new message, and the alarm time is replaced.
        Intent intent = new Intent(ACTION_SET_PUSH);
        intent.putExtra(EXTRA_TITLE, mContext.getString(R.string.app_name));
        intent.putExtra(EXTRA_MESSAGE, message);
        schedule(nextTime, intent);
    }

    public void addLocalPush(long nextTime, String title, String message) {
        // Adding the same message twice reuses one PendingIntent, so the later call replaces the
        // earlier call's time and title.
        Intent intent = addedPushIntent(message);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MESSAGE, message);
        schedule(nextTime, intent);

        // The stored set is copied first, because the set returned by getStringSet must not be
        // changed in place.
        Set<String> added = new HashSet<>(mPrefs.getStringSet(KEY_ADDED, new HashSet<>()));
        added.add(message);
        mPrefs.edit().putStringSet(KEY_ADDED, added).apply();
    }

    public void removeLocalPush() {
        // Only the set push; added pushes stay scheduled.
        cancel(new Intent(ACTION_SET_PUSH));
    }

    public void removeLocalPush(String message) {
        cancel(addedPushIntent(message));

        Set<String> added = new HashSet<>(mPrefs.getStringSet(KEY_ADDED, new HashSet<>()));
        added.remove(message);
        mPrefs.edit().putStringSet(KEY_ADDED, added).apply();
    }

    public void removeAllLocalPush() {
        removeLocalPush();
        // The stored messages are read before the key is removed, so each one is cancelled first.
        for (String message : mPrefs.getStringSet(KEY_ADDED, new HashSet<>())) {
            cancel(addedPushIntent(message));
        }
        mPrefs.edit().remove(KEY_ADDED).apply();
    }

    /**
     * The data URI makes each added push its own PendingIntent.
     */
    private Intent addedPushIntent(String message) {
        // Uri.fromParts encodes the message, so any text can be used, spaces and '#' included.
        return new Intent(ACTION_ADD_PUSH, Uri.fromParts("push", message, null));
    }

    private PendingIntent pendingIntent(Intent intent) {
        // Set here so that scheduling and cancelling build identical intents.
        intent.setClass(mContext, LocalPushReceiver.class);
        // Request code 0 is used for all of them; only the action and the data tell the
        // PendingIntents apart.
        return PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void schedule(long nextTime, Intent intent) {
        // nextTime is in seconds: 90 becomes now + 90000 ms on the elapsed clock, which keeps
        // counting during sleep and ignores changes to the wall clock.
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + nextTime * 1000L, pendingIntent(intent));
    }

    private void cancel(Intent intent) {
        PendingIntent pendingIntent = pendingIntent(intent);
        mAlarmManager.cancel(pendingIntent);
        // The PendingIntent is cancelled as well, so a later push with the same key gets a fresh
        // one.
        pendingIntent.cancel();
    }
}
