/*
 * Runs a QR-code payment transaction, from the wallet's QR input to an encoded QR payload. process
 * loads the QrcInputData into the context's input tag manager and seeds the AIP and card
 * verification results in the output tag manager. It then runs the Mastercard transaction
 * assessment and lets the wallet advice manager make the final decision. On PROCEED the counter is
 * updated, TVR, zero other amount and an unpredictable number are added, a cryptogram is
 * generated, and profile data, cryptogram output and tag values are packed into a Base64 buffer
 * returned with a transaction id; any other outcome throws TransactionDeclinedException. The tag
 * managers and CdCvm result are fields that process sets, so the private helpers rely on process
 * having run up to the point where it calls them.
 */
package com.sylatix.mchipengine.transactionmanagement.engine;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.apduprocessing.responses.GetProcessingOptionsResponseApdu;
import com.sylatix.mchipengine.assessment.AssessmentSuiteBase;
import com.sylatix.mchipengine.assessment.CdCvmResult;
import com.sylatix.mchipengine.assessment.MchipAdviceAndReasons;
import com.sylatix.mchipengine.cardprofile.QrcProfileData;
import com.sylatix.mchipengine.cryptogram.MChipQrc;
import com.sylatix.mchipengine.cryptogram.models.QrcCryptoOutput;
import com.sylatix.mchipengine.emvtags.EmvInputTagManager;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.emvtags.models.input.AmountOtherModel;
import com.sylatix.mchipengine.emvtags.models.input.AuthorizedAmountModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalCountryCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalVerificationResultsModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionCurrencyCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionDateModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionTypeModel;
import com.sylatix.mchipengine.emvtags.models.input.UnpredictableNumberByteModel;
import com.sylatix.mchipengine.emvtags.models.output.ApplicationTransactionCounter;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.exceptionmanagement.MChipQrcInputException;
import com.sylatix.mchipengine.exceptionmanagement.MChipQrcTransactionException;
import com.sylatix.mchipengine.exceptionmanagement.MchipEngineNoValidCredentialsException;
import com.sylatix.mchipengine.extendedtransactioninformation.ExtendedInformationManager;
import com.sylatix.mchipengine.transactionmanagement.TransactionIdGenerator;
import com.sylatix.mchipengine.transactionmanagement.context.QrcTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.transactionmanagement.models.MchipQrcOutputData;
import com.sylatix.mchipengine.transactionmanagement.models.QrcBuffer;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeysContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcOutputData;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;

import java.util.Arrays;
import java.util.List;

/**
 * QRC engine; process and generateUN cast the context to QrcTransactionContext, so it must be
 * built with that type, as the factory's QRC case does.
 */
public class QrcTransactionEngine extends TransactionEngine {

    /**
     * TVR value written by handleProceed when the profile's effective date compares later than
     * today's date.
     */
    public static final String QRC_TRANSACTION_FOR_APPLICATION_NOT_YET_EFFECTIVE = "8020000100";
    /**
     * TVR value written by handleProceed when the effective date is today or earlier.
     */
    public static final String QRC_TRANSACTION_FOR_APPLICATION_CURRENTLY_EFFECTIVE = "8000000100";
    /**
     * Shared per-transaction state; the tag managers, profile, crypto and wallet managers are all
     * reached through it.
     */
    private TransactionContext mTransactionContext;
    /**
     * Assigned at the start of process; null until then, so putIntoInputManager, handleProceed and
     * prepareQrcBuffer must not run earlier.
     */
    private EmvInputTagManager mEmvInputTagManager;
    private EmvOutputTagManager mEmvOutputTagManager;
    /**
     * Set in process for every outcome and later read by handleProceed for the UMD key type and by
     * prepareQrcBuffer for the buffer.
     */
    private CdCvmResult mCdCvmResult;
    private MChipLogger mLogger;

    public QrcTransactionEngine(final TransactionContext transactionContext) {
        mTransactionContext = transactionContext;
        mLogger = MChipLoggerInstance.getInstance();
    }

    @Override
    public boolean checkPreConditions() throws MChipEngineException {
        final AssessmentSuiteBase assessmentSuite = mTransactionContext.getAssessmentSuite();
        final List<Reason> reasons = assessmentSuite.performPreAssessments(mTransactionContext);

        if (!reasons.isEmpty()) {
            mLogger.d("PreConditions not met %s", reasons);
            return false;
        }
        return true;
    }

    @Override
    public TransactionContext getTransactionContext() {
        return mTransactionContext;
    }

    /**
     * Runs the whole QRC flow; it either returns the output data or throws
     * TransactionDeclinedException for DECLINE, TRY_AGAIN or any other advice.
     */
    public QrcOutputData process() throws MChipEngineException, TransactionDeclinedException {
        mEmvInputTagManager = mTransactionContext.getEmvInputTagManager();
        mEmvOutputTagManager = mTransactionContext.getEmvOutputTagManager();

        final QrcProfileData qrcProfileData = mTransactionContext.getCardProfile().getQrcData();
        mLogger.d("qrcProfileData=%s", qrcProfileData);

        //Put qrc input data
        putIntoInputManager(((QrcTransactionContext) mTransactionContext).getQrcInputData());

        try {
            // The AIP from the QRC profile goes into the output tag manager; a missing or
            // malformed value aborts with CARD_ERROR before any assessment runs.
            mEmvOutputTagManager.addModel(new TlvObject(GetProcessingOptionsResponseApdu.
                    APPLICATION_INTERCHANGE_PROFILE_AIP, mTransactionContext.getCardProfile().getQrcData().getAip()));
        } catch (InvalidLengthException | InvalidInputException | InvalidTagException e) {
            mLogger.e(e, "Failed to parse AIP or AIP is missing");
            throw new MChipQrcTransactionException(AbortReason.CARD_ERROR);
        }

        //Put qrc output data
        mEmvOutputTagManager.initializeCardVerificationResultsModel(qrcProfileData.
                getIssuerApplicationData());
        final ExtendedInformationManager extendedInformationManager =
                mTransactionContext.getExtendedInformationManager();

        // Only the INTERNATIONAL condition counts as international; any other value marks the card
        // verification results as domestic.
        final boolean isInternationalTransaction =
                extendedInformationManager.isInternationalTransaction() == ConditionsOfUse.INTERNATIONAL;
        mLogger.d("isInternationalTransaction=%s", isInternationalTransaction);
        mEmvOutputTagManager.getCardVerificationResultsModel().indicateIsDomestic(!isInternationalTransaction);

        mLogger.d("Performing Assessment");
        final List<Reason> mastercardAssessmentReasons =
                mTransactionContext.getAssessmentSuite().performTransactionAssessments(mTransactionContext);
        // Maps the reasons to an advice before the wallet sees them, e.g. a single MISSING_CONSENT
        // gives TRY_AGAIN.
        final Advice mastercardAdvice = getTransactionAdvice(mastercardAssessmentReasons);

        final MchipAdviceAndReasons mastercardAssessmentOutcome =
                new MchipAdviceAndReasons(mastercardAdvice, mastercardAssessmentReasons);

        mLogger.d("Assessment result: %s", mastercardAssessmentOutcome);

        //Wallet Advice and reasons
        final Advice finalOutcomeAfterWalletAssessment =
                mTransactionContext.getWalletAdviceManager().getFinalAssessment(
                        mastercardAssessmentOutcome,
                        mTransactionContext.getExtendedInformationManager().buildTransactionInformation(),
                        mTransactionContext.getExtendedInformationManager().buildTerminalInformation());

        mLogger.d("Wallet final decision: %s", finalOutcomeAfterWalletAssessment);

        //Incrementing ATC and TC will come after mastercard advice
        //This will be responsible to authenticate and increment the counters
        if (finalOutcomeAfterWalletAssessment == Advice.PROCEED) {
            // The counter is updated only after both assessments agree to proceed, so a declined
            // or retried transaction leaves it unchanged.
            mTransactionContext.getAuthenticationManager().updateTransactionCounter();
        }

        // Computed for every outcome, not just PROCEED, and cached in a field because
        // handleProceed and prepareQrcBuffer read it later.
        mCdCvmResult =
                mTransactionContext.getExtendedInformationManager().
                        getCdCvmResult(finalOutcomeAfterWalletAssessment,
                                mastercardAssessmentOutcome, qrcProfileData.getCdCvmModel(),
                                qrcProfileData.getHostUmdConfig(), CredentialsScope.QRC);
        mEmvOutputTagManager.getCardVerificationResultsModel().indicateQrcTransaction();
        mEmvOutputTagManager.getCardVerificationResultsModel().setCdCvmInformationForQrcTransaction(mCdCvmResult);

        return processTransactionOutcome(finalOutcomeAfterWalletAssessment);
    }

    /**
     * Converts the wallet input into input tag models; absent or empty amount, currency or country
     * arrays fall back to 0, and an InvalidInputException from any model is rethrown as
     * ERROR_QRC_INPUT_INVALID.
     */
    private void putIntoInputManager(final QrcInputData input) throws MChipEngineException {
        try {
            // The date is built first, so a date that MChipDate rejects fails the input before any
            // amount or code model is added.
            final MChipDate mChipDate = new MChipDate(input.getTransactionDate());
            if (input.getAmount() != null && input.getAmount().length > 0) {
                final long amount = ByteUtils.longFromByteArray(MChipByteArray.of(input.getAmount()).getBytes());
                mEmvInputTagManager.addModel(new AuthorizedAmountModel(amount));
            } else {
                mEmvInputTagManager.addModel(new AuthorizedAmountModel(0l));
            }
            if (input.getCurrencyCode() != null && input.getCurrencyCode().length > 0) {
                // The bytes become a number through ByteUtils.longFromByteArray and are then
                // narrowed to char, which keeps only the low 16 bits.
                final int currencyCode = (int) ByteUtils.longFromByteArray(input.getCurrencyCode());
                mEmvInputTagManager.addModel(new TransactionCurrencyCodeModel((char) currencyCode));
            } else {
                mEmvInputTagManager.addModel(new TransactionCurrencyCodeModel((char) 0));
            }
            if (input.getCountryCode() != null && input.getCountryCode().length > 0) {
                final int countryCode = (int) ByteUtils.longFromByteArray(input.getCountryCode());
                mEmvInputTagManager.addModel(new TerminalCountryCodeModel((char) countryCode));
            } else {
                mEmvInputTagManager.addModel(new TerminalCountryCodeModel((char) 0));
            }
            // The QRC flow always records transaction type 0 here.
            mEmvInputTagManager.addModel(new TransactionTypeModel((byte) 0));
            mEmvInputTagManager.addModel(new TransactionDateModel(mChipDate));
        } catch (final InvalidInputException e) {
            throw new MChipQrcInputException(ExtendedReasonCode.ERROR_QRC_INPUT_INVALID);
        }

    }

    private MchipQrcOutputData processTransactionOutcome(final Advice outcome)
            throws MChipQrcTransactionException, TransactionDeclinedException {
        // Only PROCEED returns normally; TRY_AGAIN and any unlisted advice take the same decline
        // path as DECLINE.
        switch (outcome) {
            case PROCEED:
                return handleProceed();
            case DECLINE:
            case TRY_AGAIN:
                return handleDecline();
            default:
                return handleDecline();
        }
    }

    private MchipQrcOutputData handleDecline() throws TransactionDeclinedException {
        mLogger.d("handleDecline");
        // Always throws, so the return type is never satisfied.
        throw new TransactionDeclinedException("DECLINED");
    }

    /**
     * Builds the approved QRC output; the order matters because the ATC must be stored before
     * generateUN reads it, and every input tag must be present before the cryptogram and buffer
     * are built.
     */
    private MchipQrcOutputData handleProceed() throws MChipQrcTransactionException {
        mLogger.d("handleProceed");

        final QrcProfileData qrcProfileData = mTransactionContext.getCardProfile().getQrcData();
        final TransactionIdGenerator transactionIdGenerator = mTransactionContext.getTransactionIdGenerator();

        CryptoContext mCryptoContext;
        try {
            // Obtains a valid-key crypto context for QRC credentials; it supplies the ATC used
            // below, and if no credentials are available the transaction aborts with
            // NO_VALID_CREDENTIALS.
            mCryptoContext =
                    mTransactionContext.getMcbpCrypto2D().setContext(KeysContext.VALID_CONTEXT,
                            CredentialsScope.QRC);
        } catch (MchipEngineNoValidCredentialsException e) {
            mLogger.e(e, "Credentials not available to proceed with transaction");
            throw new MChipQrcTransactionException(ExtendedReasonCode.NO_VALID_CREDENTIALS);

        }

        try {
            TerminalVerificationResultsModel terminalVerificationResultsModel =
                    new TerminalVerificationResultsModel(true);
            // The effective date (YYMMDD) is compared with today's date. A later date, even later in
            // the current month, counts as not yet effective.
            if (qrcProfileData.getApplicationEffectiveDate().toHexString()
                    .compareTo(new MChipDate(null).toHexString()) > 0) {
                // String.compareTo compares the two hex texts one character at a time, which for
                // equal-length digit strings follows date order.
                terminalVerificationResultsModel.setValue(MChipByteArray.of(QRC_TRANSACTION_FOR_APPLICATION_NOT_YET_EFFECTIVE));
            } else {
                terminalVerificationResultsModel.setValue(MChipByteArray.of(QRC_TRANSACTION_FOR_APPLICATION_CURRENTLY_EFFECTIVE));
            }
            mEmvInputTagManager.addModel(terminalVerificationResultsModel);

            // The QRC flow always sets the other amount to zero.
            mEmvInputTagManager.addModel(new AmountOtherModel(0l));

            // The ATC comes from the crypto context and must be set here, before generateUN hashes
            // it and the transaction id uses it.
            mEmvOutputTagManager.setApplicationTransactionCounter(
                    new ApplicationTransactionCounter(mCryptoContext.getAtc()));

            final byte[] mchipUn = generateUN();

            try {
                mEmvInputTagManager.addModel(new UnpredictableNumberByteModel(mchipUn));
            } catch (final InvalidInputException e) {
                mLogger.e(e, "Error in generating Unpredictable Number");
                throw new MChipQrcTransactionException(AbortReason.CARD_ERROR);
            }

            final MChipQrc mchipQrc = new MChipQrc(mTransactionContext);
            // The UMD key type depends on the CdCvm result cached by process and on the host UMD
            // configuration of the profile.
            final KeyType umdKeyType =
                    mTransactionContext.getExtendedInformationManager()
                    .getUmdKeyType(mCdCvmResult, qrcProfileData.getHostUmdConfig());

            // Generated after TVR, other amount, ATC and unpredictable number are all set, since
            // MChipQrc works from the same context.
            final QrcCryptoOutput qrcCryptoOutput = mchipQrc.generateQrcAc(umdKeyType);

            final MChipByteArray qrcBuffer = prepareQrcBuffer(qrcProfileData, qrcCryptoOutput);

            // The transaction id is derived from the PAN, the ATC now in the output manager and
            // the UMD cryptogram.
            final MChipByteArray transactionId = transactionIdGenerator.generateForQrc(
                    mTransactionContext.getMcbpCrypto2D(),
                    qrcProfileData.getPan(),
                    mEmvOutputTagManager.getApplicationTransactionCounter().getValue(),
                    qrcCryptoOutput.getUmdCryptogram());

            // The buffer is returned as the bytes of its Base64 text, next to the raw transaction
            // id bytes.
            return new MchipQrcOutputData(qrcBuffer.toBase64String().getBytes(), transactionId.getBytes());
        } catch (InvalidInputException | InvalidLengthException | InvalidTagException | ModelNotFoundException e) {
            // Any tag or model failure while building the output becomes a CARD_ERROR abort.
            throw new MChipQrcTransactionException(AbortReason.CARD_ERROR, "Unable to build QRC output");
        }
    }

    /**
     * Gathers profile fields, cryptogram output and TLVs from both tag managers into a QrcBuffer;
     * getTlv throws ModelNotFoundException if a model was never added, which is why handleProceed
     * adds every input model first.
     */
    private MChipByteArray prepareQrcBuffer(final QrcProfileData qrcProfileData,
                                            final QrcCryptoOutput qrcCryptoOutput) throws
            MChipQrcTransactionException, InvalidTagException, ModelNotFoundException,
            InvalidInputException, InvalidLengthException {

        final QrcBuffer qrcBuffer = new QrcBuffer(qrcProfileData.getAid(),
                qrcProfileData.getApplicationLabel(),
                qrcProfileData.getPan(),
                qrcProfileData.getPaymentAccountReference(),
                qrcProfileData.getLast4DigitsOfPan(),
                qrcProfileData.getApplicationVersionNumber(),
                qrcProfileData.getLanguagePreference(),
                qrcProfileData.getIssuerUrl(),
                qrcProfileData.getTokenRequesterId(),
                qrcProfileData.getPanSequenceNumber(),
                qrcProfileData.getApplicationExpiryDate(),
                qrcProfileData.getTrack2EquivalentData(),
                qrcProfileData.getThirdPartyData(),
                qrcProfileData.getCardCountryCode(),
                qrcCryptoOutput.getUmdCryptogram(),
                qrcCryptoOutput.getIssuerApplicationData(),
                mEmvOutputTagManager.getApplicationTransactionCounter(),
                mEmvInputTagManager.getTlv(TerminalVerificationResultsModel.class),
                mEmvOutputTagManager.getCryptogramInformationData(),
                mCdCvmResult,
                mEmvInputTagManager.getTlv(UnpredictableNumberByteModel.class),
                mEmvInputTagManager.getTlv(AuthorizedAmountModel.class),
                mEmvInputTagManager.getTlv(AmountOtherModel.class),
                mEmvInputTagManager.getTlv(TransactionCurrencyCodeModel.class),
                mEmvInputTagManager.getTlv(TransactionDateModel.class),
                mEmvInputTagManager.getTlv(TransactionTypeModel.class),
                mEmvInputTagManager.getTlv(TerminalCountryCodeModel.class),
                qrcProfileData.getAip());

        return qrcBuffer.build();
    }

    /**
     * Derives a 4-byte unpredictable number from a time in minutes plus the last 4 bytes of a
     * SHA-256 hash over the PAN, ATC and domain identifier; it reads the ATC from the output
     * manager, so that must be set first.
     */
    byte[] generateUN() {

        Long epochTimeInSeconds =
                ((QrcTransactionContext) mTransactionContext).getQrcInputData().getEpochTimeInSeconds();
        long epochMinutes;
        long epochMinutesCalculated;

        // The time supplied in the QRC input is used only when it is present and positive;
        // otherwise the system clock is used, in whole minutes.
        if (epochTimeInSeconds != null && epochTimeInSeconds > 0) {
            epochMinutesCalculated = epochTimeInSeconds / 60;
        } else {
            epochMinutesCalculated = (System.currentTimeMillis() / 1000l) / 60l;
        }

        epochMinutes = epochMinutesCalculated;

        // The PAN's hex text has every F removed before hashing.
        final String pan =  mTransactionContext.getCardProfile().getQrcData().getPan().toHexString().
                replaceAll("F", "");

        final MChipByteArray profileDomainIdentifier = mTransactionContext.getCardProfile().getQrcData().getDomainIdentifier();

        // A missing domain identifier adds nothing to the hashed text.
        String domainIdentifier = profileDomainIdentifier != null ? profileDomainIdentifier.toHexString(): "";


        final String atc = mTransactionContext.getEmvOutputTagManager()
                .getApplicationTransactionCounter().getValue().toHexString();

        // The three hex texts are joined in this order, PAN then ATC then domain identifier;
        // changing the order changes the hash and so the number.
        final String dataToHash = pan + atc + domainIdentifier;


        final byte[] hashedData = mTransactionContext.getMcbpCrypto2D()
                .sha256(MChipByteArray.of(dataToHash).getBytes());

        // Takes the last 4 of the 32 SHA-256 bytes.
        final byte[] leastSignificant = Arrays.copyOfRange(hashedData, hashedData.length - 4, hashedData.length);


        // Parsing 4 bytes of hex into a long gives an unsigned value from 0 to 4294967295, so it
        // is never negative.
        final long leastSignificantDecimal = Long.valueOf(MChipByteArray.of(leastSignificant).toHexString(), 16);

        // The sum wraps at 2^32 to fit 4 bytes; e.g. 1200 seconds gives 20 minutes, and 20 +
        // 4294967280 = 4294967300, which leaves 4.
        final long uniqueNumber = (epochMinutes + leastSignificantDecimal) % (long) Math.pow(2, 32);

        // The value's hex text is padded at the front to 4 bytes, so small results still give a
        // 4-byte number.
        final byte[] uniqueNumberByteArray =
                MChipByteArray.of(Long.toHexString(uniqueNumber)).padLeading(4, (byte) 0)
                        .getBytes();

        return uniqueNumberByteArray;

    }

    /**
     * Empty reasons give PROCEED; a list holding only MISSING_CONSENT gives TRY_AGAIN; anything
     * else, such as MISSING_CONSENT plus another reason, gives DECLINE.
     */
    private Advice getTransactionAdvice(final List<Reason> reasonsList) {

        if (reasonsList.isEmpty()) {
            return Advice.PROCEED;
        } else if (reasonsList.size() == 1 && reasonsList.contains(Reason.MISSING_CONSENT)) {
            return Advice.TRY_AGAIN;
        } else {
            return Advice.DECLINE;
        }

    }

}
