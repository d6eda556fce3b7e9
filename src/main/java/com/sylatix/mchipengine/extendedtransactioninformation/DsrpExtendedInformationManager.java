/*
 * DSRP form of the extended information manager: card data comes from the DSRP part of the
 * profile, and the technology is always DSRP. The transaction range stays the base class's
 * UNKNOWN, since this class does not override it.
 */
package com.sylatix.mchipengine.extendedtransactioninformation;

import com.sylatix.mchipengine.cardprofile.ProfileData;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalTechnology;

/**
 * DSRP transactions; the wallet gives the country code, if any.
 */
public class DsrpExtendedInformationManager extends ExtendedInformationManager {

    public DsrpExtendedInformationManager(DsrpTransactionContext transactionContext) {
        super(transactionContext);
    }

    @Override
    protected ProfileData getProfileData() {
        return mTransactionContext.getCardProfile().getDsrpData();
    }

    @Override
    protected TerminalTechnology getTerminalTechnology() {
        return TerminalTechnology.DSRP;
    }
}
