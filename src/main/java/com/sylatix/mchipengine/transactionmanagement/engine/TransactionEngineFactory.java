/*
 * Builds a transaction engine and its context for one of three channels: contactless, DSRP or QRC.
 * getEngine picks the context type, assessment suite, extended information manager and engine
 * class for the channel, then fills in the parts every channel shares from the crypto callback,
 * wallet callbacks and card profile given to the constructor. Each call creates a fresh context
 * with its own input and output tag managers, while the profile, crypto callback and wallet
 * managers are the same objects for every engine made by one factory.
 */
package com.sylatix.mchipengine.transactionmanagement.engine;

import com.sylatix.mchipengine.MChipEngineCallback;
import com.sylatix.mchipengine.assessment.ContactlessAssessmentSuite;
import com.sylatix.mchipengine.assessment.DsrpAssessmentSuite;
import com.sylatix.mchipengine.assessment.QrcAssessmentSuite;
import com.sylatix.mchipengine.authentication.AuthenticationManager;
import com.sylatix.mchipengine.cardprofile.CardProfile;
import com.sylatix.mchipengine.cryptogram.CryptogramGenerator;
import com.sylatix.mchipengine.emvtags.EmvInputTagManager;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.extendedtransactioninformation.ContactlessExtendedInformationManager;
import com.sylatix.mchipengine.extendedtransactioninformation.DsrpExtendedInformationManager;
import com.sylatix.mchipengine.extendedtransactioninformation.QrcExtendedInformationManager;
import com.sylatix.mchipengine.transactionmanagement.TransactionIdGenerator;
import com.sylatix.mchipengine.transactionmanagement.WalletCallbackWrapper;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.QrcTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;

public class TransactionEngineFactory {
    private WalletCallbackWrapper mWalletCallbackWrapper;
    private McbpCrypto2D mMcbpCrypto2D;
    private CardProfile mCardProfile;
    private MChipEngineCallback mMChipEngineCallback;


    /**
     * Stores the shared collaborators that constructBaseTransactionContext hands to every context.
     */
    public TransactionEngineFactory(final McbpCrypto2D mcbpCrypto2D,
                                    final WalletCallbackWrapper walletCallbackWrapper,
                                    final CardProfile cardProfile,
                                    final MChipEngineCallback mChipEngineCallback) {
        mMcbpCrypto2D = mcbpCrypto2D;
        mWalletCallbackWrapper = walletCallbackWrapper;
        mCardProfile = cardProfile;
        mMChipEngineCallback = mChipEngineCallback;
    }

    /**
     * Returns a new engine tied to a new context; a null engineType throws NullPointerException at
     * the switch.
     */
    public TransactionEngine getEngine(final EngineType engineType) {
        TransactionContext transactionContext = null;
        TransactionEngine transactionEngine = null;
        // Each case keeps context, assessment suite, extended information manager and engine of
        // the same channel together, and the extended manager receives the context already cast to
        // its channel type.
        switch (engineType) {
            case CONTACTLESS:
                transactionContext = new ContactlessTransactionContext();
                transactionContext.setAssessmentSuite(new ContactlessAssessmentSuite());
                transactionContext.setExtendedInformationManager(new ContactlessExtendedInformationManager((ContactlessTransactionContext) transactionContext));
                transactionEngine = new ContactlessTransactionEngine(transactionContext);
                break;
            case DSRP:
                transactionContext = new DsrpTransactionContext();
                transactionContext.setAssessmentSuite(new DsrpAssessmentSuite());
                transactionContext.setExtendedInformationManager(new DsrpExtendedInformationManager((DsrpTransactionContext) transactionContext));
                transactionEngine = new DsrpTransactionEngine(transactionContext);
                break;
            case QRC:
                transactionContext = new QrcTransactionContext();
                transactionContext.setAssessmentSuite(new QrcAssessmentSuite());
                transactionContext.setExtendedInformationManager(new QrcExtendedInformationManager((QrcTransactionContext) transactionContext));
                transactionEngine = new QrcTransactionEngine(transactionContext);
                break;
        }

        //at this point transactionContext can't be null
        transactionContext.setMChipEngineCallback(mMChipEngineCallback);
        // Runs after the switch so the shared parts are set the same way for every channel.
        constructBaseTransactionContext(transactionContext);
        return transactionEngine;
    }

    private void constructBaseTransactionContext(TransactionContext transactionContext) {
        transactionContext.setCardProfile(mCardProfile);
        transactionContext.setTransactionCredentialsManager(
                mWalletCallbackWrapper.getWalletCredentialsAvailabilityManager());
        // Fresh tag managers per context keep tag values from one transaction out of the next.
        transactionContext.setEmvInputTagManager(new EmvInputTagManager());
        transactionContext.setEmvOutputTagManager(new EmvOutputTagManager());
        // The authentication manager gets the wallet CdCvm manager and the card profile; the QRC
        // engine later calls it to update the transaction counter.
        transactionContext.setAuthenticationManager(new AuthenticationManager(mWalletCallbackWrapper.getWalletCdCvmManager(), mCardProfile));
        transactionContext.setWalletConsentManager(mWalletCallbackWrapper.getWalletConsentManager());
        transactionContext.setWalletCdCvmManager(mWalletCallbackWrapper.getWalletCdCvmManager());
        transactionContext.setWalletAdviceManager(mWalletCallbackWrapper.getWalletAdviceManager());
        transactionContext.setMcbpCrypto2D(mMcbpCrypto2D);
        // Must come after the two tag manager setters, because the generator is built on the very
        // managers the context holds.
        transactionContext.setCryptogramGenerator(new CryptogramGenerator(transactionContext.getEmvInputTagManager(), transactionContext.getEmvOutputTagManager()));
        // Whether ids are required comes from the card profile's capabilities.
        transactionContext.setTransactionIdGenerator(new TransactionIdGenerator(mCardProfile.getCapabilities().isTransactionIdRequired()));
    }

    /**
     * Selects the channel in getEngine; each value has its own case there.
     */
    public enum EngineType {
        CONTACTLESS, DSRP, QRC
    }

}
