/*
 * Message-only subtype of VendorConsentException, so it is unchecked as well.
 */
package co.dorlerio.ads.iab.gdpr.exception;

public class VendorConsentParseException extends VendorConsentException{
    public VendorConsentParseException(String msg) {
        super(msg);
    }
}
