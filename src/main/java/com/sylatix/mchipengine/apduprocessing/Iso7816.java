/*
 * Header offsets of a short command APDU and the status words the engine returns, as hex strings
 * for MChipByteArray.of.
 */
package com.sylatix.mchipengine.apduprocessing;

/**
 * Offsets in a command APDU and status words (ISO/IEC 7816-4).
 */
public final class Iso7816 {

    public static final int CLA_OFFSET = 0;
    public static final int INS_OFFSET = 1;
    public static final int P1_OFFSET = 2;
    public static final int P2_OFFSET = 3;
    public static final int LC_OFFSET = 4;
    /**
     * Command data starts after the one-byte Lc, since CLA, INS, P1, P2 and Lc fill offsets 0 to
     * 4.
     */
    public static final int CDATA_OFFSET = 5;

    public static final String SW_NO_ERROR = "9000";
    public static final String SW_WRONG_LENGTH = "6700";
    public static final String SW_COMMAND_INCOMPATIBLE = "6981";
    public static final String SW_CONDITIONS_OF_USE_NOT_SATISFIED = "6985";
    public static final String SW_FILE_NOT_FOUND = "6A82";
    public static final String SW_RECORD_NOT_FOUND = "6A83";
    public static final String SW_INCORRECT_P1P2 = "6A86";
    public static final String SW_INS_NOT_SUPPORTED = "6D00";
    public static final String SW_CLA_NOT_SUPPORTED = "6E00";
    public static final String SW_UNKNOWN = "6F00";

    /**
     * No instances; only the constants are used.
     */
    private Iso7816() {
    }
}
