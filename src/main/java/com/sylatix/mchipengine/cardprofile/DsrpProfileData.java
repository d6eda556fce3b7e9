/*
 * Validates the DSRP part of the wallet profile and keeps it in final fields, filling the shared
 * ProfileData fields alongside its own. Mandatory items are checked in the order of the
 * statements, so the first missing one decides the reason code of the MChipProfileException. The
 * static mandatory and optional helpers are package-visible and are also used by
 * ContactlessProfileData.
 */
package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipProfileException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
import com.sylatix.mchipengine.walletinterface.walletprofile.DsrpData;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;

/**
 * Remote payment (DSRP) channel profile. IAD, AIP, PAN sequence number and expiry date are
 * mandatory.
 */
public class DsrpProfileData extends ProfileData {

    private final MChipByteArray mAip;
    private final MChipByteArray mPanSequenceNumber;
    private final ExpirationDate mExpirationDate;
    private final MChipByteArray mCvrMaskAnd;
    private final MChipByteArray mDeclineConditions;
    private final UcafVersion mUcafVersion;

    public DsrpProfileData(MChipEngineProfile walletProfileProvider) throws MChipProfileException {
        super(walletProfileProvider.getCommonData());
        DsrpData dsrpData = walletProfileProvider.getDsrpProfileData();

        mIssuerApplicationData = mandatory(dsrpData.getIssuerApplicationData(),
                ExtendedReasonCode.ERROR_MISSING_ISSUER_APPLICATION_DATA);
        // The length floor comes from QrcProfileData, so issuer application data shorter than
        // ISSUER_APPLICATION_DATA_LENGTH is rejected for DSRP as well.
        if (mIssuerApplicationData.getLength() < QrcProfileData.ISSUER_APPLICATION_DATA_LENGTH) {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_ISSUER_APPLICATION_DATA_TOO_SHORT);
        }
        mAip = mandatory(dsrpData.getAip(), ExtendedReasonCode.ERROR_MISSING_AIP);
        mPanSequenceNumber = mandatory(dsrpData.getPanSequenceNumber(),
                ExtendedReasonCode.ERROR_MISSING_PAN_SEQUENCE_NUMBER);
        // ExpirationDate throws its own missing-date error when fewer than two bytes are supplied.
        mExpirationDate = new ExpirationDate(dsrpData.getExpirationDate());
        mCvrMaskAnd = optional(dsrpData.getCvrMaskAnd());
        mDeclineConditions = optional(dsrpData.getDeclineConditions());
        mTrack2EquivalentData = optional(dsrpData.getTrack2EquivalentData());
        mPaymentAccountReference = optional(dsrpData.getPaymentAccountReference());
        // Host UMD config, CD-CVM model and UCAF version are taken as given, without checks.
        mHostUmdConfig = dsrpData.getHostUmdConfig();
        mCdCvmModel = dsrpData.getCdCvmModel();
        mUcafVersion = dsrpData.getUcafVersion();
    }

    static MChipByteArray mandatory(byte[] value, ExtendedReasonCode reasonCode) throws MChipProfileException {
        // Null and zero-length arrays are treated alike, both as missing.
        if (value == null || value.length == 0) {
            throw new MChipProfileException(reasonCode);
        }
        // Passing the check means the result is non-null and holds at least one byte.
        return MChipByteArray.of(value);
    }

    /** An empty value counts as none. */
    static MChipByteArray optional(byte[] value) {
        // Returns null for absent data, so callers test for null only and never for a length of
        // zero.
        return value == null || value.length == 0 ? null : MChipByteArray.of(value);
    }

    public MChipByteArray getAip() {
        return mAip;
    }

    public MChipByteArray getPanSequenceNumber() {
        return mPanSequenceNumber;
    }

    public ExpirationDate getExpirationDate() {
        return mExpirationDate;
    }

    public MChipByteArray getCvrMaskAnd() {
        return mCvrMaskAnd;
    }

    public MChipByteArray getDeclineConditions() {
        return mDeclineConditions;
    }

    public UcafVersion getUcafVersion() {
        return mUcafVersion;
    }
}
