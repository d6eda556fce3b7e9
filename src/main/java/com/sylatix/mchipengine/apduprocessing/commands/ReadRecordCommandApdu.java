package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;

/**
 * READ RECORD (00 B2): P1 is the record number, P2 is the SFI shifted left by 3, with 4 in the low
 * bits.
 */
public class ReadRecordCommandApdu extends CommandApdu {

    public ReadRecordCommandApdu(byte[] apdu) throws MChipContactlessTransactionIncidentException {
        super(apdu);
        checkClass(0x00);
        checkP1P2(getP1() != 0 && (getP2() & 0x07) == 0x04 && getSfiNumber() != 0);
    }

    public byte getSfiNumber() {
        return (byte) ((getP2() & 0xFF) >> 3);
    }

    public byte getRecordNumber() {
        return getP1();
    }
}
