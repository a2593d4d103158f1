package com.sysafen.enhance.sdks.implementation.inapppayment;

/**
 * The outcome of a purchase.
 */
public interface InAppPaymentPurchaseCallback {
    void onPurchaseSuccess();

    void onPurchaseFailed();
}
