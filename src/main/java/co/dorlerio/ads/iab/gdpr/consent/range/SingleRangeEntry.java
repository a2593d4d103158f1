/*
 * Encodes one vendor id as a 17-bit range entry: a cleared flag bit, then the id in 16 bits.
 */
package co.dorlerio.ads.iab.gdpr.consent.range;

import co.dorlerio.ads.iab.gdpr.Bits;

public class SingleRangeEntry implements RangeEntry{
    private final int singleVendorId;

    public SingleRangeEntry(int singleVendorId) {
        this.singleVendorId = singleVendorId;
    }

    @Override
    public int appendTo(Bits b, int index) {
        b.unsetBit(index++); // isRange
        b.setInt(index, 16, singleVendorId);// Single int
        // Example: index 10 clears bit 10, writes the id into bits 11 to 26 and returns 27.
        return index + 16;
    }

    @Override
    public int size() { return 17; }

    @Override
    public boolean valid(int maxVendorId) {
        return singleVendorId > 0 && singleVendorId <= maxVendorId;
    }
}
