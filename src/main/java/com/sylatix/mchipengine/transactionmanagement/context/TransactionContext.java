/*
 * Shared state of one transaction, holding the collaborators an engine needs. Each field is
 * written through its setter and returned unchanged by its getter. Nothing is checked or
 * defaulted, so a getter returns null until its setter has run. Subclasses fix the credentials
 * scope and add the state of their own channel, such as the selected AID or the wallet's input.
 */
package com.sylatix.mchipengine.transactionmanagement.context;

import com.sylatix.mchipengine.MChipEngineCallback;
import com.sylatix.mchipengine.assessment.AssessmentSuiteBase;
import com.sylatix.mchipengine.authentication.AuthenticationManager;
import com.sylatix.mchipengine.cardprofile.CardProfile;
import com.sylatix.mchipengine.cryptogram.CryptogramGenerator;
import com.sylatix.mchipengine.emvtags.EmvInputTagManager;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.extendedtransactioninformation.ExtendedInformationManager;
import com.sylatix.mchipengine.transactionmanagement.TransactionIdGenerator;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;

/**
 * Everything one transaction works with; TransactionEngineFactory fills it.
 */
public abstract class TransactionContext {

    /**
     * Runs the assessments; DsrpTransactionEngine calls both the pre-assessments and the
     * transaction assessments through it.
     */
    private AssessmentSuiteBase mAssessmentSuite;
    /**
     * Gives transaction and terminal information, the international check, the CD CVM result and
     * the UMD key type.
     */
    private ExtendedInformationManager mExtendedInformationManager;
    /**
     * The contactless engine's inactivity timer reports a timeout through this callback.
     */
    private MChipEngineCallback mMChipEngineCallback;
    /**
     * Card profile whose per-channel sections, such as getDsrpData and getQrcData, supply the
     * profile values.
     */
    private CardProfile mCardProfile;
    private TransactionCredentialsManager mTransactionCredentialsManager;
    /**
     * The DSRP engine writes the terminal-side data objects here and reads them back as TLVs.
     */
    private EmvInputTagManager mEmvInputTagManager;
    /**
     * Card-side outputs: AIP, CVR, CID and ATC.
     */
    private EmvOutputTagManager mEmvOutputTagManager;
    /**
     * Updates the transaction counter once a DSRP payment is allowed to proceed.
     */
    private AuthenticationManager mAuthenticationManager;
    private WalletConsentManager mWalletConsentManager;
    private WalletCdCvmManager mWalletCdCvmManager;
    /**
     * Turns the engine's advice into the wallet's final decision.
     */
    private WalletAdviceManager mWalletAdviceManager;
    /**
     * Selects the key context, computes the MD and UMD cryptograms and hashes the data for the
     * transaction ID.
     */
    private McbpCrypto2D mMcbpCrypto2D;
    /**
     * Builds the cryptogram input and the issuer application data.
     */
    private CryptogramGenerator mCryptogramGenerator;
    private TransactionIdGenerator mTransactionIdGenerator;

    /**
     * ContactlessTransactionContext, DsrpTransactionContext and QrcTransactionContext return
     * CONTACTLESS, DSRP and QRC.
     */
    public abstract CredentialsScope getCredentialsScope();

    /**
     * Defaults to false; ContactlessTransactionContext overrides it to return its own magstripe
     * flag.
     */
    public boolean isMagstripe() {
        return false;
    }

    public AssessmentSuiteBase getAssessmentSuite() {
        return mAssessmentSuite;
    }

    public void setAssessmentSuite(AssessmentSuiteBase assessmentSuite) {
        mAssessmentSuite = assessmentSuite;
    }

    public ExtendedInformationManager getExtendedInformationManager() {
        return mExtendedInformationManager;
    }

    public void setExtendedInformationManager(ExtendedInformationManager extendedInformationManager) {
        mExtendedInformationManager = extendedInformationManager;
    }

    public MChipEngineCallback getMChipEngineCallback() {
        return mMChipEngineCallback;
    }

    public void setMChipEngineCallback(MChipEngineCallback mChipEngineCallback) {
        mMChipEngineCallback = mChipEngineCallback;
    }

    public CardProfile getCardProfile() {
        return mCardProfile;
    }

    public void setCardProfile(CardProfile cardProfile) {
        mCardProfile = cardProfile;
    }

    public TransactionCredentialsManager getTransactionCredentialsManager() {
        return mTransactionCredentialsManager;
    }

    public void setTransactionCredentialsManager(TransactionCredentialsManager transactionCredentialsManager) {
        mTransactionCredentialsManager = transactionCredentialsManager;
    }

    public EmvInputTagManager getEmvInputTagManager() {
        return mEmvInputTagManager;
    }

    public void setEmvInputTagManager(EmvInputTagManager emvInputTagManager) {
        mEmvInputTagManager = emvInputTagManager;
    }

    public EmvOutputTagManager getEmvOutputTagManager() {
        return mEmvOutputTagManager;
    }

    public void setEmvOutputTagManager(EmvOutputTagManager emvOutputTagManager) {
        mEmvOutputTagManager = emvOutputTagManager;
    }

    public AuthenticationManager getAuthenticationManager() {
        return mAuthenticationManager;
    }

    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        mAuthenticationManager = authenticationManager;
    }

    public WalletConsentManager getWalletConsentManager() {
        return mWalletConsentManager;
    }

    public void setWalletConsentManager(WalletConsentManager walletConsentManager) {
        mWalletConsentManager = walletConsentManager;
    }

    public void setWalletCdCvmManager(WalletCdCvmManager walletCdCvmManager) {
        mWalletCdCvmManager = walletCdCvmManager;
    }

    public WalletAdviceManager getWalletAdviceManager() {
        return mWalletAdviceManager;
    }

    public void setWalletAdviceManager(WalletAdviceManager walletAdviceManager) {
        mWalletAdviceManager = walletAdviceManager;
    }

    public McbpCrypto2D getMcbpCrypto2D() {
        return mMcbpCrypto2D;
    }

    public void setMcbpCrypto2D(McbpCrypto2D mcbpCrypto2D) {
        mMcbpCrypto2D = mcbpCrypto2D;
    }

    public CryptogramGenerator getCryptogramGenerator() {
        return mCryptogramGenerator;
    }

    public void setCryptogramGenerator(CryptogramGenerator cryptogramGenerator) {
        mCryptogramGenerator = cryptogramGenerator;
    }

    public TransactionIdGenerator getTransactionIdGenerator() {
        return mTransactionIdGenerator;
    }

    public void setTransactionIdGenerator(TransactionIdGenerator transactionIdGenerator) {
        mTransactionIdGenerator = transactionIdGenerator;
    }
}
