/*
 * Declares the native callbacks through which the Java side hands results back to native game
 * code: sign-in, permission, shop, tracking, JSON-command and device-info results. The methods are
 * native, so their bodies come through JNI. Calling one before the native library that registers
 * it is loaded throws UnsatisfiedLinkError.
 */
package com.game.common;

/**
 * Game안드로이드 코드 직접 호출 영역
 */
public class GameBindingClass {

    public static native void clientSignAutoLoginCheck(int signType, String strSignAutoData,  boolean result);   //자동로그인
    /**
     * GameCommon passes "fail", false and SIGN_TYPE.NONE here when asked for a sign-in type it
     * can't start.
     */
    public static native void clientSignInReceive(int signType, String sign_access_token, boolean isSijnin, int signType_result);
    public static native void clientSignCancelReceive();
    public static native void clientSignOutReceive();
    /**
     * permission_state takes GameCommon.PermissionStateGet values: 1 means granted and 0 means not
     * granted but still askable. -1 means the device is below API 33, or a refusal is saved and
     * the permission is not granted.
     */
    public static native void clientPermissionsRequestReceive(String permission, int permission_state);

    public static native void clientShopBuyReceive(String shopId, String shopToken); //인앱구입 성공
    public static native void clientShopBuyHistoryReceive(int billingcode_error, String shopId, String shopToken);
    public static native void clientShopConsumeReceive(String shopId, String shopToken);
    public static native void clientShopBuyFailReceive(int billingcode_error, int shop_errorcode, String item_code, String shopId, String shopToken); //구매실패 오류 정보




    public static native void clientLoginStartReceive(int signType);

    public static native void clientAdjustEventReceive();
    public static native void clientCashShopUpdateReceive(String fb_purchase_transaction_id, String productCode, String currency, String price_micros,
                                                   String productGroup, String productName, String productPrice);


    /**
     * jsonkey_type echoes the request key, so GameCommon sends key 1 along with the device-info
     * JSON.
     */
    public static native void clientJsonCommandReceive(int jsonkey_type, String command_data);

    public static native void clientDeviceInfoReceive(String UUID_version, int android_version, String model_name,
                                                      String language, String coutry_code);

}
