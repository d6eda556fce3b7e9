package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.assessment.CdCvmResult;
import com.sylatix.mchipengine.cardprofile.ExpirationDate;
import com.sylatix.mchipengine.cryptogram.models.IssuerApplicationData;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.emvtags.models.output.ApplicationTransactionCounter;
import com.sylatix.mchipengine.emvtags.models.output.CryptogramInformationData;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipQrcTransactionException;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class represents the QRC buffer.
 */
public class QrcBuffer {

    /**
     * Value of the format indicator TLV, which build() writes ahead of the application template.
     */
    private MChipByteArray CPV01_FORMAT_INDICATOR = MChipByteArray.of("4350563031");

    private static final MChipByteArray APPLICATION_TEMPLATE_TAG = MChipByteArray.of((byte) 0x61);
    private static final MChipByteArray AID_TAG = MChipByteArray.of((byte) 0x4F);
    private static final MChipByteArray PAN_TAG = MChipByteArray.of((byte) 0x5A);
    private static final MChipByteArray APPLICATION_LABEL_TAG = MChipByteArray.of((byte) 0x50);
    private static final MChipByteArray TRACK2_EQUIVALENT_DATA_TAG = MChipByteArray.of((byte) 0x57);

    // Optional level 1 tags
    private static final MChipByteArray PAYMENT_ACCOUNT_REFERENCE_TAG = MChipByteArray.of("9F24");
    private static final MChipByteArray LAST_4_DIGITS_PAN_TAG = MChipByteArray.of("9F25");
    private static final MChipByteArray TOKEN_REQUESTOR_TAG = MChipByteArray.of("9F19");

    // Other QRC tags
    private static final MChipByteArray FORMAT_INDICATOR_TAG = MChipByteArray.of((byte) 0x85);
    private static final MChipByteArray APPLICATION_VERSION_NUMBER_TAG = MChipByteArray.of("9F08");
    private static final MChipByteArray LANGUAGE_PREFERENCE_TAG = MChipByteArray.of("5F2D");
    private static final MChipByteArray APPLICATION_SPECIFIC_TRANSPARENT_TEMPLATE_TAG = MChipByteArray.of((byte) 0x63);

    // Mandatory level 2 tags
    private static final MChipByteArray THIRD_PARTY_DATA_TAG = MChipByteArray.of("9F6E");
    private static final MChipByteArray APPLICATION_CRYPTOGRAM_TAG = MChipByteArray.of("9F26");
    private static final MChipByteArray CVM_RESULTS_TAG = MChipByteArray.of("9F34");
    private static final MChipByteArray APPLICATION_INTERCHANGE_PROFILE_TAG = MChipByteArray.of((byte) 0x82);

    private static final MChipByteArray ISSUER_COUNTRY_CODE_TAG = MChipByteArray.of("5F28");
    private static final MChipByteArray ISSUER_URL_TAG = MChipByteArray.of("5F50");
    private static final MChipByteArray APPLICATION_PAN_SEQUENCE_NUMBER_TAG = MChipByteArray.of("5F34");

    // Other QRC constants
    private static final MChipByteArray DEFAULT_APPLICATION_VERSION_NUMBER = MChipByteArray.of("0010");

    // Level 1 data objects
    private MChipByteArray mAid;
    private MChipByteArray mApplicationLabel;
    private MChipByteArray mPrimaryAccountNumber;

    private MChipByteArray mPaymentAccountReference;
    private MChipByteArray mLast4DigitsOfPan;
    private MChipByteArray mTokenRequesterId;
    private MChipByteArray mApplicationVersionNumber;
    private MChipByteArray mPanSequenceNumber;

    private ExpirationDate mApplicationExpirationDate;
    private MChipByteArray mTrack2EquivalentData;
    private MChipByteArray mLanguagePreference;
    private MChipByteArray mThirdPartyData;
    private MChipByteArray mApplicationCryptogram;
    private MChipByteArray mIssuerCountryCode;
    private MChipByteArray mIssuerUrl;
    private IssuerApplicationData mIssuerApplicationData;
    private ApplicationTransactionCounter mApplicationTransactionCounter;
    private TlvObject mTerminalVerificationResults;
    private CryptogramInformationData mCryptogramInformationData;

    private CdCvmResult mCdCvmResult;
    private TlvObject mUnpredictableNumber;
    private TlvObject mAmountAuthorized;
    private TlvObject mAmountOther;
    private TlvObject mTransactionCurrencyCode;
    private TlvObject mTransactionDate;
    private TlvObject mTransactionType;
    private TlvObject mTerminalCountryCode;
    private MChipByteArray mApplicationInterchangeProfile;

    /**
     * Constructor with parameters.
     *
     * @param aid                         					The Application Identifier.
     * @param applicationLabel            					The Application Label.
     * @param pan                         					The Primary Account Number.
     * @param paymentAccountReference     					The Payment Account Reference.
     * @param last4DigitsOfPan            					The last 4 digits of the Primary Account Number.
     * @param applicationVersionNumber    					The Application Version Number.
     * @param languagePreference          					The Language Preference.
     * @param issuerUrl                   					The Issuer URL.
     * @param tokenRequesterId            					The Token Requester Identifier.
     * @param panSequenceNumber           					The PAN Sequence Number.
     * @param applicationExpiryDate       					The Application Expiration Date.
     * @param track2EquivalentData        					The Track 2 Equivalent Data.
     * @param thirdPartyData              					The Third Party Data.
     * @param issuerCountryCode           					The Issuer Country Code.
     * @param applicationCryptogram       					The Application Cryptogram.
     * @param issuerApplicationData       					The Issuer Application Data.
     * @param applicationTransactionCounter 				The Application Transaction Counter.
     * @param terminalVerificationResults   				The Terminal Verification Results.
     * @param cryptogramInformationData     				The Cryptogram Information Data.
     * @param cdCvmResult                   				The CD CVM Result.
     * @param unpredictableNumber           				The Unpredictable Number.
     * @param amountAuthorized              				The Amount Authorized.
     * @param amountOther                   				The Amount Other.
     * @param transactionCurrencyCode       				The Transaction Currency Code.
     * @param transactionDate               				The Transaction Date.
     * @param transactionType               				The Transaction Type.
     * @param terminalCountryCode          					The Terminal Country Code.
     * @param applicationInterchangeProfile 				The Application Interchange Profile.
     */
    public QrcBuffer(
            MChipByteArray aid,
            MChipByteArray applicationLabel,
            MChipByteArray pan,
            MChipByteArray paymentAccountReference,
            MChipByteArray last4DigitsOfPan,
            MChipByteArray applicationVersionNumber,
            MChipByteArray languagePreference,
            MChipByteArray issuerUrl,
            MChipByteArray tokenRequesterId,
            MChipByteArray panSequenceNumber,
            ExpirationDate applicationExpiryDate,
            MChipByteArray track2EquivalentData,
            MChipByteArray thirdPartyData,
            MChipByteArray issuerCountryCode,
            MChipByteArray applicationCryptogram,
            IssuerApplicationData issuerApplicationData,
            ApplicationTransactionCounter applicationTransactionCounter,
            TlvObject terminalVerificationResults,
            CryptogramInformationData cryptogramInformationData,
            CdCvmResult cdCvmResult,
            TlvObject unpredictableNumber,
            TlvObject amountAuthorized,
            TlvObject amountOther,
            TlvObject transactionCurrencyCode,
            TlvObject transactionDate,
            TlvObject transactionType,
            TlvObject terminalCountryCode,
            MChipByteArray applicationInterchangeProfile
    ) {
        mAid = aid;
        mApplicationLabel = applicationLabel;
        mPrimaryAccountNumber = pan;
        mPaymentAccountReference = paymentAccountReference;
        mLast4DigitsOfPan = last4DigitsOfPan;
        mApplicationVersionNumber = applicationVersionNumber;
        mLanguagePreference = languagePreference;
        mIssuerUrl = issuerUrl;
        mTokenRequesterId = tokenRequesterId;
        mPanSequenceNumber = panSequenceNumber;
        mApplicationExpirationDate = applicationExpiryDate;
        mTrack2EquivalentData = track2EquivalentData;
        mThirdPartyData = thirdPartyData;
        mIssuerCountryCode = issuerCountryCode;
        mApplicationCryptogram = applicationCryptogram;
        mIssuerApplicationData = issuerApplicationData;
        mApplicationTransactionCounter = applicationTransactionCounter;
        mTerminalVerificationResults = terminalVerificationResults;
        mCryptogramInformationData = cryptogramInformationData;
        mCdCvmResult = cdCvmResult;
        mUnpredictableNumber = unpredictableNumber;
        mAmountAuthorized = amountAuthorized;
        mAmountOther = amountOther;
        mTransactionCurrencyCode = transactionCurrencyCode;
        mTransactionDate = transactionDate;
        mTransactionType = transactionType;
        mTerminalCountryCode = terminalCountryCode;
        mApplicationInterchangeProfile = applicationInterchangeProfile;
    }

    /**
     * Build the byte-array to be encoded as a QR Code.
     *
     * @return A byte-array representing the QR Code.
     * @throws MChipQrcTransactionException If the buffer could not be build.
     */
    public MChipByteArray build() throws MChipQrcTransactionException {
        // TLVs are encoded in the order they are added, so reordering the add calls changes the
        // output bytes.
        try {
            // Level 1
            List<TlvObject> tlvsLevel1 = new ArrayList<>();

            // Mandatory
            tlvsLevel1.add(new TlvObject(AID_TAG, mAid));
            tlvsLevel1.add(new TlvObject(APPLICATION_LABEL_TAG, mApplicationLabel));
            tlvsLevel1.add(new TlvObject(PAN_TAG, mPrimaryAccountNumber));

            // Optional
            if (mPaymentAccountReference != null) {
                tlvsLevel1.add(new TlvObject(PAYMENT_ACCOUNT_REFERENCE_TAG, mPaymentAccountReference));
            }
            if (mLast4DigitsOfPan != null) {
                tlvsLevel1.add(new TlvObject(LAST_4_DIGITS_PAN_TAG, mLast4DigitsOfPan));
            }
            // The version number must be non-null. It is left out only when it equals
            // DEFAULT_APPLICATION_VERSION_NUMBER, so any other value is written.
            if (!isDefaultValue(mApplicationVersionNumber.getBytes(), DEFAULT_APPLICATION_VERSION_NUMBER.getBytes())) {
                tlvsLevel1.add(new TlvObject(APPLICATION_VERSION_NUMBER_TAG, mApplicationVersionNumber));
            }
            // Each optional level 1 field is written only when non-null. No empty or default-value
            // check is made here.
            if (mLanguagePreference != null) {
                tlvsLevel1.add(new TlvObject(LANGUAGE_PREFERENCE_TAG, mLanguagePreference));
            }
            if (mIssuerUrl != null) {
                tlvsLevel1.add(new TlvObject(ISSUER_URL_TAG, mIssuerUrl));
            }
            if (mTokenRequesterId != null) {
                tlvsLevel1.add(new TlvObject(TOKEN_REQUESTOR_TAG, mTokenRequesterId));
            }

            // Level 2
            List<TlvObject> tlvsLevel2 = new ArrayList<>();

            // The PAN sequence number and the expiry date are always written, and both must be
            // non-null.
            tlvsLevel2.add(new TlvObject(APPLICATION_PAN_SEQUENCE_NUMBER_TAG, mPanSequenceNumber));
            tlvsLevel2.add(mApplicationExpirationDate.toTlv());
            if (mTrack2EquivalentData != null) {
                tlvsLevel2.add(new TlvObject(TRACK2_EQUIVALENT_DATA_TAG, mTrack2EquivalentData));
            }

            // Level 2 Mandatory
            tlvsLevel2.add(new TlvObject(THIRD_PARTY_DATA_TAG, mThirdPartyData));
            tlvsLevel2.add(new TlvObject(ISSUER_COUNTRY_CODE_TAG, mIssuerCountryCode));
            tlvsLevel2.add(new TlvObject(APPLICATION_CRYPTOGRAM_TAG, mApplicationCryptogram));
            tlvsLevel2.add(mIssuerApplicationData.toTlv());
            tlvsLevel2.add(mApplicationTransactionCounter.toTlv());
            // Already a TLV, so it is added as-is with its own tag.
            tlvsLevel2.add(mTerminalVerificationResults); // 'Terminal Verification Results'
            tlvsLevel2.add(mCryptogramInformationData.toTlv());

            // CVM Results
            if (mCdCvmResult == CdCvmResult.CDCVM_SUCCESSFUL || mCdCvmResult == CdCvmResult.CDCVM_FORCED_TO_SUCCESSFUL) {
                tlvsLevel2.add(new TlvObject(CVM_RESULTS_TAG, MChipByteArray.of("010002")));
            } else {
                tlvsLevel2.add(new TlvObject(CVM_RESULTS_TAG, MChipByteArray.of("3F0002")));
            }

            // Level 2 NTB Mandatory
            tlvsLevel2.add(mUnpredictableNumber);

            // Level 2 NTB Optional
            if (!isDefaultValue(mAmountAuthorized.getValue().getBytes())) {
                tlvsLevel2.add(mAmountAuthorized);
            }
            if (!isDefaultValue(mAmountOther.getValue().getBytes())) {
                tlvsLevel2.add(mAmountOther);
            }
            if (!isDefaultValue(mTransactionCurrencyCode.getValue().getBytes())) {
                tlvsLevel2.add(mTransactionCurrencyCode);
            }

            // Level 2 NTB Mandatory
            tlvsLevel2.add(mTransactionDate);

            // Level 2 NTB Optional
            if (!isDefaultValue(mTransactionType.getValue().getBytes())) {
                tlvsLevel2.add(mTransactionType);
            }
            // The terminal country code is the only NTB field that may be null; when null it is
            // skipped.
            if (
                    mTerminalCountryCode != null &&
                            !isDefaultValue(mTerminalCountryCode.getValue().getBytes())
            ) {
                tlvsLevel2.add(mTerminalCountryCode);
            }

            // Level 2 NTB Mandatory
            tlvsLevel2.add(new TlvObject(APPLICATION_INTERCHANGE_PROFILE_TAG, mApplicationInterchangeProfile));

            // Build level 2
            TlvObject level2Tlv = new TlvObject(APPLICATION_SPECIFIC_TRANSPARENT_TEMPLATE_TAG, tlvsLevel2);
            tlvsLevel1.add(level2Tlv);

            TlvObject rootTlv = new TlvObject(APPLICATION_TEMPLATE_TAG, tlvsLevel1);
            TlvObject payloadFormatIndicator = new TlvObject(FORMAT_INDICATOR_TAG, CPV01_FORMAT_INDICATOR);
            // Output is the format indicator TLV followed directly by the application template;
            // the indicator sits outside the template.
            return payloadFormatIndicator.getBytes().appendBytes(rootTlv.getBytes());
        } catch (InvalidInputException | InvalidLengthException | InvalidTagException e) {
            // Only the three TLV exceptions are mapped to UNEXPECTED_ERROR. A NullPointerException
            // from a missing mandatory field is not caught here.
            throw new MChipQrcTransactionException(ExtendedReasonCode.UNEXPECTED_ERROR);
        }
    }

    /**
     * Checks if the byte array, from the tagValue parameter, is a default value.
     *
     * @param tagValue The byte array value to be checked.
     * @return A boolean value indicating whether the byte array is a default value.
     */
    private boolean isDefaultValue(byte[] tagValue) {
        // Compares against an all-zero array of the same length. An empty array equals an empty
        // default, so it counts as default. A null tagValue throws before any comparison.
        return isDefaultValue(tagValue, new byte[tagValue.length]);
    }

    /**
     * Checks if the byte array, from the tagValue parameter, is a default value.
     *
     * @param tagValue     The byte array value to be checked.
     * @param defaultValue The byte array default value.
     * @return A boolean value indicating whether the byte array is a default value.
     */
    private boolean isDefaultValue(byte[] tagValue, byte[] defaultValue) {
        // A null on either side counts as "not default", so the field is written rather than
        // skipped.
        return tagValue != null && defaultValue != null && Arrays.equals(tagValue, defaultValue);
    }
}
