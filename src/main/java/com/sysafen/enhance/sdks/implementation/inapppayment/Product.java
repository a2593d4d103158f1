package com.sysafen.enhance.sdks.implementation.inapppayment;

import java.util.ArrayList;
import java.util.List;

/**
 * A product of the store's catalogue with the purchase tokens the user holds for it.
 */
public class Product {
    public final String type;
    public final String serviceSku;
    public final String clientSku;
    public String localisedPrice;
    public long priceAmountMicros;
    public String priceCurrencyCode;
    public String title;
    public String description;
    private final List<String> purchaseTokens = new ArrayList<String>();

    public Product(String type, String serviceSku, String clientSku) {
        this.type = type;
        this.serviceSku = serviceSku;
        this.clientSku = clientSku;
    }

    public void addPurchaseToken(String token) {
        purchaseTokens.add(token);
    }

    /** The first purchase token, or null when none is held. */
    public String getFirstPurchaseToken() {
        return purchaseTokens.isEmpty() ? null : purchaseTokens.get(0);
    }

    public int getItemCount() {
        return purchaseTokens.size();
    }

    public double getPrice() {
        return priceAmountMicros / 1000000.0;
    }

    @Override
    public String toString() {
        return title + " (" + serviceSku + ", " + clientSku + ", " + type + "): " + localisedPrice;
    }
}
