package com.sylatix.mpsdk.utils.tlv;

/**
 * Receives each TLV that {@link TlvParser} reads: its tag, the length of its value, the buffer and
 * the offset of the value in it.
 */
public interface TlvHandler {

    void parseTag(byte tag, int length, byte[] buffer, int valueOffset);

    void parseTag(short tag, int length, byte[] buffer, int valueOffset);
}
