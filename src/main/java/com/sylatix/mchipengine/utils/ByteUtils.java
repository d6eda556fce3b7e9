package com.sylatix.mchipengine.utils;

import java.util.List;

/**
 * Conversions between byte arrays and numbers.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /** Reads the bytes as one unsigned big-endian number. */
    public static long longFromByteArray(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /** Reads up to two bytes as an unsigned big-endian number, e.g. 41 11 gives 0x4111. */
    public static int shortFromByteArray(byte[] bytes) {
        return (int) longFromByteArray(bytes) & 0xFFFF;
    }

    /** Bit index 0 is the least significant bit. */
    public static boolean getBit(byte value, int index) {
        return (value & (1 << index)) != 0;
    }

    public static MChipByteArray mergeAndDeepCopy(List<MChipByteArray> arrays) {
        MChipByteArray merged = MChipByteArray.get(0);
        for (MChipByteArray array : arrays) {
            merged = merged.appendBytes(array);
        }
        return merged;
    }
}
