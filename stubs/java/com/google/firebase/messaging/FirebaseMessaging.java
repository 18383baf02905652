/*
 * Stand-in for Firebase Cloud Messaging, which needs Google's push server and Firebase's merged
 * manifests. getToken gives a token made once per install and kept in the app's preferences.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * Makes and stores a random token here; Firebase Cloud Messaging gets its token from Google's
     * servers.
     */
    public Task<String> getToken() {
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        return Tasks.forResult(token);
    }
}
