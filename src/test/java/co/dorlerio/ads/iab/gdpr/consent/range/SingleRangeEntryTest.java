/*
 * Checks a single-id range entry and the Bits writer it uses. The entry writes a zero isRange bit
 * followed by its id in sixteen bits, leaving the neighbouring bits untouched, and accepts ids
 * from one up to the given maximum. Bits.setInt refuses values outside the field width.
 */
package co.dorlerio.ads.iab.gdpr.consent.range;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import co.dorlerio.ads.iab.gdpr.Bits;
import co.dorlerio.ads.iab.gdpr.exception.VendorConsentCreateException;

import org.junit.Test;

public class SingleRangeEntryTest {
    @Test
    public void appendsAZeroThenTheIdInSixteenBitsAndReturnsTheNextIndex() {
        byte[] bytes = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};

        int next = new SingleRangeEntry(0x8001).appendTo(new Bits(bytes), 3);

        // Starting at bit 3, one flag bit plus sixteen id bits ends at 3 + 1 + 16 = 20, the index
        // returned.
        assertEquals(20, next);
        // bits 0-2 kept, 3 the isRange 0, 4-19 the id 1000000000000001, 20-31 kept
        assertArrayEquals(new byte[] {(byte) 0b11101000, 0b00000000, 0b00011111, (byte) 0xff}, bytes);
    }

    @Test
    public void validAcceptsOneToTheMaximumOnly() {
        assertFalse(new SingleRangeEntry(0).valid(10));
        assertTrue(new SingleRangeEntry(1).valid(10));
        assertTrue(new SingleRangeEntry(10).valid(10));
        assertFalse(new SingleRangeEntry(11).valid(10));
    }

    @Test
    public void setIntRefusesAValueThatDoesNotFit() {
        Bits bits = new Bits(new byte[4]);

        // 0x10000 needs seventeen bits and -1 is negative, so neither fits a sixteen-bit field.
        assertThrows(VendorConsentCreateException.class, () -> bits.setInt(0, 16, 0x10000));
        assertThrows(VendorConsentCreateException.class, () -> bits.setInt(0, 16, -1));
    }
}
