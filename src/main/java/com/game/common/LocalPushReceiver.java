/*
 * Runs on each alarm broadcast. It reads the title and message extras, makes sure the notification
 * channel exists on Android 8 and later, and posts a notification that clears itself when tapped.
 * The notification id mixes the action with the message, so pushes with different messages appear
 * side by side and a repeat of the same one replaces the earlier one.
 */
package com.game.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Posts a local push that LocalPushManager scheduled. Tapping it opens the app's launcher
 * activity.
 */
public class LocalPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra(LocalPushManager.EXTRA_TITLE);
        String message = intent.getStringExtra(LocalPushManager.EXTRA_MESSAGE);
        String channelId = context.getString(R.string.default_notification_channel_id);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not add a second one, so this can run on
            // every broadcast.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        // String.valueOf turns a null message into "null", so hashCode gets a string. A set push
        // and an added push with the same message still get different ids because their actions
        // differ.
        notificationManager.notify(intent.getAction().hashCode() ^ String.valueOf(message).hashCode(), builder.build());
    }
}
