/*
 * Stand-in for Google Play Billing (com.android.billingclient), which talks to the Play Store app
 * and can't be had here: a paid purchase the store holds. It carries no signature, since no key signs it.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;
    boolean acknowledged;

    Purchase(String productId, String orderId, String purchaseToken, long purchaseTime) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return "{\"orderId\":" + JSONObject.quote(orderId) + ",\"productId\":" + JSONObject.quote(productId)
                + ",\"purchaseTime\":" + purchaseTime + ",\"purchaseToken\":" + JSONObject.quote(purchaseToken)
                + ",\"acknowledged\":" + acknowledged + "}";
    }

    /**
     * Always empty here; the library returns the store's signature of the original JSON.
     */
    public String getSignature() {
        return "";
    }
}
