/*
 * Turns a wallet's remote-payment request into cryptogram output using the collaborators in
 * DsrpTransactionContext. process loads the input tag manager, seeds the CVR, and asks the
 * assessment suite and then the wallet for a decision. Only after PROCEED does it update the
 * counter, select the key context for the ATC and compute the MD and UMD cryptograms. These
 * cryptograms and the issuer application data become either DE55 data objects or a UCAF structure,
 * together with a transaction ID. Tag, credential and cryptogram failures surface as
 * MChipDsrpTransactionException with an extended reason code.
 */
package com.sylatix.mchipengine.transactionmanagement.engine;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.apduprocessing.responses.GetProcessingOptionsResponseApdu;
import com.sylatix.mchipengine.assessment.CdCvmResult;
import com.sylatix.mchipengine.assessment.MchipAdviceAndReasons;
import com.sylatix.mchipengine.cardprofile.DsrpProfileData;
import com.sylatix.mchipengine.cryptogram.CryptogramGenerationException;
import com.sylatix.mchipengine.cryptogram.CryptogramGenerator;
import com.sylatix.mchipengine.cryptogram.models.IssuerApplicationData;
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
import com.sylatix.mchipengine.emvtags.models.output.CryptogramInformationData;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipDsrpTransactionException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.exceptionmanagement.MchipEngineNoValidCredentialsException;
import com.sylatix.mchipengine.extendedtransactioninformation.ExtendedInformationManager;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.transactionmanagement.models.MChipDsrpInputData;
import com.sylatix.mchipengine.transactionmanagement.models.MChipDsrpOutputData;
import com.sylatix.mchipengine.transactionmanagement.models.UcafCryptogram;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeysContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;

import java.util.Arrays;
import java.util.List;

/**
 * Runs a DSRP (remote payment) transaction like a QR-code one: the wallet's input becomes the
 * terminal data (TVR and Amount Other zero), then assessment, wallet advice and, on PROCEED, an
 * ARQC returned as UCAF or as DE55 data objects. Any other advice throws
 * TransactionDeclinedException.
 */
public class DsrpTransactionEngine extends TransactionEngine {

    /**
     * Passed to padLeading with a zero fill byte, to bring the wallet's unpredictable number to
     * four bytes.
     */
    private static final int UNPREDICTABLE_NUMBER_LENGTH = 4;
    /**
     * EMV tag 9F26, the Application Cryptogram, which wraps the combined MD/UMD cryptogram in the
     * DE55 output.
     */
    private static final MChipByteArray APPLICATION_CRYPTOGRAM = MChipByteArray.of("9F26");

    private final DsrpTransactionContext mTransactionContext;
    private final MChipLogger mLogger = MChipLoggerInstance.getInstance();

    public DsrpTransactionEngine(final TransactionContext transactionContext) {
        mTransactionContext = (DsrpTransactionContext) transactionContext;
    }

    @Override
    public boolean checkPreConditions() throws MChipEngineException {
        // Any reason at all fails the preconditions; only an empty list passes.
        List<Reason> reasons = mTransactionContext.getAssessmentSuite().performPreAssessments(mTransactionContext);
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

    public DsrpOutputData process() throws MChipEngineException, TransactionDeclinedException {
        DsrpProfileData profile = mTransactionContext.getCardProfile().getDsrpData();
        EmvInputTagManager inputs = mTransactionContext.getEmvInputTagManager();
        EmvOutputTagManager outputs = mTransactionContext.getEmvOutputTagManager();
        ExtendedInformationManager information = mTransactionContext.getExtendedInformationManager();
        MChipDsrpInputData input = mTransactionContext.getDsrpInputData();
        try {
            // Amount and currency arrive as byte arrays and are read as numbers by
            // longFromByteArray; the char casts keep the low 16 bits.
            inputs.addModel(new AuthorizedAmountModel(ByteUtils.longFromByteArray(input.getAmount())));
            // Amount Other is fixed at zero for every DSRP request.
            inputs.addModel(new AmountOtherModel(0L));
            inputs.addModel(new TransactionCurrencyCodeModel((char) ByteUtils.longFromByteArray(input.getCurrencyCode())));
            // The country code is optional; a null code becomes 0.
            inputs.addModel(new TerminalCountryCodeModel(input.getCountryCode() == null ? (char) 0
                    : (char) ByteUtils.longFromByteArray(input.getCountryCode())));
            // A null transaction type becomes 0.
            inputs.addModel(new TransactionTypeModel(input.getTransactionType() == null ? 0 : input.getTransactionType()));
            inputs.addModel(new TransactionDateModel(new MChipDate(input.getTransactionDate())));
            inputs.addModel(new TerminalVerificationResultsModel(true));
            inputs.addModel(new UnpredictableNumberByteModel(MChipByteArray.of(input.getUnpredictableNumber())
                    .padLeading(UNPREDICTABLE_NUMBER_LENGTH, (byte) 0).getBytes()));
            // The AIP is stored as an output TLV, so both the DE55 and UCAF branches read it back
            // from getApplicationInterchangeProfile.
            outputs.addModel(new TlvObject(GetProcessingOptionsResponseApdu.APPLICATION_INTERCHANGE_PROFILE_AIP,
                    profile.getAip()));
        } catch (InvalidInputException | InvalidLengthException | InvalidTagException e) {
            // All three tag-model errors are reported as ERROR_DSRP_INPUT_INVALID, before any
            // assessment runs.
            throw new MChipDsrpTransactionException(ExtendedReasonCode.ERROR_DSRP_INPUT_INVALID);
        }

        // The CVR model is created from the profile's issuer application data, so this must come
        // before any bit is set on it.
        outputs.initializeCardVerificationResultsModel(profile.getIssuerApplicationData());
        // Any value other than INTERNATIONAL marks the transaction as domestic.
        outputs.getCardVerificationResultsModel().indicateIsDomestic(
                information.isInternationalTransaction() != ConditionsOfUse.INTERNATIONAL);
        MchipAdviceAndReasons mchipAdvice = MchipAdviceAndReasons.fromReasons(
                mTransactionContext.getAssessmentSuite().performTransactionAssessments(mTransactionContext));
        // The engine's advice goes to the wallet with the transaction and terminal information,
        // and the wallet's answer decides the outcome.
        Advice finalAdvice = mTransactionContext.getWalletAdviceManager().getFinalAssessment(mchipAdvice,
                information.buildTransactionInformation(), information.buildTerminalInformation());
        mLogger.d("Assessment result: %s, wallet final decision: %s", mchipAdvice, finalAdvice);
        // Any advice other than PROCEED stops here, before the counter is updated or any key is
        // used.
        if (finalAdvice != Advice.PROCEED) {
            throw new TransactionDeclinedException("DECLINED");
        }
        // A declined request never reaches this call, so the counter is updated only for payments
        // that go on to cryptogram generation.
        mTransactionContext.getAuthenticationManager().updateTransactionCounter();
        // The CD CVM result is recorded in the CVR and later decides the UMD key type.
        CdCvmResult cdCvmResult = information.getCdCvmResult(finalAdvice, mchipAdvice, profile.getCdCvmModel(),
                profile.getHostUmdConfig(), CredentialsScope.DSRP);
        outputs.getCardVerificationResultsModel().setCdCvmInformation(cdCvmResult);
        // CID and CVR both record ARQC; the profile's AND mask is applied last, after every CVR
        // bit has been set.
        outputs.initializeCryptogramInformationData();
        outputs.getCryptogramInformationData().setCryptogramType(CryptogramInformationData.ARQC);
        outputs.getCardVerificationResultsModel().indicateCryptogramType(CryptogramInformationData.ARQC);
        outputs.getCardVerificationResultsModel().applyMask(profile.getCvrMaskAnd());

        McbpCrypto2D crypto = mTransactionContext.getMcbpCrypto2D();
        try {
            // Selecting the valid DSRP key context yields the ATC for this cryptogram; without
            // valid credentials the request fails as NO_VALID_CREDENTIALS.
            CryptoContext cryptoContext = crypto.setContext(KeysContext.VALID_CONTEXT, CredentialsScope.DSRP);
            outputs.setApplicationTransactionCounter(new ApplicationTransactionCounter(cryptoContext.getAtc()));
        } catch (MchipEngineNoValidCredentialsException e) {
            throw new MChipDsrpTransactionException(ExtendedReasonCode.NO_VALID_CREDENTIALS);
        }

        try {
            CryptogramGenerator generator = mTransactionContext.getCryptogramGenerator();
            // One cryptogram input is computed under two keys: the MD key, and the UMD key type
            // chosen from the CD CVM result and the host UMD config.
            byte[] cryptogramInput = generator.buildCryptogramInput().getBytes();
            KeyType umdKeyType = information.getUmdKeyType(cdCvmResult, profile.getHostUmdConfig());
            byte[] md = crypto.computeApplicationCryptogram(cryptogramInput, KeyType.MD);
            byte[] umd = crypto.computeApplicationCryptogram(cryptogramInput, umdKeyType);
            // A null from either computation is a processing error, so no output is built from
            // half a cryptogram.
            if (md == null || umd == null) {
                throw new MChipDsrpTransactionException(ExtendedReasonCode.PROCESSING_ERROR);
            }
            IssuerApplicationData issuerApplicationData =
                    generator.buildIssuerApplicationData(profile.getIssuerApplicationData());
            // The combined value serves as the application cryptogram in DE55 and as an input to
            // the transaction ID.
            MChipByteArray applicationCryptogram = CryptogramGenerator.combine(md, umd);

            MChipByteArray cryptogramData;
            // For DE55, the TLV bytes are concatenated in the listed order, starting from an empty
            // array.
            if (input.getCryptogramType() == CryptogramDataType.DE55) {
                cryptogramData = MChipByteArray.get(0);
                for (TlvObject tlv : Arrays.asList(outputs.getApplicationInterchangeProfile(),
                        inputs.getTlv(TerminalVerificationResultsModel.class), inputs.getTlv(TransactionDateModel.class),
                        inputs.getTlv(TransactionTypeModel.class), inputs.getTlv(TransactionCurrencyCodeModel.class),
                        inputs.getTlv(AuthorizedAmountModel.class), inputs.getTlv(AmountOtherModel.class),
                        issuerApplicationData.toTlv(), inputs.getTlv(TerminalCountryCodeModel.class),
                        new TlvObject(APPLICATION_CRYPTOGRAM, applicationCryptogram),
                        outputs.getCryptogramInformationData().toTlv(),
                        outputs.getApplicationTransactionCounter().toTlv(),
                        inputs.getTlv(UnpredictableNumberByteModel.class))) {
                    cryptogramData = cryptogramData.appendBytes(tlv.getBytes());
                }
            } else {
                // Every cryptogram type other than DE55 yields UCAF, which takes the UMD and MD
                // results separately instead of the combined value, along with the raw CVR bytes.
                cryptogramData = new UcafCryptogram(profile.getPanSequenceNumber(), MChipByteArray.of(umd),
                        MChipByteArray.of(md), outputs.getCardVerificationResultsModel().getValue(),
                        outputs.getApplicationTransactionCounter(), inputs.getUnpredictableNumberByte(),
                        outputs.getApplicationInterchangeProfile(), issuerApplicationData, profile.getUcafVersion())
                        .build();
            }
            // Hashes the PAN, the ATC and the combined cryptogram; the result is empty when the
            // profile requires no transaction ID.
            MChipByteArray transactionId = mTransactionContext.getTransactionIdGenerator().generate(crypto,
                    profile.getPan(), outputs.getApplicationTransactionCounter().getValue(), applicationCryptogram);
            // The PAN goes out as hex text with every F removed, so 123456789012345F becomes
            // 123456789012345. Track 2 and the account reference stay null when the profile has
            // none.
            return new MChipDsrpOutputData(cryptogramData.getBytes(),
                    profile.getPan().toHexString().replaceAll("F", "").getBytes(),
                    profile.getPanSequenceNumber().getBytes(), input.getCryptogramType(),
                    profile.getTrack2EquivalentData() == null ? null : profile.getTrack2EquivalentData().toHexString().getBytes(),
                    profile.getPaymentAccountReference() == null ? null : profile.getPaymentAccountReference().getBytes(),
                    profile.getExpirationDate().getYearMonth().getBytes(), transactionId.getBytes());
        } catch (InvalidInputException | InvalidLengthException | InvalidTagException | ModelNotFoundException
                | CryptogramGenerationException e) {
            // Tag, model and cryptogram-building errors become PROCESSING_ERROR, carrying the
            // cause's message.
            throw new MChipDsrpTransactionException(ExtendedReasonCode.PROCESSING_ERROR, e.getMessage());
        }
    }
}
