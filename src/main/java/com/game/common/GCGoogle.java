/*
 * Google Sign-In for the game. InitLogin builds the client, and startLogin launches the sign-in
 * activity for a result. That result has to be handed to activityResult, which reports the id
 * token or the failure through GameBindingClass. autoLoginCheck uses the last signed-in account
 * and shows no UI. InitLogin must be called before any other method.
 */
package com.game.common;

import static android.content.ContentValues.TAG;

import android.content.Intent;
import android.util.Log;

import com.eldeto.rcl.RCLMainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;

/**
 * Google Sign-In. The id token asked for server_client_id is what the game receives.
 */
public class GCGoogle {

    /**
     * Marks a result as belonging to this class; activityResult ignores every other request code.
     */
    private static final int RC_SIGN_IN = 9001;

    private RCLMainActivity mainContext;
    private GoogleSignInClient mGoogleSignInClient;

    public void InitLogin(RCLMainActivity act) {
        mainContext = act;

        // requestIdToken makes the account carry an id token for the server_client_id string
        // resource; without it getIdToken would give null.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(act.getString(R.string.server_client_id))
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(act, gso);
    }

    public void startLogin() {
        mainContext.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    public void endLogin() {
        // Signs out of the client only; the game is not told.
        mGoogleSignInClient.signOut();
    }

    public void autoLoginCheck() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mainContext);
        // An account cached without an id token is reported the same way as no account: an empty
        // token and false.
        if (account != null && account.getIdToken() != null) {
            GameBindingClass.clientSignAutoLoginCheck(GameCommon.SIGN_TYPE.GOOGLE, account.getIdToken(), true);
        } else {
            GameBindingClass.clientSignAutoLoginCheck(GameCommon.SIGN_TYPE.GOOGLE, "", false);
        }
    }

    /**
     * True only for the result of startLogin's request.
     */
    public boolean activityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            return false;
        }

        try {
            // getResult throws ApiException when the sign-in fails or is cancelled, so the success
            // report runs only when there is an account.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            GameBindingClass.clientSignInReceive(GameCommon.SIGN_TYPE.GOOGLE, account.getIdToken(), true, GameCommon.SIGN_TYPE.GOOGLE);
        } catch (ApiException e) {
            Log.w(TAG, "DDbug - Google SignIn Fail = " + e.getStatusCode());
            // A cancel by the user gets its own callback instead of the failure report.
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                GameBindingClass.clientSignCancelReceive();
            } else {
                GameBindingClass.clientSignInReceive(GameCommon.SIGN_TYPE.GOOGLE, "fail", false, GameCommon.SIGN_TYPE.NONE);
            }
        }
        // Returns true even on failure, because the result was this class's to handle.
        return true;
    }
}
