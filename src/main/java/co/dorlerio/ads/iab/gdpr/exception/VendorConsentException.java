/*
 * Unchecked base for consent errors, so its subtypes need no throws clause.
 */
package co.dorlerio.ads.iab.gdpr.exception;

public class VendorConsentException extends RuntimeException {
    public VendorConsentException(String msg) {
        super(msg);
    }
}
