/*
 * Runs Apple sign-in through Firebase and reports the outcome to the game through
 * GameBindingClass. InitLogin must run first, because the other methods use the activity and the
 * FirebaseAuth it stores. A successful sign-in is followed by a second request, for the user's
 * Firebase id token, and only that token reaches the game. A failure at either step goes to
 * signInFailed.
 */
package com.game.common;

import static android.content.ContentValues.TAG;

import android.util.Log;

import com.eldeto.rcl.RCLMainActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.OAuthProvider;

/**
 * Sign in with Apple through Firebase Auth's "apple.com" OAuth provider.
 */
public class GCFirebaseAuthApple {

    private RCLMainActivity mainContext;
    private FirebaseAuth mAuth;

    public void InitLogin(RCLMainActivity act) {
        mainContext = act;
        mAuth = FirebaseAuth.getInstance();
    }

    public void startLogin() {
        // getIdToken(false) reuses a cached token while it is still valid instead of forcing a
        // refresh.
        mAuth.startActivityForSignInWithProvider(mainContext, OAuthProvider.newBuilder("apple.com").build())
                .addOnSuccessListener(authResult -> authResult.getUser().getIdToken(false)
                        .addOnSuccessListener(result -> GameBindingClass.clientSignInReceive(GameCommon.SIGN_TYPE.FireBaseAPPLE, result.getToken(), true, GameCommon.SIGN_TYPE.FireBaseAPPLE))
                        .addOnFailureListener(this::signInFailed))
                .addOnFailureListener(this::signInFailed);
    }

    private void signInFailed(Exception e) {
        Log.w(TAG, "DDbug - Apple SignIn Fail", e);
        // The game receives the string "fail", false, and SIGN_TYPE.NONE as the signed-in type.
        GameBindingClass.clientSignInReceive(GameCommon.SIGN_TYPE.FireBaseAPPLE, "fail", false, GameCommon.SIGN_TYPE.NONE);
    }

    public void logout() {
        mAuth.signOut();
    }

    public void autoLoginCheck() {
        FirebaseUser user = mAuth.getCurrentUser();
        // With no current user the game gets false and an empty token, and no token request is
        // made.
        if (user == null) {
            GameBindingClass.clientSignAutoLoginCheck(GameCommon.SIGN_TYPE.FireBaseAPPLE, "", false);
            return;
        }
        user.getIdToken(false)
                .addOnSuccessListener(result -> GameBindingClass.clientSignAutoLoginCheck(GameCommon.SIGN_TYPE.FireBaseAPPLE, result.getToken(), true))
                .addOnFailureListener(e -> GameBindingClass.clientSignAutoLoginCheck(GameCommon.SIGN_TYPE.FireBaseAPPLE, "", false));
    }
}
