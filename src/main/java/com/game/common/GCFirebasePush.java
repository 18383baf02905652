/*
 * Asks FirebaseMessaging for the token asynchronously, and the game hears back only when the
 * request succeeds.
 */
package com.game.common;

import static android.content.ContentValues.TAG;

import android.util.Log;

import com.eldeto.rcl.RCLMainActivity;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Firebase Cloud Messaging: hands the push token to the game as command 2.
 */
public class GCFirebasePush {

    /**
     * Firebase Messaging starts by itself with the app; the token is asked for by command 2.
     */
    public void InitFirebaseCallBack(RCLMainActivity act, boolean usePermission) {
    }

    public void UpdatePushToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // On failure the game is sent nothing, so a caller waiting for command 2 gets no
            // answer.
            if (!task.isSuccessful()) {
                Log.w(TAG, "DDbug - Fetching FCM token failed", task.getException());
                return;
            }
            // This listener runs later on the main thread, after UpdatePushToken has returned.
            GameBindingClass.clientJsonCommandReceive(2, task.getResult());
        });
    }
}
