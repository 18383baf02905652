/*
 * Engine stand-in (see NativeEngine): what the native game receives through GameBindingClass.
 */
package engine;

import com.game.common.GameBindingClass;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these static methods in place of those of GameBindingClass whenever this shadow
 * is registered for a test. Each one only passes its own name and its arguments to
 * NativeEngine.call, which prints the line and appends it to the shared calls list, and then
 * returns; no game receives the values.
 */
@Implements(value = GameBindingClass.class, isInAndroidSdk = false)
public class ShadowGameBindingClass {

    @Implementation
    public static void clientSignAutoLoginCheck(int signType, String strSignAutoData, boolean result) {
        NativeEngine.call("clientSignAutoLoginCheck", signType, strSignAutoData, result);
    }

    @Implementation
    public static void clientSignInReceive(int signType, String sign_access_token, boolean isSijnin, int signType_result) {
        NativeEngine.call("clientSignInReceive", signType, sign_access_token, isSijnin, signType_result);
    }

    @Implementation
    public static void clientSignCancelReceive() {
        NativeEngine.call("clientSignCancelReceive");
    }

    @Implementation
    public static void clientSignOutReceive() {
        NativeEngine.call("clientSignOutReceive");
    }

    @Implementation
    public static void clientPermissionsRequestReceive(String permission, int permission_state) {
        NativeEngine.call("clientPermissionsRequestReceive", permission, permission_state);
    }

    @Implementation
    public static void clientShopBuyReceive(String shopId, String shopToken) {
        NativeEngine.call("clientShopBuyReceive", shopId, shopToken);
    }

    @Implementation
    public static void clientShopBuyHistoryReceive(int billingcode_error, String shopId, String shopToken) {
        NativeEngine.call("clientShopBuyHistoryReceive", billingcode_error, shopId, shopToken);
    }

    @Implementation
    public static void clientShopConsumeReceive(String shopId, String shopToken) {
        NativeEngine.call("clientShopConsumeReceive", shopId, shopToken);
    }

    @Implementation
    public static void clientShopBuyFailReceive(int billingcode_error, int shop_errorcode, String item_code, String shopId, String shopToken) {
        NativeEngine.call("clientShopBuyFailReceive", billingcode_error, shop_errorcode, item_code, shopId, shopToken);
    }

    @Implementation
    public static void clientLoginStartReceive(int signType) {
        NativeEngine.call("clientLoginStartReceive", signType);
    }

    @Implementation
    public static void clientAdjustEventReceive() {
        NativeEngine.call("clientAdjustEventReceive");
    }

    @Implementation
    public static void clientCashShopUpdateReceive(String fb_purchase_transaction_id, String productCode, String currency, String price_micros,
                                                   String productGroup, String productName, String productPrice) {
        NativeEngine.call("clientCashShopUpdateReceive", fb_purchase_transaction_id, productCode, currency, price_micros, productGroup, productName, productPrice);
    }

    @Implementation
    public static void clientJsonCommandReceive(int jsonkey_type, String command_data) {
        NativeEngine.call("clientJsonCommandReceive", jsonkey_type, command_data);
    }

    @Implementation
    public static void clientDeviceInfoReceive(String UUID_version, int android_version, String model_name,
                                               String language, String coutry_code) {
        NativeEngine.call("clientDeviceInfoReceive", UUID_version, android_version, model_name, language, coutry_code);
    }
}
