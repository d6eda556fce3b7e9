package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * SELECT by name (00 A4 04 00): the file name is the DF name (PPSE or AID).
 */
public class SelectCommandApdu extends CommandApdu {

    public SelectCommandApdu(byte[] apdu) throws MChipContactlessTransactionIncidentException {
        super(apdu);
        checkClass(0x00);
        checkP1P2(getP1() == 0x04 && getP2() == 0x00);
    }

    public MChipByteArray getFileName() {
        return getData();
    }
}
