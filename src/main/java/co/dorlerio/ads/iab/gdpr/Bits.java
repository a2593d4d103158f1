package co.dorlerio.ads.iab.gdpr;

import co.dorlerio.ads.iab.gdpr.exception.VendorConsentCreateException;

/**
 * A bit string over a byte array; bit 0 is the highest bit of byte 0.
 */
public class Bits {
    private final byte[] bytes;

    public Bits(byte[] bytes) {
        this.bytes = bytes;
    }

    private void setBit(int index) {
        bytes[index / 8] |= (byte) (0x80 >>> (index % 8));
    }

    public void unsetBit(int index) {
        bytes[index / 8] &= (byte) ~(0x80 >>> (index % 8));
    }

    /**
     * Writes value in bitLength bits from startIndex, highest bit first.
     */
    public void setInt(int startIndex, int bitLength, int value) {
        if (value < 0 || value >= 1L << bitLength) {
            throw new VendorConsentCreateException("value " + value + " does not fit in " + bitLength + " bits");
        }
        for (int i = 0; i < bitLength; i++) {
            if ((value >>> (bitLength - 1 - i) & 1) == 1) {
                setBit(startIndex + i);
            } else {
                unsetBit(startIndex + i);
            }
        }
    }
}
