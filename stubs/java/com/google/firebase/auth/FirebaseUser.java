/*
 * Stand-in for Firebase Auth's user (see FirebaseAuth): a local user and its id token.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String idToken;

    FirebaseUser(String idToken) {
        this.idToken = idToken;
    }

    /**
     * Ignores forceRefresh, which makes Firebase fetch a fresh token.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
