/*
 * Compares the SELECT file name with the PPSE name, then with the primary AID, then with the
 * optional alternate AID. On a match it records the selection in the context and returns the
 * matching FCI from the profile. Any other name fails with FILE_NOT_FOUND.
 */
package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ResponseApduFactory;
import com.sylatix.mchipengine.cardprofile.ContactlessProfileData;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * SELECT: the PPSE ("2PAY.SYS.DDF01") gives the PPSE FCI; the primary or alternate AID gives its
 * payment FCI and starts that application.
 */
public class SelectCommandHandler extends CommandHandler {

    /**
     * The PPSE name as the bytes of the string, compared byte for byte with the command data.
     */
    private static final MChipByteArray PPSE = MChipByteArray.of("2PAY.SYS.DDF01".getBytes());

    static {
        register(0xA4, new SelectCommandHandler());
    }

    @Override
    public MChipByteArray handle(byte[] apdu, ContactlessTransactionContext context)
            throws MChipContactlessTransactionIncidentException {
        MChipByteArray fileName = new SelectCommandApdu(apdu).getFileName();
        ContactlessProfileData profile = context.getCardProfile().getContactlessData();
        if (fileName.equals(PPSE)) {
            // Selecting the PPSE clears the selected AID, so a later GPO is refused until an AID
            // is selected.
            context.selectAid(null, false);
            return ResponseApduFactory.success(profile.getPpseFci());
        }
        // The primary AID is tested before the alternate, so if both had the same name the primary
        // would be chosen.
        if (fileName.equals(profile.getPrimaryAidData().getAid())) {
            context.selectAid(profile.getPrimaryAidData(), false);
            return ResponseApduFactory.success(profile.getPrimaryAidData().getPaymentFci());
        }
        // The alternate AID is optional, and the null check keeps a profile without one from
        // failing here.
        if (profile.getAlternateAidData() != null && fileName.equals(profile.getAlternateAidData().getAid())) {
            context.selectAid(profile.getAlternateAidData(), true);
            return ResponseApduFactory.success(profile.getAlternateAidData().getPaymentFci());
        }
        throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.FILE_NOT_FOUND);
    }
}
