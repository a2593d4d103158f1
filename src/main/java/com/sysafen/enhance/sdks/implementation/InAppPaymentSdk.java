/*
 * Base for in-app payment adapters. A purchase or consume starts with its init call, which stores
 * the caller's callback that the later success and failure methods call. The product list is
 * refilled off to the side: removeAllProducts() starts a new pending list, addProducts() fills it
 * and commitProducts() makes it current, so getProduct() never sees a half-filled list; the calls
 * must come in that order.
 */
package com.sysafen.enhance.sdks.implementation;

import com.sysafen.enhance.sdks.implementation.core.Sdk;
import com.sysafen.enhance.sdks.implementation.inapppayment.InAppPaymentConsumeCallback;
import com.sysafen.enhance.sdks.implementation.inapppayment.InAppPaymentPurchaseCallback;
import com.sysafen.enhance.sdks.implementation.inapppayment.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the payment adapters: the caller's purchase and consume callbacks, and the product
 * cache, refilled in a new list that commitProducts() makes current.
 */
public abstract class InAppPaymentSdk extends Sdk {
    /**
     * Only one purchase callback is held; a new initPurchaseCallbacks replaces it.
     */
    private InAppPaymentPurchaseCallback purchaseCallback;
    private InAppPaymentConsumeCallback consumeCallback;
    private List<Product> products = new ArrayList<Product>();
    private List<Product> pendingProducts = new ArrayList<Product>();

    public abstract void attemptPurchase(InAppPaymentPurchaseCallback callback, String sku);

    public abstract void consume(InAppPaymentConsumeCallback callback, String sku);

    public abstract boolean autoEnable();

    protected abstract void updateAndCacheAllProducts();

    protected void initPurchaseCallbacks(InAppPaymentPurchaseCallback callback, String sku) {
        logDebug("purchase: " + sku);
        purchaseCallback = callback;
    }

    protected void onPurchaseSuccess() {
        // Needs initPurchaseCallbacks to have run first, since the stored callback is called
        // directly.
        purchaseCallback.onPurchaseSuccess();
    }

    protected void onPurchaseFailed() {
        purchaseCallback.onPurchaseFailed();
    }

    protected void initConsumeCallbacks(InAppPaymentConsumeCallback callback, String sku) {
        logDebug("consume: " + sku);
        consumeCallback = callback;
    }

    protected void onConsumeSuccess() {
        consumeCallback.onConsumeSuccess();
    }

    protected void onConsumeFailed() {
        consumeCallback.onConsumeFailed();
    }

    protected void removeAllProducts() {
        // A new list, so the committed list stays readable while this one fills.
        pendingProducts = new ArrayList<Product>();
    }

    protected void addProducts(List<Product> newProducts) {
        // After a commit the pending and current lists are the same object, so calling this
        // without removeAllProducts first changes the current list directly.
        pendingProducts.addAll(newProducts);
    }

    protected void commitProducts() {
        products = pendingProducts;
    }

    /** The current product with this service SKU, or null. */
    public Product getProduct(String sku) {
        for (Product product : products) {
            // Matches on the service SKU, not the client SKU; with duplicates the first committed
            // entry wins.
            if (product.serviceSku.equals(sku)) {
                return product;
            }
        }
        return null;
    }

    protected void logPurchaseSuccessEvent(String sku, String currency, double price, Map<String, String> data) {
        logDebug("purchase success event: " + sku + " " + price + " " + currency + " " + data);
    }
}
