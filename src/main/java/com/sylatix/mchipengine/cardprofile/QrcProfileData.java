/*
 * Builds the QRC profile from a wallet profile. The base constructor first checks the common data,
 * and then this constructor copies the QRC section. Required fields (issuer application data of at
 * least 18 bytes, AID, AIP, expiry date, effective date, label) are checked in that order, so the
 * first missing one decides the MChipProfileException reason. Optional fields stay null when
 * absent. It also fills the inherited protected fields. toString writes every field to the debug
 * log and returns a fixed name.
 */
package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipProfileException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;
import com.sylatix.mchipengine.walletinterface.walletprofile.QrcData;

public class QrcProfileData extends ProfileData {

    /**
     * Minimum byte length of the issuer application data. Shorter data is rejected, and longer
     * data is accepted as is.
     */
    public static final int ISSUER_APPLICATION_DATA_LENGTH = 18;

    private MChipByteArray mAid;
    private MChipByteArray mAip;
    private MChipByteArray mApplicationLabel;
    private MChipByteArray mThirdPartyData;
    private MChipByteArray mDeclineConditions;
    private MChipByteArray mLast4DigitsOfPan;
    private MChipByteArray mApplicationVersionNumber;
    private MChipByteArray mLanguagePreference;
    private MChipByteArray mTokenRequesterId;
    private MChipByteArray mDomainIdentifier;
    private MChipByteArray mPanSequenceNumber;
    private ExpirationDate mApplicationExpiryDate;
    private MChipDate mApplicationEffectiveDate;
    private MChipByteArray mIssuerUrl;

    public QrcProfileData(MChipEngineProfile walletProfileProvider) throws MChipProfileException {
        super(walletProfileProvider.getCommonData());

        // A null QRC section is not caught here. It fails with a NullPointerException on the first
        // access below, not with an MChipProfileException.
        QrcData qrcProfileData = walletProfileProvider.getQrcProfileData();

        // A null value reports missing data. An empty array passes this check but then fails the
        // length check as too short. For example, 17 bytes throws
        // ERROR_ISSUER_APPLICATION_DATA_TOO_SHORT, while 18 bytes is accepted.
        if (qrcProfileData.getIssuerApplicationData() != null) {
            mIssuerApplicationData = MChipByteArray.of(qrcProfileData.getIssuerApplicationData());
            if (mIssuerApplicationData.getLength() < ISSUER_APPLICATION_DATA_LENGTH) {
                throw new MChipProfileException(ExtendedReasonCode.ERROR_ISSUER_APPLICATION_DATA_TOO_SHORT);
            }
        } else {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_ISSUER_APPLICATION_DATA);
        }

        if (qrcProfileData.getAid() != null && qrcProfileData.getAid().length > 0) {
            mAid = MChipByteArray.of(qrcProfileData.getAid());
        } else {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_AID_IN_PROFILE);
        }

        if (qrcProfileData.getAip() != null && qrcProfileData.getAip().length > 0) {
            mAip = MChipByteArray.of(qrcProfileData.getAip());
        } else {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_AIP);
        }

        // Unlike the effective date, only null is rejected here. An empty expiration array is
        // passed on to ExpirationDate.
        if (qrcProfileData.getExpirationDate() != null) {
            mApplicationExpiryDate = new ExpirationDate(qrcProfileData.getExpirationDate());
        } else  {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_EXPIRATION_DATE);
        }

        if (qrcProfileData.getApplicationEffectiveDate() != null && qrcProfileData.getApplicationEffectiveDate().length > 0) {
            mApplicationEffectiveDate = new MChipDate(qrcProfileData.getApplicationEffectiveDate());
        } else  {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_APPLICATION_EFFECTIVE_DATE);
        }

        if (qrcProfileData.getApplicationLabel() != null && qrcProfileData.getApplicationLabel().length > 0) {
            mApplicationLabel = MChipByteArray.of(qrcProfileData.getApplicationLabel());
        } else {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_APPLICATION_LABEL);
        }

        // Each optional field below is wrapped only when non-null. An empty array is stored as an
        // empty value rather than left null.
        if (qrcProfileData.getThirdPartyData() != null) {
            mThirdPartyData = MChipByteArray.of(qrcProfileData.getThirdPartyData());
        }

        if (qrcProfileData.getDeclineConditions() != null) {
            mDeclineConditions = MChipByteArray.of(qrcProfileData.getDeclineConditions());
        }

        if (qrcProfileData.getLast4DigitsOfPan() != null) {
            mLast4DigitsOfPan = MChipByteArray.of(qrcProfileData.getLast4DigitsOfPan());
        }

        if (qrcProfileData.getApplicationVersionNumber() != null) {
            mApplicationVersionNumber = MChipByteArray.of(qrcProfileData.getApplicationVersionNumber());
        }

        if (qrcProfileData.getLanguagePreference() != null) {
            mLanguagePreference = MChipByteArray.of(qrcProfileData.getLanguagePreference());
        }

        if (qrcProfileData.getTokenRequestorId() != null) {
            mTokenRequesterId = MChipByteArray.of(qrcProfileData.getTokenRequestorId());
        }

        if (qrcProfileData.getDomainIdentifier() != null) {
            mDomainIdentifier = MChipByteArray.of(qrcProfileData.getDomainIdentifier());
        }

        // UMD generation and CVM model are copied without null checks, so either may be null.
        // toString prints them directly.
        mHostUmdConfig = qrcProfileData.getUmdGeneration();
        mCdCvmModel = qrcProfileData.getCvmModel();

        if (qrcProfileData.getTrack2EquivalentData() != null) {
            mTrack2EquivalentData = MChipByteArray.of(qrcProfileData.getTrack2EquivalentData());
        }

        if (qrcProfileData.getPar() != null) {
            mPaymentAccountReference = MChipByteArray.of(qrcProfileData.getPar());
        }

        if (qrcProfileData.getIssuerUrl() != null) {
            mIssuerUrl = MChipByteArray.of(qrcProfileData.getIssuerUrl());
        }

        // The PAN sequence number is wrapped unconditionally, with no null guard, unlike the other
        // optional fields.
        mPanSequenceNumber = MChipByteArray.of(qrcProfileData.getPanSequenceNumber());

    }

    public MChipByteArray getAid() {
        return mAid;
    }

    public MChipByteArray getAip() {
        return mAip;
    }

    public MChipByteArray getApplicationLabel() {
        return mApplicationLabel;
    }

    public MChipByteArray getThirdPartyData() {
        return mThirdPartyData;
    }

    public MChipByteArray getLast4DigitsOfPan() {
        return mLast4DigitsOfPan;
    }

    public MChipByteArray getLanguagePreference() {
        return mLanguagePreference;
    }

    public MChipByteArray getTokenRequesterId() {
        return mTokenRequesterId;
    }

    public MChipByteArray getApplicationVersionNumber() {
        return mApplicationVersionNumber;
    }

    public MChipByteArray getDeclineConditions() {
        return mDeclineConditions;
    }

    public MChipByteArray getDomainIdentifier() {
        return mDomainIdentifier;
    }

    public MChipByteArray getPanSequenceNumber() {
        return mPanSequenceNumber;
    }

    public ExpirationDate getApplicationExpiryDate() {
        return mApplicationExpiryDate;
    }

    public MChipDate getApplicationEffectiveDate() {
        return mApplicationEffectiveDate;
    }

    public MChipByteArray getIssuerUrl() {
        return mIssuerUrl;
    }

    @Override
    public String toString() {
        // This local logger hides the inherited mChipLogger field. Both come from the same
        // getInstance call.
        MChipLogger mChipLogger = MChipLoggerInstance.getInstance();

        // ProfileData does not override toString, so this logs Object's class-name-and-hash form
        // rather than the common data values.
        mChipLogger.d("[CommonData=%s",super.toString());
        // Issuer application data, AID, AIP and label are dereferenced without guards because the
        // constructor has already thrown if any of them was missing.
        mChipLogger.d("mIssuerApplicationData=%s",mIssuerApplicationData.toHexString());

        mChipLogger.d("mHostUmdConfig=%s",mHostUmdConfig);
        mChipLogger.d("mCdCvmModel=%s",mCdCvmModel);
        mChipLogger.d("mAid=%s",mAid.toHexString());
        mChipLogger.d("mAip=%s",mAip.toHexString());
        mChipLogger.d("mApplicationLabel=%s",mApplicationLabel.toHexString());
        // Absent optional fields are logged as an empty string instead of being dereferenced.
        mChipLogger.d("mThirdPartyData=%s",mThirdPartyData!=null? mThirdPartyData.toHexString():"");
        mChipLogger.d("mDeclineConditions=%s",mDeclineConditions!=null?mDeclineConditions.toHexString() : "");
        mChipLogger.d("mLast4DigitsOfPan=%s",mLast4DigitsOfPan!=null?mLast4DigitsOfPan.toHexString() : "");
        mChipLogger.d("mApplicationVersionNumber=%s",mApplicationVersionNumber!=null?mApplicationVersionNumber.toHexString() : "");
        mChipLogger.d("mLanguagePreference=%s",mLanguagePreference!=null?mLanguagePreference.toHexString() : "");
        mChipLogger.d("mTokenRequestorId=%s",mTokenRequesterId!=null?mTokenRequesterId.toHexString() : "");
        mChipLogger.d("mDomainIdentifier=%s",mDomainIdentifier!=null?mDomainIdentifier.toHexString() : "");
        mChipLogger.d("mPanSequenceNumber=%s",mPanSequenceNumber!=null?mPanSequenceNumber.toHexString() : "");
        mChipLogger.d("mIssuerUrl=%s",mIssuerUrl!=null?mIssuerUrl.toHexString() : "");
        mChipLogger.d("]");
     // The field values reach only the debug log. Callers that use the returned string, such as in
     // string concatenation, get just this constant.
     return "QrcProfileData";
    }
}
