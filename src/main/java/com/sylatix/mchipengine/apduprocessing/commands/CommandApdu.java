/*
 * Parses the header and optional data field of a short command APDU, throwing an incident
 * exception with WRONG_COMMAND_LENGTH when the lengths do not fit. A handler then checks the class
 * and parameter bytes through it.
 */
package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.Iso7816;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * A command APDU of case 1 to 4 (ISO/IEC 7816-3, short lengths). A malformed one is an incident:
 * the terminal gets its status word and the transaction goes on.
 */
public class CommandApdu {

    private final byte mCla;
    private final byte mP1;
    private final byte mP2;
    private final MChipByteArray mData;

    public CommandApdu(byte[] apdu) throws MChipContactlessTransactionIncidentException {
        if (apdu == null || apdu.length < 4) {
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.WRONG_COMMAND_LENGTH);
        }
        mCla = apdu[Iso7816.CLA_OFFSET];
        mP1 = apdu[Iso7816.P1_OFFSET];
        mP2 = apdu[Iso7816.P2_OFFSET];
        // Four bytes is case 1 and five is case 2, whose fifth byte is Le, so the data is empty.
        if (apdu.length <= Iso7816.LC_OFFSET + 1) {
            mData = MChipByteArray.get(0);
            return;
        }
        int lc = apdu[Iso7816.LC_OFFSET] & 0xFF;
        // Lc must be 1 to 255, and the length 5 + Lc (case 3) or 5 + Lc + 1 (case 4, Le last): Lc
        // 3 allows 8 or 9 bytes.
        if (lc == 0 || (apdu.length != Iso7816.CDATA_OFFSET + lc && apdu.length != Iso7816.CDATA_OFFSET + lc + 1)) {
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.WRONG_COMMAND_LENGTH);
        }
        // Only the Lc data bytes are kept; a trailing Le is dropped.
        mData = MChipByteArray.of(apdu).copyOfRange(Iso7816.CDATA_OFFSET, Iso7816.CDATA_OFFSET + lc);
    }

    public void checkClass(int cla) throws MChipContactlessTransactionIncidentException {
        // Cast to byte so that 0x80 matches the stored signed byte -128.
        if (mCla != (byte) cla) {
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.CLASS_NOT_SUPPORTED);
        }
    }

    public void checkP1P2(boolean isValid) throws MChipContactlessTransactionIncidentException {
        if (!isValid) {
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.WRONG_P1P2_PARAMETERS);
        }
    }

    public byte getP1() {
        return mP1;
    }

    public byte getP2() {
        return mP2;
    }

    public MChipByteArray getData() {
        return mData;
    }
}
