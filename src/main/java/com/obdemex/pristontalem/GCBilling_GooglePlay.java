/*
 * Wraps the Google Play Billing client for one-time in-app products and reports each outcome to
 * the game through GameBindingClass callbacks. The game first registers product ids between
 * AddBillingProductIDStart and AddBillingProductIDEnd. The end call connects the client if needed,
 * queries product details and caches those with a one-time offer in a map. It then queries owned
 * purchases, reports them as history and signals login start. UseBilling launches a purchase for a
 * cached product, and onPurchasesUpdated reports its result. All state is static, so every
 * instance shares the client, the product cache and the single in-progress product id, which the
 * purchase, failure and consume callbacks clear.
 */
package com.obdemex.pristontalem;

import static android.content.ContentValues.TAG;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.eldeto.rcl.RCLMainActivity;
import com.game.common.GCAirBridge;
import com.game.common.GameCommon.GCBillingErrorCode;
import com.game.common.GameBindingClass;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Game Billing
 */
public class GCBilling_GooglePlay  implements PurchasesUpdatedListener  {

    /**
     * Activity saved by InitBilling. The billing client is built from it and purchase flows are
     * launched on it, so InitBilling must run before AddBillingProductIDEnd or UseBilling.
     */
    private static RCLMainActivity mainContext;
    /**
     * Product ids registered for the next details query, rebuilt through the Start, Add and End
     * calls.
     */
    private static List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    /**
     * Cache from product id to its queried details, filled only for products that have a one-time
     * offer. UseBilling, purchase restore and the purchase tracking event all read it.
     */
    private static Map<String, ProductDetails> productList_MapMarket = new HashMap<>();
    /**
     * Id of the product whose purchase is in progress, or empty when none is. Only one product can
     * be in the purchase flow at a time.
     */
    private static String billingConsumeproductiD = "";

    /**
     * Set once the product query has been started, so that the setup callback starts it at most
     * once per AddBillingProductIDEnd call.
     */
    private static boolean bSettingInit = false;

    // --- Initialization & Setup ---

    /**
     * 게임 빌링 초기화
     */
    public void InitBilling(RCLMainActivity mainContextInput) {
        // Only stores the activity. The billing client itself is created later, in
        // AddBillingProductIDEnd.
        mainContext = mainContextInput;

    }

    public Boolean actionBillingCheck(int requestCode, int resultCode, Intent data) {
        return false;
    }


    /**
     * 구글 구매 정보 미리 담기 - Start
     */
    public void AddBillingProductID(String productId) {
        // Duplicates are not filtered, and the list is only sent when AddBillingProductIDEnd runs.
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
    }

    /**
     * 구글 구매 정보 미리 담기 - 초기화
     * 마켓 리스트등이 변경될때, 초기화 해야한다.
     */
    public void AddBillingProductIDStart() {
        // Call before AddBillingProductID, since both the request list and the cached details are
        // rebuilt from scratch.
        bSettingInit = false;
        productList.clear();
        productList_MapMarket.clear();
    }


    /**
     * 구글 구매 정보 미리 담기 - End
     */
    public void AddBillingProductIDEnd() {
        // Reset first on every path, so that the setup callback below is free to start the query.
        bSettingInit = false;

        // With no product registered there is nothing to query, so the game is told to start with
        // argument 0 instead of the 1 sent after a query.
        if (productList.size() == 0) {
            GameBindingClass.clientLoginStartReceive(0);
            return;
        }

        // An existing client is reused. The flag is set directly and the query runs right away,
        // without a new connection.
        if (billingClient != null) {
            bSettingInit = true;
            AddBillingProductIDEnd_UpdateHistory();
            return;
        }

        //-----------------------------------------------------------------------------------------
        billingClient = BillingClient.newBuilder(mainContext)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // Start the client connection setup
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "DDbug - Billing Connect OK");
                } else {
                    Log.w(TAG, "DDbug - Billing Connect Fail : " + responseCode);
                }

                // Proceeds even when setup failed. The flag makes sure a setup callback starts the
                // product query at most once per AddBillingProductIDEnd call.
                if (!bSettingInit) {
                    bSettingInit = true;
                    AddBillingProductIDEnd_UpdateHistory();
                }
            }

            // Nothing reconnects here. A later AddBillingProductIDEnd reuses this client, and
            // UseBilling reports CONNECT_FAIL while it is not ready.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void AddBillingProductIDEnd_UpdateHistory() {
        if (!billingClient.isReady()) {
            Log.e(TAG, "AddBillingProductIDEnd_UpdateHistory: BillingClient is not ready");
        }
        // Built from the current registration list, so ids added after this point are not part of
        // this query.
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams
                .newBuilder()
                .setProductList(productList)
                .build();

        BillingResult billingResult_CheckFeeturn = billingClient.isFeatureSupported("fff");
        if (billingResult_CheckFeeturn.getResponseCode() == BillingClient.BillingResponseCode.OK) {

        } else {
            GameBindingClass.clientLoginStartReceive(1);
            return;
        }

        // Runs asynchronously. On a failed result or a null list the game still gets
        // clientLoginStartReceive(1), and the purchase query is skipped.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailsQueryResult) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsQueryResult == null) {
                        Log.w("Billing", "queryProductDetailsAsync failed: " + billingResult.getDebugMessage());
                        GameBindingClass.clientLoginStartReceive(1);
                        return;
                    }

                    List<ProductDetails> productDetailsList = productDetailsQueryResult.getProductDetailsList();
                    if (productDetailsList == null) {
                        Log.w("Billing", "ProductDetails list is null.");
                        GameBindingClass.clientLoginStartReceive(1);
                        return;
                    }

                    // Each returned product that has a one-time offer is cached and sent to the
                    // cash shop. The price goes out both as formatted text and as micros, where
                    // 1,200,000 micros means 1.2 units of priceCurrencyCode.
                    for (ProductDetails productDetails : productDetailsList) {
                        String productId = productDetails.getProductId();
                        String productType = productDetails.getProductType();

                        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                        // Products without a one-time offer never enter the cache, so UseBilling
                        // later reports them as not found.
                        if (offerDetails == null)
                            continue;

                        String localizedPrice = offerDetails.getFormattedPrice();
                        String title = productDetails.getTitle();
                        String description = productDetails.getDescription();
                        String priceAmountMicros = String.valueOf(offerDetails.getPriceAmountMicros());
                        String priceCurrencyCode = offerDetails.getPriceCurrencyCode();

                        // A later entry with the same id replaces the earlier one.
                        productList_MapMarket.put(productId, productDetails);

                        GameBindingClass.clientCashShopUpdateReceive(
                                productId,
                                productType,
                                localizedPrice,
                                title,
                                description,
                                priceAmountMicros,
                                priceCurrencyCode
                        );
                    }
                    // Owned purchases are queried only after the cache is filled, because
                    // processPurchaseList reports only ids it finds in the map.
                    refreshPurchasesAsync();
                });
    }

    private enum SkuState {
        SKU_STATE_EMPTY,       // 개체 없음
        SKU_STATE_LIVE,         // 정상 살아있음
    }



    /**
     * Queries owned one-time purchases and reports them as history. clientLoginStartReceive(1)
     * follows only when this query returns OK, and it is sent after the history.
     */
    public void refreshPurchasesAsync() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                            return;
                        }

                        processPurchaseList(list);
                        GameBindingClass.clientLoginStartReceive(1);
                    }
                }

        );
    }

    /**
     * For each purchase in the PURCHASED state, reports every one of its product ids that is in
     * the cache as history, together with the purchase token. Pending purchases and ids missing
     * from the cache are skipped.
     */
    private void processPurchaseList(final List<Purchase> purchases) {
        if (purchases == null) {
            Log.d(TAG, "Empty purchase list.");
            return;
        }

        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                for (String productId : purchase.getProducts()) {
                    ProductDetails productDetails = productList_MapMarket.get(productId);
                    if (productDetails != null) {
                        Log.w(TAG, "DDbugBP - PurchaseHistoryRecord : " + productId);
                        GameBindingClass.clientShopBuyHistoryReceive(1, productId, purchase.getPurchaseToken());
                    }
                }
            }
        }
    }


    // =============================================================================================
    // 구글 인앱 구매 ----------------------------------------------------------------
    // =============================================================================================
    private static BillingClient billingClient;

    /**
     * Starts the store purchase flow for one cached product. The result does not come back from
     * this method; it arrives later in onPurchasesUpdated.
     */
    public void UseBilling(String productId, String payloadURL) {
        // A non-empty billingConsumeproductiD marks a purchase in progress. A second purchase is
        // refused with Billing_USE until a purchase, consume or failure callback clears it.
        if(!billingConsumeproductiD.equals("") ){
            //  구매처리 중이다.
            GameBindingClass.clientShopBuyFailReceive(GCBillingErrorCode.Billing_USE, 0, "", "", "");
            return;
        }


        // Checked before the product lookup, so a disconnected store reports CONNECT_FAIL even for
        // known ids.
        if( billingClient == null || !billingClient.isReady()) {
            //--------------------------------------------------------------------------------------
            // 구글스토어 연결이 안되어있다.
            //--------------------------------------------------------------------------------------
            GameBindingClass.clientShopBuyFailReceive(GCBillingErrorCode.CONNECT_FAIL, 0, "", "", "");
            return;
        }

        //==========================================================================================


        ProductDetails productDetails = productList_MapMarket.get(productId);
        // Only products returned with a one-time offer are cached, so ids without one also end
        // here with SHOP_ITEM_NO_SEARCH.
        if(productDetails == null ){
            //--------------------------------------------------------------------------------------
            // 아이디로 상품 정보를 찾지 못했다.
            //--------------------------------------------------------------------------------------
            GameBindingClass.clientShopBuyFailReceive(GCBillingErrorCode.SHOP_ITEM_NO_SEARCH, 0, "", productId, "");
            return;
        }

        //==========================================================================================
        //==========================================================================================

        billingConsumeproductiD = productId;

        // 당시 List로 했지만, 단일로 구매한다.
        ImmutableList productDetailsParamsList =  ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        .setProductDetails(productDetails)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // The outcome arrives in onPurchasesUpdated, through the listener that was set on the
        // client when it was built.
        billingClient.launchBillingFlow(mainContext, billingFlowParams);
    }

    /**
     * Notifies the game first, then asks the store to consume the token. Consuming is what lets
     * the same one-time product be bought again.
     */
    public void UseBillingConsume_Token(String productId, String purchaseToken){
        // 여기서 복구해 주고.    ---> 		(언리얼에서 체크작업후 다시 게임서버에 Consume를 요청;)

        GameBindingClass.clientShopConsumeReceive(productId, purchaseToken);



        // 실제 마켓에서 Consume 처리를 시작한다.
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        UseBillingConsume(productId, consumeParams);
    }

    /**
     * Needs billingClient, so it works only after AddBillingProductIDEnd has built the client. The
     * store's answer goes to consumeListener.
     */
    public void UseBillingConsume(String productId, ConsumeParams consumeParams) {
        // 리슨처리.
        billingClient.consumeAsync(consumeParams, consumeListener);
    }

    // 자체적인 tempBuy정보를 가져야할듯.
    private void saveTempBuyInfo(Purchase purchase) {
    }

    public void EndBilling() {
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Success path: only the product in progress is reported as bought and tracked. Other
        // products in the list are only logged by token.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {

            for (Purchase purchase : purchases) {
                for (String productId : purchase.getProducts()) {
                    if (productId.equals(billingConsumeproductiD)) {
                        GameBindingClass.clientShopBuyReceive(billingConsumeproductiD, purchase.getPurchaseToken());

                        ProductDetails productDetails = productList_MapMarket.get(billingConsumeproductiD);
                        if (productDetails != null) {
                            List<ProductDetails.OneTimePurchaseOfferDetails> offerDetailsList =
                                    productDetails.getOneTimePurchaseOfferDetailsList();
                            if (offerDetailsList != null && !offerDetailsList.isEmpty()) {
                                ProductDetails.OneTimePurchaseOfferDetails offer = offerDetailsList.get(0);

                                // The price is sent in whole currency units, cut down by integer
                                // division: 1,490,000 micros gives 1, and 990,000 gives 0.
                                GCAirBridge.getInstance().setTrackEventBuyComplete(
                                        purchase.getOrderId()
                                        , productDetails.getProductId()
                                        , productDetails.getName()
                                        , Long.toString(offer.getPriceAmountMicros() / 1000000L)
                                        , offer.getPriceCurrencyCode()
                                );
                            } else {
                                Log.w(TAG, "No OneTimePurchaseOfferDetails for " + billingConsumeproductiD);
                            }
                        }

                        // Stops scanning this purchase's products once the target is found. The
                        // outer loop goes on to the next purchase.
                        break;
                    }
                }

                Log.w(TAG, "DDbugBP - Billing onPurchasesUpdated " + purchase.getPurchaseToken());
            }
            // Cleared after the loop, even when no purchase in the list matched the product in
            // progress.
            billingConsumeproductiD = "";
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The id is read before it is cleared, so the failure names the product that was
            // cancelled.
            GameBindingClass.clientShopBuyFailReceive(GCBillingErrorCode.CANCEL, billingResult.getResponseCode(), "", billingConsumeproductiD, "");
            billingConsumeproductiD = "";

            Log.w(TAG, "DDbugBP - Billing Cancel " + billingResult.getResponseCode());
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // 이미 구매함 → 처리 중복 주의
            Log.w(TAG, "DDbugBP - Billing AlreadyOwned  " + billingResult.getResponseCode());

            // Owned purchases are queried again to find the token of the product that was
            // requested. It is sent to the game as history, then as an ALREADY_OWNED_FAIL failure
            // that carries the token.
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    (queryBillingResult, purchaseList) -> {
                        // The search stops at the first purchase that contains the product in
                        // progress. bFindItem carries that match out of the inner loop.
                        if (queryBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null) {

                            boolean bFindItem = false;
                            for (Purchase purchase : purchaseList) {

                                bFindItem = false;
                                List<String> productIds = purchase.getProducts();
                                if (productIds == null)
                                    continue;

                                for (String productId : productIds) {
                                    if (productId.equals(billingConsumeproductiD)) {
                                        GameBindingClass.clientShopBuyHistoryReceive(1, productId, purchase.getPurchaseToken());
                                        GameBindingClass.clientShopBuyFailReceive(GCBillingErrorCode.ALREADY_OWNED_FAIL, queryBillingResult.getResponseCode(), "", billingConsumeproductiD, purchase.getPurchaseToken());
                                        billingConsumeproductiD = "";
                                        bFindItem = true;
                                        break;
                                    }
                                }

                                if (bFindItem)
                                    break;
                            }
                        } else {
                            // If the owned-purchases query fails, the failure carries the store
                            // response code and no token, and the product in progress is released.
                            GameBindingClass.clientShopBuyFailReceive(GCBillingErrorCode.ALREADY_OWNED_FAIL_MARKET, queryBillingResult.getResponseCode(), "", billingConsumeproductiD, "");
                            billingConsumeproductiD = "";
                        }
                    }
            );
        } else {
            // Any other response code is passed to the game as USE_BILLINGCODE_ERROR together with
            // the raw code, and the product in progress is released.
            GameBindingClass.clientShopBuyFailReceive(GCBillingErrorCode.USE_BILLINGCODE_ERROR, billingResult.getResponseCode(), "", billingConsumeproductiD, "");
            billingConsumeproductiD = "";

            Log.w(TAG, "DDbugBP - Billing Fail " + billingResult.getResponseCode());
        }
    }


    /**
     * Shared consume callback. It clears the in-progress id whatever the response code is, so a
     * finished consume also frees UseBilling for the next purchase.
     */
    ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String token) {
            billingConsumeproductiD = "";

            Log.w(TAG, "DDbugBP - Billing consumeListener responsCode = " + billingResult.getResponseCode() + ", toekn : " + token);
        }
    };

}
