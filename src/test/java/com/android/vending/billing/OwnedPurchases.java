package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/** The tests' own way to make the user own a catalogue product: the billing stand-in has no call for it. */
public class OwnedPurchases {
    public static void add(BillingStandIn billing, String sku) throws JSONException {
        String token = UUID.randomUUID().toString();
        billing.ownedByToken.put(token, new JSONObject().put("productId", sku).put("purchaseToken", token));
    }
}
