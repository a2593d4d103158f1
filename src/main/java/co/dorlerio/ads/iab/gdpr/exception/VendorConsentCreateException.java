/*
 * Message-only subtype of VendorConsentException, so it is unchecked too.
 */
package co.dorlerio.ads.iab.gdpr.exception;

public class VendorConsentCreateException extends VendorConsentException {
    public VendorConsentCreateException(String msg) {
        super(msg);
    }
}
