/*
 * Returns a stored record of the contactless profile, addressed by SFI and record number, once GET
 * PROCESSING OPTIONS has run.
 */
package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ResponseApduFactory;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionErrorException;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * READ RECORD, after GET PROCESSING OPTIONS: the record's 70 template.
 */
public class ReadRecordCommandHandler extends CommandHandler {

    static {
        // Registered under the INS byte 0xB2.
        register(0xB2, new ReadRecordCommandHandler());
    }

    /**
     * The APDU is validated before the state check, so a malformed header fails even before GPO.
     * For P2 0x0C, the low bits give 4 and the SFI is 0x0C >> 3 = 1.
     */
    @Override
    public MChipByteArray handle(byte[] apdu, ContactlessTransactionContext context) throws MChipEngineException {
        ReadRecordCommandApdu command = new ReadRecordCommandApdu(apdu);
        if (!context.isProcessingInitiated()) {
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.CONDITIONS_OF_USE_NOT_SATISFIED);
        }
        MChipByteArray record = context.getCardProfile().getContactlessData()
                .getRecord(command.getSfiNumber(), command.getRecordNumber());
        // A record that the profile does not hold is reported as an incident, not an error.
        if (record == null) {
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.RECORD_NOT_FOUND);
        }
        return ResponseApduFactory.success(record);
    }
}
