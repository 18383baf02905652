/*
 * Acts as the bridge the native game calls into for sign-in, notification permission, local pushes
 * and JSON commands, and sends results back through GameBindingClass. InitGameCommon must run
 * first. It stores the activity in a static field, initialises GCPropertyManager, reads the saved
 * notification-permission state and builds the Google, Apple-via-Firebase, push and local-push
 * helpers that later calls use. Sign-in requests are routed by SIGN_TYPE to the matching helper.
 * The permission state is cached in Permission_Post_State and mirrored in SharedPreferences under
 * the permission's name.
 */
package com.game.common;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.eldeto.rcl.RCLMainActivity;
import com.game.common.jsonobject.DeviceInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.gson.Gson;

public class GameCommon {

    /**
     * This field is static, so every instance shares the activity set by the last InitGameCommon
     * call. Permission checks, the settings intent and the review flow all use it.
     */
    private static RCLMainActivity mainContext;
    private static DeviceUuidFactory myUUID;

    private GCFirebaseAuthApple mFirebaseAuthApple;

    private GCFirebasePush mFireBasePush;

    private GCGoogle mGoogle;


    private Gson mGson;

    /**
     * Stays true from API 33 on. InitGameCommon clears it on older versions, which makes
     * PermissionStateGet return -1 there.
     */
    public static boolean bUsePermission = true;
    /**
     * In-memory copy of the saved POST_NOTIFICATIONS state, with 0 as the default when nothing is
     * saved. clientPermissionsRequestUpdate keeps it in step with the saved value.
     */
    private static int Permission_Post_State = 0;

    private LocalPushManager mLocalPushManager;

    /**
     * 로그인 타입
     */
    public interface SIGN_TYPE {
        /**
         * These numbers are passed as-is to GameBindingClass callbacks, so the native side sees
         * exactly these values.
         */
        int NONE = 0;
        int GOOGLE = 1;
        int APPLE = 11;
        int FireBaseAPPLE = 12;
        int FACEBOOK = 21;
        int GuestLogin = 99;
    }

    public @interface GCBillingErrorCode {
        int CANCEL = 1;
        int SHOP_ITEM_NO_SEARCH = 2;
        int USE_BILLINGCODE_ERROR = 3;
        int CONNECT_FAIL = 4;
        int Billing_USE = 5;

        int ALREADY_OWNED = 10;
        int ALREADY_OWNED_WAIT = 11;
        int ALREADY_OWNED_FAIL = 12;
        int ALREADY_OWNED_FAIL_SEARCH_ITEM = 13;

        int WAIT_DATE_LOADING = 14;
        int ALREADY_BILLING_ITEM = 15;
        int ALREADY_OWNED_FAIL_MARKET = 16;


    }

    public interface PERMISSION_REQUEST_VALUE {
        /**
         * Request code given to every requestPermissions call here. Android hands it back to the
         * activity's onRequestPermissionsResult together with the user's answer.
         */
        int PERMISSION_VALUE = 10010;
    }

    public void InitGameCommon(final RCLMainActivity mainActivity,
                               final String fireBaseUrl,
                                final boolean usePermission,
                               final String notificationID,
                               final int USE_FB_APPLICATION_ID,
                               final int USE_adimg_native, final int USE_reward,
                               final int USE_adboleta, final int USE_RestoreBtn) {

        mainContext = mainActivity;
        // Must come before the getInt below, since mPrefs is set only by InitLogin.
        GCPropertyManager.getInstance().InitLogin(mainContext);

        // The key is the permission's full name string, the same key
        // clientPermissionsRequestUpdate writes.
        Permission_Post_State = GCPropertyManager.getInstance().mPrefs.getInt(Manifest.permission.POST_NOTIFICATIONS, 0);

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33, TIRAMISU)
        // onward. Earlier versions allow notifications without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//Permissions
            if (Permission_Post_State == 0) {
                if (!PermissionsCheckUse(Manifest.permission.POST_NOTIFICATIONS)){
                    ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            PERMISSION_REQUEST_VALUE.PERMISSION_VALUE);
                }
            }
            else  if (Permission_Post_State == -1) {
                if (PermissionStateGet(Manifest.permission.POST_NOTIFICATIONS) == 0){//set 설정에서 거부 했을 경우다//
                    ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            PERMISSION_REQUEST_VALUE.PERMISSION_VALUE);
                }
            }
        } else {
            bUsePermission = false;
        }


        // The helpers below are built after mainContext is set because each one is handed the
        // activity.
        myUUID = new DeviceUuidFactory(mainContext);

        mFireBasePush = new GCFirebasePush();
        mFireBasePush.InitFirebaseCallBack(mainContext, usePermission);

        mGoogle = new GCGoogle();
        mGoogle.InitLogin(mainContext);

        mFirebaseAuthApple = new GCFirebaseAuthApple();
        mFirebaseAuthApple.InitLogin(mainContext);

        mLocalPushManager = new LocalPushManager(mainContext);

        getHashKey();

        mGson = new Gson();
    }


    /**
     * 로그인 관련 처리성떄문에 저정
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Google helper is asked. A true result means it consumed this result, so the
        // activity can skip its own handling.
        if (mGoogle.activityResult(requestCode, resultCode, data)) {
            return true;
        }

        return false;
    }


    public void onResume()
    {

    }

    public void onPause()
    {

    }

    //런타임 권한 허용 여부 확인
    public boolean PermissionsCheckUse(String permission) {
        return  ActivityCompat.checkSelfPermission(mainContext, permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Example on API 34: with saved state 0 and the permission not granted, this returns 0. With
     * saved state -1 and not granted, it returns -1. A granted permission returns 1 in both cases.
     * Only the 0 result lets clientPermissionsRequest show the dialog.
     */
    public int PermissionStateGet(String permission)//0 차단, 1 사용
    {
        if (!bUsePermission) {//SDK 33 미만
            return -1;
        }
        
        if (Permission_Post_State == -1) {//거부 상태
            if (PermissionsCheckUse(permission)) {
                return 1;
            }
            else{
                return -1;
            }
        }
        else
        {//거부 전 상태
            if (PermissionsCheckUse(permission)) {//사용지만 특정 상황 거부 할 수 있다.
                return 1;
            }
            else{
                return 0;
            }
        }
    }

    //Apk Permission
    public void clientPermissionsRequest(String permission)//C단에게 권한을 요구 했을 경우 Call 한다.
    {
        // The literal "setting" opens this app's system details screen, where the user can change
        // permissions by hand.
        if (permission.equals("setting")) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", mainContext.getPackageName(), null);
            intent.setData(uri);
            mainContext.startActivity(intent);
        }
        else
        {
            if (PermissionStateGet(permission) == 0) //거부 권한 확인
            {
                // The state saved before prompting is written under the POST_NOTIFICATIONS key,
                // whatever permission was passed in.
                clientPermissionsRequestUpdate(Manifest.permission.POST_NOTIFICATIONS,0);
                ActivityCompat.requestPermissions(mainContext, new String[]{permission},
                        PERMISSION_REQUEST_VALUE.PERMISSION_VALUE);
            }
        }
    }

    public void clientPermissionsRequestGet(String permission_name)//0 차단, 1 사용
    {
        // The state is recomputed from the live permission and the cached value on every call, not
        // read from storage.
        GameBindingClass.clientPermissionsRequestReceive(permission_name, PermissionStateGet(permission_name));
    }

    public void clientPermissionsRequestUpdate(String permission_name, int updateState)//0 차단, 1 사용
    {
        Permission_Post_State = updateState;

        // Reuses GCPropertyManager's shared editor, so its apply also writes any other edits
        // pending on it. The in-memory preferences update at once and the disk write follows
        // later.
        SharedPreferences.Editor editor = GCPropertyManager.getInstance().mEditor;
        editor.putInt(permission_name, updateState);
        editor.apply();
    }

    public void clientShopBuy(String productID, String payloadString) {
    }

    //开始注册 登陆
    public void clientSignIn(int signType) {
        if (signType == SIGN_TYPE.GOOGLE) {
            mGoogle.startLogin();
        }
        else if (signType == SIGN_TYPE.FireBaseAPPLE)
        {
            mFirebaseAuthApple.startLogin();
        }
        else if (signType == SIGN_TYPE.FACEBOOK) {

        }
        else {
            Log.w(TAG, "DDbug - Start clientSignIn Fail ="+signType);//존재 하지 않은 타입
            GameBindingClass.clientSignInReceive(signType,"fail",false,SIGN_TYPE.NONE);
        }
    }

    /**
     * Ends both the Google and the Firebase Apple session, whichever one is active, then tells the
     * native side the sign-in was cancelled.
     */
    public void clientSignCancel() {
        mGoogle.endLogin();
        mFirebaseAuthApple.logout();
        GameBindingClass.clientSignCancelReceive();
    }

    //登出处理
    public void clientSignOut() {
        // Same teardown as clientSignCancel; only the callback sent afterwards differs.
        mGoogle.endLogin();
        mFirebaseAuthApple.logout();
        GameBindingClass.clientSignOutReceive();
    }
    /**
     * Ends only the named provider's session and sends no callback. Other types are ignored.
     */
    public void clientSignOutProcess(int signType)
    {
        if (signType == SIGN_TYPE.GOOGLE) {
            mGoogle.endLogin();
        }
        else if (signType == SIGN_TYPE.FireBaseAPPLE) {
            mFirebaseAuthApple.logout();
        }
    }


    /**
     * The Google and Firebase Apple checks report back through their helpers. FACEBOOK only signs
     * the other two providers out.
     */
    public void clientSignAutoLoginCheck(int signType) {
        if (signType == SIGN_TYPE.GOOGLE) {
            mGoogle.autoLoginCheck();
        }
        else if (signType == SIGN_TYPE.FireBaseAPPLE) {
            mFirebaseAuthApple.autoLoginCheck();
        }
        else if (signType == SIGN_TYPE.FACEBOOK) {
            mGoogle.endLogin();
            mFirebaseAuthApple.logout();
        }
        else {
            GameBindingClass.clientSignAutoLoginCheck(SIGN_TYPE.NONE,"",false);//로그인 패이지 이동
        }
    }

    public void clientAdjustEvent(String sendValueJson) {
        GameBindingClass.clientAdjustEventReceive();
    }

    public void clientAdjustStop() {
        GCAirBridge.getInstance().stopTrackEvent();
    }



    /**
     * The local-push methods below forward straight to the LocalPushManager built in
     * InitGameCommon, so they need that call first.
     */
    public void clientSetLocalPush(long nextTime, String message) {
        mLocalPushManager.setLocalPush(nextTime ,message);
    }

    public void clientAddLocalPush(long nextTime, String title, String message) {
        mLocalPushManager.addLocalPush(nextTime, title,message);
    }

    public void clientRemoveLocalPush() {
        mLocalPushManager.removeLocalPush();
    }

    public void clientRemoveLocalPush(String message) {
        mLocalPushManager.removeLocalPush(message);
    }

    public void clientRemoveAllLocalPush() {
        mLocalPushManager.removeAllLocalPush();
    }



    /**
     * key 값 경우에 따라 처리 = > jsonobject 처리방법
     */
    public void clientJsonCommand(int jsonkey_type, String keyJson) {
        // Handled keys: 1 returns device info, 2 refreshes the push token and 101 opens the review
        // prompt. Any other key is only logged.
        FowLog.i("jsonCommand key type :" + jsonkey_type + "keyJson : " + keyJson);

        if (1 == jsonkey_type) {
            FowLog.i("clientUuid");

            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setDevice_uuid(myUUID.getDeviceUuid().toString());
            // Produces text such as "14_SDK_34": the release name followed by the API level.
            deviceInfo.setDevice_osversion(Build.VERSION.RELEASE + "_SDK_" + Build.VERSION.SDK_INT);
            deviceInfo.setDevice_model( DeviceUtils.getDeviceModel());
            deviceInfo.setDevice_language(DeviceUtils.getDeviceLanguage());
            deviceInfo.setDevice_country(DeviceUtils.getCountryCode());

            // The reply carries key 1 so the native side can match it to the request.
            GameBindingClass.clientJsonCommandReceive(1, JsonCommandRes.getInstance().getDeviceInfoJson(deviceInfo));
        } else if (2 == jsonkey_type) {
            FowLog.i("clientPushToken");
            mFireBasePush.UpdatePushToken();//토른 알림전송
        }
        else if (101 == jsonkey_type) {
            requestInAppReview();
        }
    }

    /**
     * Runs two Play review steps in order: requestReviewFlow fetches a ReviewInfo, and
     * launchReviewFlow starts with it only if that task succeeds. A failed request ends quietly,
     * with no callback to native code.
     */
    public void requestInAppReview() {
        ReviewManager reviewManager = ReviewManagerFactory.create(mainContext);
        Task<ReviewInfo> reviewInfoTask = reviewManager.requestReviewFlow();
        reviewInfoTask.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete (Task < ReviewInfo > task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = reviewManager.launchReviewFlow(mainContext, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {

                        }
                    });
                }
            }
        });
    }


    public void clientAdjustEvent_Cash(String currency, String price_value, String payload, String orderId) {
    }





    public static void getHashKey() {
    }

}
