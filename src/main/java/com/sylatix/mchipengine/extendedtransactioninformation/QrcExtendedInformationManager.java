/*
 * Supplies the QR-code values to the shared logic in ExtendedInformationManager: the profile
 * section it reads and the terminal technology it reports.
 */
package com.sylatix.mchipengine.extendedtransactioninformation;

import com.sylatix.mchipengine.cardprofile.ProfileData;
import com.sylatix.mchipengine.transactionmanagement.context.QrcTransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalTechnology;

/**
 * QR-code transactions; the wallet gives the country code, if any.
 */
public class QrcExtendedInformationManager extends ExtendedInformationManager {

    public QrcExtendedInformationManager(QrcTransactionContext transactionContext) {
        super(transactionContext);
    }

    @Override
    protected ProfileData getProfileData() {
        // The card profile must already be set on the context, or getCardProfile() returns null
        // and this call fails.
        return mTransactionContext.getCardProfile().getQrcData();
    }

    @Override
    protected TerminalTechnology getTerminalTechnology() {
        return TerminalTechnology.QRC;
    }
}
