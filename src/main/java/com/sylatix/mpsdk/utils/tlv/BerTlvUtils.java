/*
 * Decodes BER-TLV length fields: getTlvLength returns the length value and getTlvLengthByte
 * returns how many bytes that field occupies, which callers add to skip past it.
 */
package com.sylatix.mpsdk.utils.tlv;

/**
 * @exclude
 */
public class BerTlvUtils {

    /**
     * Markers 0x81 to 0x84 mean one to four following bytes plus the marker itself; any other
     * first byte counts as one.
     */
    public static int getTlvLengthByte(byte[] buffer, int tlvPos) {
        if (buffer[tlvPos] == (byte) 0x81) {
            return 2;
        }

        if (buffer[tlvPos] == (byte) 0x82) {
            return 3;
        }

        if (buffer[tlvPos] == (byte) 0x83) {
            return 4;
        }

        if (buffer[tlvPos] == (byte) 0x84) {
            return 5;
        }

        return 1;
    }

    public static int getTlvLength(byte[] buffer, int tlvPos) {
        // if length <128 (0x80)
        if (buffer[tlvPos] > 0 && (buffer[tlvPos] & 0xFF) < 128) {
            return buffer[tlvPos] & 0xff;
        }

        if (buffer[tlvPos] == (byte) 0x81) {
            return buffer[tlvPos + 1] & 0xff;

        } else if (buffer[tlvPos] == (byte) 0x82) {
            // Long forms are read big-endian, so 82 01 2C gives 0x012C = 300 while
            // getTlvLengthByte gives 3.
            return ((buffer[tlvPos + 1] & 0xff) << 8) | (buffer[tlvPos + 2] & 0xff);

        } else if (buffer[tlvPos] == (byte) 0x83) {
            return ((buffer[tlvPos + 1] & 0xff) << 16) | ((buffer[tlvPos + 2] & 0xff) << 8)
                    | (buffer[tlvPos + 3] & 0xff);

        } else if (buffer[tlvPos] == (byte) 0x84) {
            return ((buffer[tlvPos + 1] & 0xff) << 24) | ((buffer[tlvPos + 2] & 0xff) << 16) | ((buffer[tlvPos + 3] & 0xff) << 8)
                    | (buffer[tlvPos + 4] & 0xff);
        }

        // The bytes 0x00 and 0x80, and 0x85 and above, land here and are returned as their
        // unsigned value.
        return buffer[tlvPos] & 0xff;
    }
}
