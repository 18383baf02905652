/*
 * Wraps static Airbridge calls behind one lazily created instance, so every caller shares the
 * live-mode flag. Purchases are reported only after setLiveMode(true). onResume passes the
 * launching intent's data URI on as a deep link.
 */
package com.game.common;

import android.content.Intent;
import android.net.Uri;

import co.ab180.airbridge.Airbridge;

import java.util.HashMap;
import java.util.Map;

/**
 * Airbridge tracking: purchase events in a live build, deep links, and stopping.
 */
public class GCAirBridge {

    private static GCAirBridge instance;

    /**
     * Starts false, so a build that never calls setLiveMode sends no purchase events.
     */
    private boolean mLiveMode = false;

    private GCAirBridge() {
    }

    public static GCAirBridge getInstance() {
        if (null == instance) {
            instance = new GCAirBridge();
        }
        return instance;
    }

    public void setLiveMode(boolean liveMode) {
        mLiveMode = liveMode;
    }

    public void onResume(Intent intent) {
        // A null intent, or one without data, does nothing.
        Uri deeplink = intent != null ? intent.getData() : null;
        if (deeplink != null) {
            Airbridge.handleDeeplink(deeplink);
        }
    }

    public void stopTrackEvent() {
        Airbridge.stopTracking();
    }

    public void setTrackEventBuyComplete(String orderId, String productId, String name, String price, String currency) {
        if (!mLiveMode) {
            return;
        }
        // Every value, price included, is sent as the string it was given; nothing is parsed or
        // checked.
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("transactionID", orderId);
        attributes.put("productID", productId);
        attributes.put("name", name);
        attributes.put("price", price);
        attributes.put("currency", currency);
        Airbridge.trackEvent("airbridge.ecommerce.order.completed", attributes);
    }
}
