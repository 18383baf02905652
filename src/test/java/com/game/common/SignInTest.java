/*
 * Checks the sign-in calls on MainActivity and the answers the engine receives for Google, Apple
 * through Firebase, Facebook and unknown types. run() clears the recorded calls, makes one game
 * call and idles the main looper, so it returns only that call's answers. Google sign-in starts
 * the sign-in hub activity for a result, and the test answers it through the activity shadow.
 * Session state persists between calls within a test, so the order of sign-in, check, cancel and
 * sign-out matters.
 */
package com.game.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.obdemex.pristontalem.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import engine.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeEngine.calls.clear();
    }

    /**
     * Returns the live list, not a copy, and the next run clears it, so a caller must check the
     * result before calling run again.
     */
    private List<String> run(Runnable gameCall) {
        NativeEngine.calls.clear();
        gameCall.run();
        shadowOf(Looper.getMainLooper()).idle();
        return NativeEngine.calls;
    }

    /** Starts the Google sign-in and answers it as the sign-in UI would. */
    private List<String> googleSignIn(int resultCode, Intent data) {
        // Every call starts a new request, so the next started-for-result activity is the one for
        // this sign-in.
        MainActivity.clientSignIn(GameCommon.SIGN_TYPE.GOOGLE);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(started.intent.getComponent().getClassName().endsWith("SignInHubActivity"));
        return run(() -> shadowOf(activity).receiveResult(started.intent, resultCode, data));
    }

    @Test
    public void googleSignInAnswersTheGame() {
        // A successful result carries the account under "googleSignInAccount". The engine gets
        // type 1, the id token, true and 1.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", "google-id-token", "a@b.c", null, null, null, null, Long.MAX_VALUE / 2000, "1", Collections.emptySet());
        assertEquals(Arrays.asList("clientSignInReceive(1, google-id-token, true, 1)"),
                googleSignIn(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account)));
        // A status of 12500 reports "fail" with false and 0, as does a result with no data. A
        // status of 12501 is reported as a cancel instead.
        assertEquals(Arrays.asList("clientSignInReceive(1, fail, false, 0)"),
                googleSignIn(Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12500))));
        assertEquals(Arrays.asList("clientSignInReceive(1, fail, false, 0)"), googleSignIn(Activity.RESULT_CANCELED, null));
        assertEquals(Arrays.asList("clientSignCancelReceive()"),
                googleSignIn(Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501))));
    }

    @Test
    public void resultOfAnotherRequestIsNotGoogles() {
        // This separate GameCommon does not take request code 1 as its own: it returns false and
        // tells the engine nothing.
        GameCommon gameCommon = new GameCommon();
        gameCommon.InitGameCommon(activity, "", true, "0", 0, 0, 0, 0, 0);
        List<String> calls = run(() -> assertEquals(false, gameCommon.onActivityResult(1, Activity.RESULT_OK, null)));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void appleSignInAutoLoginAndSignOut() {
        // Apple sign-in answers at once with type 12. The token is the second comma-separated
        // field, starts with "apple.com." and is reused in the auto-login checks that follow.
        List<String> signIn = run(() -> MainActivity.clientSignIn(GameCommon.SIGN_TYPE.FireBaseAPPLE));
        assertEquals(1, signIn.size());
        String token = signIn.get(0).split(", ")[1];
        assertTrue(token.startsWith("apple.com."));
        assertEquals("clientSignInReceive(12, " + token + ", true, 12)", signIn.get(0));

        assertEquals(Arrays.asList("clientSignAutoLoginCheck(12, " + token + ", true)"),
                run(() -> MainActivity.clientSignAutoLoginCheck(GameCommon.SIGN_TYPE.FireBaseAPPLE)));
        // Signing out of Google leaves the Apple session.
        run(() -> MainActivity.clientSignOutProcess(GameCommon.SIGN_TYPE.GOOGLE));
        assertEquals(Arrays.asList("clientSignAutoLoginCheck(12, " + token + ", true)"),
                run(() -> MainActivity.clientSignAutoLoginCheck(GameCommon.SIGN_TYPE.FireBaseAPPLE)));
        // Signing out of Apple clears its session, so the next check reports an empty token and
        // false.
        run(() -> MainActivity.clientSignOutProcess(GameCommon.SIGN_TYPE.FireBaseAPPLE));
        assertEquals(Arrays.asList("clientSignAutoLoginCheck(12, , false)"),
                run(() -> MainActivity.clientSignAutoLoginCheck(GameCommon.SIGN_TYPE.FireBaseAPPLE)));
    }

    @Test
    public void autoLoginCheckByType() {
        // With no Google session, the check for type 1 reports an empty token and false.
        assertEquals(Arrays.asList("clientSignAutoLoginCheck(1, , false)"),
                run(() -> MainActivity.clientSignAutoLoginCheck(GameCommon.SIGN_TYPE.GOOGLE)));
        run(() -> MainActivity.clientSignIn(GameCommon.SIGN_TYPE.FireBaseAPPLE));
        // Facebook ends both other sessions and answers nothing from here.
        assertTrue(run(() -> MainActivity.clientSignAutoLoginCheck(GameCommon.SIGN_TYPE.FACEBOOK)).isEmpty());
        assertEquals(Arrays.asList("clientSignAutoLoginCheck(12, , false)"),
                run(() -> MainActivity.clientSignAutoLoginCheck(GameCommon.SIGN_TYPE.FireBaseAPPLE)));
        // NONE and the unknown type 5 are both reported as type 0.
        assertEquals(Arrays.asList("clientSignAutoLoginCheck(0, , false)"),
                run(() -> MainActivity.clientSignAutoLoginCheck(GameCommon.SIGN_TYPE.NONE)));
        assertEquals(Arrays.asList("clientSignAutoLoginCheck(0, , false)"), run(() -> MainActivity.clientSignAutoLoginCheck(5)));
    }

    @Test
    public void cancelAndSignOutEndBothSessions() {
        run(() -> MainActivity.clientSignIn(GameCommon.SIGN_TYPE.FireBaseAPPLE));
        // Cancel answers with a cancel notice and also drops the Apple session, as the check that
        // follows shows. Sign-out behaves the same way.
        assertEquals(Arrays.asList("clientSignCancelReceive()"), run(MainActivity::clientSignCancel));
        assertEquals(Arrays.asList("clientSignAutoLoginCheck(12, , false)"),
                run(() -> MainActivity.clientSignAutoLoginCheck(GameCommon.SIGN_TYPE.FireBaseAPPLE)));

        run(() -> MainActivity.clientSignIn(GameCommon.SIGN_TYPE.FireBaseAPPLE));
        assertEquals(Arrays.asList("clientSignOutReceive()"), run(MainActivity::clientSignOut));
        assertEquals(Arrays.asList("clientSignAutoLoginCheck(12, , false)"),
                run(() -> MainActivity.clientSignAutoLoginCheck(GameCommon.SIGN_TYPE.FireBaseAPPLE)));
    }

    @Test
    public void unknownTypeFailsAtOnceAndFacebookDoesNothing() {
        // The unknown type 7 fails at once, echoing its type. A Facebook sign-in records no call.
        assertEquals(Arrays.asList("clientSignInReceive(7, fail, false, 0)"), run(() -> MainActivity.clientSignIn(7)));
        assertTrue(run(() -> MainActivity.clientSignIn(GameCommon.SIGN_TYPE.FACEBOOK)).isEmpty());
    }
}
