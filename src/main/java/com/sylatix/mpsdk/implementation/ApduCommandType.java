package com.sylatix.mpsdk.implementation;

/**
 * The kinds of command APDU the APDU processor tells apart, by their instruction byte.
 */
enum ApduCommandType {
    GET_DATA,
    READ_RECORD,
    SELECT,
    UNKNOWN
}
