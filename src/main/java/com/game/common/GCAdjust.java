/*
 * Sets up the Adjust attribution SDK for the game's activity, then passes the activity's lifecycle
 * on to it. InitAdjust chooses the production or sandbox environment and builds an AdjustConfig
 * from the activity and app token. It stores the location currency in a shared static and
 * registers listeners that log attribution, event, session and deferred deep-link results. It then
 * starts the SDK. onResume and onPause forward the matching activity callbacks, and are meant to
 * follow InitAdjust so the SDK already has its configuration.
 */
package com.game.common;

import static android.content.ContentValues.TAG;

import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.eldeto.rcl.RCLMainActivity;

public class GCAdjust {
    /**
     * Static, so the activity from the most recent InitAdjust call is shared by every GCAdjust
     * instance and is kept after the instance is gone.
     */
    private static RCLMainActivity mainContext;

    //환율
    public static String mLocationCurrency = "KRW";

    public void InitAdjust(RCLMainActivity act, String seng, boolean inProduction, String appToken,
                           int secretId, int info1, int info2, int info3, int info4,
                           String locCurrency) {
        mainContext = act;

        String environment;
        final AdjustConfig config;

        Log.d(TAG, "DDbugAD - sandbox");
        // Passing true sends tracking to Adjust's production environment; passing false sends it
        // to the sandbox, so test installs stay out of live data.
        if (inProduction) {
            Log.d(TAG, "DDbugAD - production");
            environment = AdjustConfig.ENVIRONMENT_PRODUCTION;

        }
        else {
            environment = AdjustConfig.ENVIRONMENT_SANDBOX;
        }

        // Every setting below goes on this config, and the whole config is handed to
        // Adjust.onCreate at the end.
        config = new AdjustConfig(mainContext, appToken, environment);

        //내부비밀번호
        config.setAppSecret(secretId, info1, info2, info3, info4);
        // This replaces the static default of "KRW", so any code reading mLocationCurrency sees
        // the value from the last InitAdjust call.
        mLocationCurrency = locCurrency;

        // Each callback registered here only writes to the debug log and leaves game state
        // unchanged.
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                Log.d(TAG, "DDbugAD - Attribution callback called!");
                Log.d(TAG, "DDbugAD - Attribution: " + attribution.toString());
            }
        });

        config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData) {
                Log.d(TAG,"DDbugAD - Event success callback called!");
                Log.d(TAG,"DDbugAD - Event success data: " + eventSuccessResponseData.toString());
            }
        });

        config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onFinishedEventTrackingFailed(AdjustEventFailure eventFailureResponseData) {
                Log.d(TAG,"DDbugAD - Event failure callback called!");
                Log.d(TAG,"DDbugAD - Event failure data: " + eventFailureResponseData.toString());
            }
        });

        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData) {
                Log.d(TAG,"DDbugAD - Session success callback called!");
                Log.d(TAG,"DDbugAD - Session success data: " + sessionSuccessResponseData.toString());
            }
        });

        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData) {
                Log.d(TAG,"DDbugAD - Session failure callback called!");
                Log.d(TAG,"DDbugAD - Session failure data: " + sessionFailureResponseData.toString());
            }
        });

        config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri deeplink) {
                Log.d(TAG,"DDbugAD - Deferred deep link callback called!");
                Log.d(TAG,"DDbugAD - Deep link URL: " + deeplink);

                // Returning true tells the SDK to open the deferred deep link itself instead of
                // leaving it to the app.
                return true;
            }
        });

        // All settings have been applied by this point, and this call starts the SDK with the
        // finished config.
        Adjust.onCreate(config);

        Adjust.setEnabled(true);
    }

    /**
     * Call this from the activity's onResume so Adjust can track the session.
     */
    public void onResume() {
        Adjust.onResume();
    }

    /**
     * Call this from the activity's onPause so Adjust records that the session is paused.
     */
    public void onPause() {
        Adjust.onPause();
    }
}
