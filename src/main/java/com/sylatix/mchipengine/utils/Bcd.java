package com.sylatix.mchipengine.utils;

/**
 * Packed BCD: two decimal digits a byte, e.g. 1234 is 12 34 and 250 is 02 50.
 */
public final class Bcd {

    private Bcd() {
    }

    public static byte[] decimalToBcdPacked(long value) {
        return MChipByteArray.of(Long.toString(value)).getBytes();
    }

    /** Each nibble is taken as one decimal digit. */
    public static long bcdToDeciaml(byte[] bcd) {
        long value = 0;
        for (byte b : bcd) {
            value = value * 100 + ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
        }
        return value;
    }
}
