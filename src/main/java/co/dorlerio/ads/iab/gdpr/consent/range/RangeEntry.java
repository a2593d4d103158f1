package co.dorlerio.ads.iab.gdpr.consent.range;

import co.dorlerio.ads.iab.gdpr.Bits;

/**
 * One entry of a vendor range section.
 */
public interface RangeEntry {
    /** Writes the entry into b from index on and returns the index after it. */
    int appendTo(Bits b, int index);

    int size();

    boolean valid(int maxVendorId);
}
