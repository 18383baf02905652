/*
 * Stand-in for Firebase Auth (not served by any registry; a sign-in service is not rebuilt).
 * Signing in with a provider signs in a new local user with a token made for that sign-in (the
 * provider id, then a random part), kept until signOut.
 */
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Completes at once with a new local user here; Firebase Auth first runs a web sign-in flow.
     */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        currentUser = new FirebaseUser(provider.providerId + "." + UUID.randomUUID());
        return Tasks.forResult(new AuthResult(currentUser));
    }
}
