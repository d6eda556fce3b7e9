package com.sylatix.mpsdk.utils.tlv;

/**
 * Thrown when a TLV buffer cannot be read.
 */
public class ParsingException extends Exception {
}
