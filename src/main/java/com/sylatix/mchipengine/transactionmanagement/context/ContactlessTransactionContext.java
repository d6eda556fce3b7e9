package com.sylatix.mchipengine.transactionmanagement.context;

import com.sylatix.mchipengine.cardprofile.ContactlessProfileData;
import com.sylatix.mchipengine.transactionmanagement.models.PreviousTapContext;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;

/**
 * Context of a contactless transaction: which AID the terminal selected, whether GET PROCESSING
 * OPTIONS has run, and the PDOL data it sent. The context of a tap that ended with
 * WALLET_ACTION_REQUIRED is kept for the next tap, for every engine.
 */
public class ContactlessTransactionContext extends TransactionContext {

    private static PreviousTapContext sPreviousTapContext;

    private ContactlessProfileData.AidData mSelectedAid;
    private boolean mIsAlternateAidSelected;
    private boolean mIsProcessingInitiated;
    private boolean mIsMagstripe;
    private MChipByteArray mPdolRelatedData = MChipByteArray.get(0);

    public static synchronized PreviousTapContext getPreviousTapContext() {
        return sPreviousTapContext;
    }

    public static synchronized void setPreviousTapContext(PreviousTapContext previousTapContext) {
        sPreviousTapContext = previousTapContext;
    }

    public static void clearPreviousTapContext() {
        setPreviousTapContext(null);
    }

    @Override
    public CredentialsScope getCredentialsScope() {
        return CredentialsScope.CONTACTLESS;
    }

    @Override
    public boolean isMagstripe() {
        return mIsMagstripe;
    }

    public void setMagstripe(boolean isMagstripe) {
        mIsMagstripe = isMagstripe;
    }

    /** A new SELECT of an application starts its processing again. */
    public void selectAid(ContactlessProfileData.AidData aid, boolean isAlternateAid) {
        mSelectedAid = aid;
        mIsAlternateAidSelected = isAlternateAid;
        mIsProcessingInitiated = false;
    }

    /** Null until the terminal selects one of the card's AIDs. */
    public ContactlessProfileData.AidData getSelectedAid() {
        return mSelectedAid;
    }

    public boolean isAlternateAidSelected() {
        return mIsAlternateAidSelected;
    }

    public void setProcessingInitiated(MChipByteArray pdolRelatedData) {
        mIsProcessingInitiated = true;
        mPdolRelatedData = pdolRelatedData;
    }

    public boolean isProcessingInitiated() {
        return mIsProcessingInitiated;
    }

    public MChipByteArray getPdolRelatedData() {
        return mPdolRelatedData;
    }
}
