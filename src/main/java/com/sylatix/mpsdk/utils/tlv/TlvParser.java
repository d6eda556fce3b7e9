/*
 * Walks buffer from offset up to offset+length as a run of TLV elements: it reads each tag and its
 * BER length, hands the value's position to the handler, then jumps past the value.
 */
package com.sylatix.mpsdk.utils.tlv;

import com.sylatix.mpsdk.utils.Utils;

/**
 * @exclude
 */
public class TlvParser {

    public static void parseTlv(final byte[] buffer, int offset, final int length, final TlvHandler handler) throws ParsingException {
        final int lastOffset = offset + length;

        try {
            while (offset < lastOffset) {
                final byte byteTag = buffer[offset];
                short shortTag = 0;
                // Tags whose low five bits are all set span two bytes
                if (((byte) (byteTag & 0x1F)) == 0x1F) {
                    shortTag = Utils.readShort(buffer, offset);
                    offset += 2;
                } else {
                    offset++;
                }

                final int len = BerTlvUtils.getTlvLength(buffer, offset);
                offset += BerTlvUtils.getTlvLengthByte(buffer, offset);

                // A zero shortTag means a one-byte tag was read, so the byte overload of parseTag
                // is called.
                if (shortTag == 0) {
                    handler.parseTag(byteTag, len, buffer, offset);
                } else {
                    handler.parseTag(shortTag, len, buffer, offset);
                }
                offset += len;
            }
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            // Reads past the end of the buffer, or a null buffer or handler, surface to the caller
            // as ParsingException.
            throw new ParsingException();
        }
    }
}
