/*
 * Contactless form of the extended information manager. It reads card data from the contactless
 * part of the profile and reports magstripe or EMV technology from the context. It also turns the
 * terminal's Mobile Support Indicator into a high or low value range, which the base class passes
 * on when asking whether UMD credentials need cardholder verification.
 */
package com.sylatix.mchipengine.extendedtransactioninformation;

import com.sylatix.mchipengine.cardprofile.ProfileData;
import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalTechnology;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;

/**
 * Contactless transactions: the terminal's Mobile Support Indicator (9F7E) tells whether it
 * requires cardholder verification for the amount.
 */
public class ContactlessExtendedInformationManager extends ExtendedInformationManager {

    public ContactlessExtendedInformationManager(ContactlessTransactionContext transactionContext) {
        super(transactionContext);
    }

    public boolean isAlternateAidSelected() {
        // The cast holds because the constructor only accepts a ContactlessTransactionContext and
        // the field is final.
        return ((ContactlessTransactionContext) mTransactionContext).isAlternateAidSelected();
    }

    @Override
    protected ProfileData getProfileData() {
        return mTransactionContext.getCardProfile().getContactlessData();
    }

    @Override
    protected TerminalTechnology getTerminalTechnology() {
        return mTransactionContext.isMagstripe() ? TerminalTechnology.CONTACTLESS_MAGSTRIPE
                : TerminalTechnology.CONTACTLESS_EMV;
    }

    @Override
    protected TransactionRange getTransactionRange() {
        try {
            return mTransactionContext.getEmvInputTagManager().getMobileSupportIndicator().isCdCvmRequired()
                    ? TransactionRange.HIGH_VALUE : TransactionRange.LOW_VALUE;
        } catch (ModelNotFoundException e) {
            // Without a Mobile Support Indicator the range is UNKNOWN, the same as the base class
            // default.
            return TransactionRange.UNKNOWN;
        }
    }
}
