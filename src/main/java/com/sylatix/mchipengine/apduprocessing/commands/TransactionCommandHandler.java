/*
 * Holds the steps that the transaction commands share, called in this order. putDolData stores the
 * command's DOL data as input tags. decide runs the transaction assessments and asks the wallet
 * for the final advice, then derives the CDCVM result. setCryptoContext chooses valid or dummy
 * credentials and sets the ATC, which finish later reads to build the transaction ID, so
 * setCryptoContext must come first. finish then keeps or clears the previous tap context and
 * reports the log. All state lives in the context, since every method is static.
 */
package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.assessment.CdCvmResult;
import com.sylatix.mchipengine.assessment.MchipAdviceAndReasons;
import com.sylatix.mchipengine.cardprofile.ContactlessProfileData;
import com.sylatix.mchipengine.emvtags.DolParser;
import com.sylatix.mchipengine.emvtags.EmvInputTagManager;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.emvtags.models.input.AuthorizedAmountModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionCurrencyCodeModel;
import com.sylatix.mchipengine.emvtags.models.output.ApplicationTransactionCounter;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionErrorException;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.exceptionmanagement.MchipEngineNoValidCredentialsException;
import com.sylatix.mchipengine.extendedtransactioninformation.ExtendedInformationManager;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.models.MChipContactlessLog;
import com.sylatix.mchipengine.transactionmanagement.models.PreviousTapContext;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeysContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import java.util.List;

/**
 * The steps GENERATE AC and COMPUTE CRYPTOGRAPHIC CHECKSUM share: take the DOL data, assess, let
 * the wallet decide, select credentials (valid ones only for a transaction that proceeds) and end
 * the transaction with its log.
 */
public abstract class TransactionCommandHandler extends CommandHandler {

    /** The final advice and the cardholder verification of a transaction. */
    protected static final class Decision {
        /**
         * Advice returned by the wallet, which may differ from the engine's own advice.
         */
        final Advice mAdvice;
        /**
         * CDCVM result derived from both advices; GENERATE AC uses it to pick the UMD key type.
         */
        final CdCvmResult mCdCvmResult;

        Decision(Advice advice, CdCvmResult cdCvmResult) {
            mAdvice = advice;
            mCdCvmResult = cdCvmResult;
        }
    }

    /**
     * Splits the data by the DOL into one TLV per entry and stores each as an input model. Any
     * parse failure becomes an incident with WRONG_COMMAND_LENGTH.
     */
    protected static void putDolData(ContactlessTransactionContext context, List<DolEntry> dol, MChipByteArray data)
            throws MChipEngineException {
        try {
            for (TlvObject tlv : DolParser.split(dol, data)) {
                context.getEmvInputTagManager().addModel(tlv);
            }
        } catch (InvalidLengthException | InvalidTagException | InvalidInputException e) {
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.WRONG_COMMAND_LENGTH,
                    e.getMessage());
        }
    }

    /** The engine's advice on the assessments, then the wallet's final decision. */
    protected static Decision decide(ContactlessTransactionContext context) throws MChipEngineException {
        ContactlessProfileData profile = context.getCardProfile().getContactlessData();
        ExtendedInformationManager information = context.getExtendedInformationManager();
        EmvOutputTagManager outputs = context.getEmvOutputTagManager();
        // The CVR is rebuilt from the profile's IAD settings on every call. It is marked domestic
        // for any answer other than INTERNATIONAL.
        outputs.initializeCardVerificationResultsModel(profile.getIssuerApplicationData());
        outputs.getCardVerificationResultsModel().indicateIsDomestic(
                information.isInternationalTransaction() != ConditionsOfUse.INTERNATIONAL);

        // The reasons become the engine advice. No reasons give PROCEED and a lone MISSING_CONSENT
        // gives TRY_AGAIN, while MISSING_CONSENT together with one more reason gives DECLINE.
        MchipAdviceAndReasons mchipAdvice = MchipAdviceAndReasons.fromReasons(
                context.getAssessmentSuite().performTransactionAssessments(context));
        // The wallet receives the engine advice plus transaction and terminal information, and
        // returns the advice that the rest of the flow uses.
        Advice finalAdvice = context.getWalletAdviceManager().getFinalAssessment(mchipAdvice,
                information.buildTransactionInformation(), information.buildTerminalInformation());
        // The authentication manager's transaction counter moves only for PROCEED.
        if (finalAdvice == Advice.PROCEED) {
            context.getAuthenticationManager().updateTransactionCounter();
        }
        // The CDCVM result uses both the final and the engine advice, the profile's CDCVM model
        // and its host UMD configuration, in contactless scope.
        CdCvmResult cdCvmResult = information.getCdCvmResult(finalAdvice, mchipAdvice, profile.getCdCvmModel(),
                profile.getHostUmdConfig(), CredentialsScope.CONTACTLESS);
        // The POS cardholder interaction information and the CVR both reflect the same CDCVM
        // result.
        outputs.initializePosCardholderInteractionInformation(cdCvmResult, finalAdvice, mchipAdvice);
        outputs.getCardVerificationResultsModel().setCdCvmInformation(cdCvmResult);
        return new Decision(finalAdvice, cdCvmResult);
    }

    /** Selects the credentials and sets the ATC; a transaction that does not proceed gets dummy ones. */
    protected static CryptoContext setCryptoContext(ContactlessTransactionContext context, boolean isValid)
            throws MChipEngineException {
        // A false flag asks for the dummy context. The ATC of whichever credentials come back is
        // written to the output tags.
        try {
            CryptoContext cryptoContext = context.getMcbpCrypto2D().setContext(
                    isValid ? KeysContext.VALID_CONTEXT : KeysContext.DUMMY_CONTEXT, CredentialsScope.CONTACTLESS);
            context.getEmvOutputTagManager().setApplicationTransactionCounter(
                    new ApplicationTransactionCounter(cryptoContext.getAtc()));
            return cryptoContext;
        } catch (MchipEngineNoValidCredentialsException e) {
            throw new MChipContactlessTransactionErrorException(e.getReasonCode());
        }
    }

    /**
     * Turns a null crypto callback result into PROCESSING_ERROR; otherwise it wraps the bytes.
     */
    protected static MChipByteArray checked(byte[] cryptogram) throws MChipContactlessTransactionErrorException {
        if (cryptogram == null) {
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.PROCESSING_ERROR);
        }
        return MChipByteArray.of(cryptogram);
    }

    /**
     * Keeps the amount, currency and AID of a tap that needs the wallet to act, for the next tap,
     * and reports the end of the transaction.
     */
    protected static void finish(ContactlessTransactionContext context, TransactionOutcome outcome,
                                 MChipByteArray cryptogram) throws MChipEngineException {
        EmvInputTagManager inputs = context.getEmvInputTagManager();
        // Only WALLET_ACTION_REQUIRED keeps the amount, currency and alternate AID flag, through a
        // static setter rather than on this context instance. Any other outcome clears whatever an
        // earlier tap left.
        if (outcome == TransactionOutcome.WALLET_ACTION_REQUIRED) {
            ContactlessTransactionContext.setPreviousTapContext(new PreviousTapContext(
                    inputs.getModelOrDefault(AuthorizedAmountModel.class),
                    inputs.getModelOrDefault(TransactionCurrencyCodeModel.class), context.isAlternateAidSelected()));
        } else {
            ContactlessTransactionContext.clearPreviousTapContext();
        }
        // The transaction ID is built from the PAN, the cryptogram and the ATC that
        // setCryptoContext stored earlier.
        MChipByteArray transactionId = context.getTransactionIdGenerator().generate(context.getMcbpCrypto2D(),
                context.getCardProfile().getContactlessData().getPan(),
                context.getEmvOutputTagManager().getApplicationTransactionCounter().getValue(), cryptogram);
        ExtendedInformationManager information = context.getExtendedInformationManager();
        // The log holds freshly built transaction and terminal information plus the transaction ID
        // bytes, and is handed to the engine callback.
        context.getMChipEngineCallback().onTransactionProcessingFinished(new MChipContactlessLog(outcome,
                information.buildTransactionInformation(), information.buildTerminalInformation(),
                transactionId.getBytes()));
    }
}
