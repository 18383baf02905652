/*
 * Checks the Google Play billing flow behind MainActivity's shop calls (listing products, buying,
 * the store's purchase callbacks and consuming) together with Airbridge tracking and deep links.
 * Setup starts an activity and uses reflection to reset GCBilling_GooglePlay's private static
 * client and in-progress product, since both persist between tests. Store answers arrive on the
 * billing library's threads, so await() polls the recorded calls instead of only idling the
 * looper.
 */
package com.obdemex.pristontalem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.game.common.GCAirBridge;

import co.ab180.airbridge.Airbridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import engine.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Before
    public void start() throws Exception {
        NativeEngine.calls.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        field("billingClient").set(null, null);
        field("billingConsumeproductiD").set(null, "");
    }

    /**
     * Reads and writes private static fields, which is why get and set take null as the instance.
     */
    private static Field field(String name) throws Exception {
        Field f = GCBilling_GooglePlay.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A list update is a start call, one call per id, then an end call. The returned
     * clientLoginStartReceive calls build up across updates within a test.
     */
    private static List<String> listUpdate(String... ids) {
        MainActivity.clientShopListUpdateStart();
        for (String id : ids) MainActivity.clientShopListUpdate(id);
        MainActivity.clientShopListUpdateEnd();
        idle();
        return NativeEngine.calls("clientLoginStartReceive");
    }

    /** Waits for the store's answer, which comes on the billing library's own threads. */
    private static void await(String call) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds. On timeout the assert message shows
        // every recorded call.
        for (int i = 0; i < 500 && !NativeEngine.calls.contains(call); i++) Thread.sleep(10);
        assertTrue(NativeEngine.calls.toString(), NativeEngine.calls.contains(call));
    }

    private static Purchase purchase(String id, String token) throws Exception {
        // Builds a purchase from JSON holding a product id and a token. The signature text is not
        // checked here.
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + id + "\",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}", "sig");
    }

    /** Answers as the store does, then shows the purchase in progress was cleared: a buy is refused as not connected, not as busy. */
    private static void storeAnswers(int code, String failCall, Purchase... purchases) throws Exception {
        // Marks "gem" as in progress before each store answer. The matching receive must come
        // exactly once, and a buy afterwards fails with code 4, 0.
        field("billingConsumeproductiD").set(null, "gem");
        new GCBilling_GooglePlay().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(code).build(), Arrays.asList(purchases));
        await(failCall);
        assertEquals(1, NativeEngine.calls(failCall.substring(0, failCall.indexOf('('))).size());
        NativeEngine.calls.clear();
        MainActivity.clientShopBuy("gem", "");
        idle();
        assertEquals(Arrays.asList("clientShopBuyFailReceive(4, 0, , , )"), NativeEngine.calls("clientShopBuyFailReceive"));
        NativeEngine.calls.clear();
    }

    @Test
    public void listUpdateConnectsAndReusesClient() throws Exception {
        // An empty list reports 0 and creates no client. A list with "gem" reports 1 as the second
        // recorded call, and a third update reuses the same client.
        assertEquals(Arrays.asList("clientLoginStartReceive(0)"), listUpdate());
        assertNull(field("billingClient").get(null));

        assertEquals("clientLoginStartReceive(1)", listUpdate("gem").get(1));
        Object client = field("billingClient").get(null);
        assertNotNull(client);
        assertEquals(3, listUpdate("gem").size());
        assertSame(client, field("billingClient").get(null));
    }

    @Test
    public void buyWithoutStoreFails() {
        listUpdate("gem");
        MainActivity.clientShopBuy("gem", "payload");
        idle();
        // With no store connection, a buy fails with 4, 0 and empty fields.
        assertEquals(Arrays.asList("clientShopBuyFailReceive(4, 0, , , )"), NativeEngine.calls("clientShopBuyFailReceive"));
    }

    @Test
    public void storeCallbacks() throws Exception {
        listUpdate("gem");
        // OK with two purchases reports only the one matching the in-progress "gem". Cancel,
        // already-owned and error map to the pairs 1, 1; 16, -1; and 3, 6.
        storeAnswers(BillingResponseCode.OK, "clientShopBuyReceive(gem, t1)", purchase("other", "t2"), purchase("gem", "t1"));
        storeAnswers(BillingResponseCode.USER_CANCELED, "clientShopBuyFailReceive(1, 1, , gem, )");
        storeAnswers(BillingResponseCode.ITEM_ALREADY_OWNED, "clientShopBuyFailReceive(16, -1, , gem, )");
        storeAnswers(BillingResponseCode.ERROR, "clientShopBuyFailReceive(3, 6, , gem, )");
    }

    @Test
    public void consumeTellsGameAndStore() throws Exception {
        listUpdate("gem");
        field("billingConsumeproductiD").set(null, "gem");
        // The engine is told of the consume at once. The in-progress product is cleared later on
        // the store's thread, so the test polls for it.
        MainActivity.clientShopConsume("gem", "t1");
        idle();
        assertTrue(NativeEngine.calls.contains("clientShopConsumeReceive(gem, t1)"));
        for (int i = 0; i < 500 && !"".equals(field("billingConsumeproductiD").get(null)); i++) Thread.sleep(10);
        assertEquals("", field("billingConsumeproductiD").get(null));
    }

    @Test
    public void airbridgePurchaseDeepLinkAndStop() {
        // A purchase tracked before start and a deep link in the start intent give two events in
        // that order.
        GCAirBridge.getInstance().setTrackEventBuyComplete("GPA.1", "gem", "Gem", "1", "USD");
        Uri link = Uri.parse("game://open?item=gem");
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        List<String> events = Airbridge.events();
        assertEquals(2, events.size());
        assertEquals("airbridge.ecommerce.order.completed", events.get(0).split(" ")[0]);
        for (String part : new String[] {"transactionID=GPA.1", "productID=gem", "name=Gem", "price=1", "currency=USD"})
            assertTrue(events.get(0), events.get(0).contains(part));
        assertEquals("airbridge.deeplink " + link, events.get(1));

        // After the stop, a new purchase and a deep-link start leave Airbridge.events() empty.
        MainActivity.clientAdjustStop();
        idle();
        GCAirBridge.getInstance().setTrackEventBuyComplete("GPA.2", "gem", "Gem", "1", "USD");
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        assertEquals(0, Airbridge.events().size());
    }
}
