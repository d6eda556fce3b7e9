/*
 * Turns a handler's result into response APDU bytes: success appends 9000 to the data, and
 * forReasonCode maps an engine reason code to a bare two-byte status word.
 */
package com.sylatix.mchipengine.apduprocessing;

import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Builds response APDUs: data with 9000, or the ISO 7816-4 status word of a failure.
 */
public final class ResponseApduFactory {

    private ResponseApduFactory() {
    }

    public static MChipByteArray success(MChipByteArray data) {
        return data.appendBytes(MChipByteArray.of(Iso7816.SW_NO_ERROR));
    }

    /** A failure without a reason code (one built from an abort reason) gets 6F00. */
    public static MChipByteArray forReasonCode(ExtendedReasonCode reasonCode) {
        // A null code gives 6F00, the same word as any code not listed below.
        if (reasonCode == null) {
            return MChipByteArray.of(Iso7816.SW_UNKNOWN);
        }
        // Length and APDU-case errors share 6700, and both record-number errors share 6A83.
        switch (reasonCode) {
            case WRONG_COMMAND_LENGTH:
            case INVALID_LC_BYTE:
            case INVALID_LE_BYTE:
            case INVALID_APDU_CASE:
            case ERROR_INVALID_APDU_CASE:
                return MChipByteArray.of(Iso7816.SW_WRONG_LENGTH);
            case WRONG_P1P2_PARAMETERS:
                return MChipByteArray.of(Iso7816.SW_INCORRECT_P1P2);
            case INSTRUCTION_CODE_NOT_SUPPORTED:
                return MChipByteArray.of(Iso7816.SW_INS_NOT_SUPPORTED);
            case CLASS_NOT_SUPPORTED:
                return MChipByteArray.of(Iso7816.SW_CLA_NOT_SUPPORTED);
            case FILE_NOT_FOUND:
                return MChipByteArray.of(Iso7816.SW_FILE_NOT_FOUND);
            case RECORD_NOT_FOUND:
            case INVALID_RECORD_NO:
                return MChipByteArray.of(Iso7816.SW_RECORD_NOT_FOUND);
            case COMMAND_INCOMPATIBLE:
                return MChipByteArray.of(Iso7816.SW_COMMAND_INCOMPATIBLE);
            // Reasons where the command is well formed but cannot run now all give 6985: busy,
            // without valid credentials, or with a profile lacking contactless or magstripe
            // support.
            case CONDITIONS_OF_USE_NOT_SATISFIED:
            case TRANSACTION_MANAGER_IS_BUSY:
            case NO_VALID_CREDENTIALS:
            case ERROR_PROFILE_DOES_NOT_SUPPORT_CONTACTLESS_TRANSACTIONS:
            case ERROR_PROFILE_DOES_NOT_SUPPORT_MAGSTRIPE_TRANSACTIONS:
                return MChipByteArray.of(Iso7816.SW_CONDITIONS_OF_USE_NOT_SATISFIED);
            // Any other code gives 6F00 instead of failing.
            default:
                return MChipByteArray.of(Iso7816.SW_UNKNOWN);
        }
    }
}
