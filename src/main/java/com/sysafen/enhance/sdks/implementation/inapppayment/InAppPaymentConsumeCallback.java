package com.sysafen.enhance.sdks.implementation.inapppayment;

/**
 * The outcome of consuming a purchase.
 */
public interface InAppPaymentConsumeCallback {
    void onConsumeSuccess();

    void onConsumeFailed();
}
