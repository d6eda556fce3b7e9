/*
 * Base holder for profile fields shared by each payment-channel profile. The constructor checks
 * and copies the common data: it requires a non-empty card country code and PAN and throws
 * MChipProfileException otherwise. A PAN with bad padding is only logged and is still kept. The
 * protected fields (issuer application data, UMD config, CVM model, track 2, PAR) are not touched
 * here. Subclass constructors fill them after calling this one, and their getters return null
 * until then.
 */
package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipProfileException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ProductType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;
import com.sylatix.mchipengine.walletinterface.walletprofile.CommonData;

public abstract class ProfileData {

    private MChipByteArray mCardCountryCode;
    private MChipByteArray mPan;
    private AccountType mAccountType;
    private ProductType mProductType;
    private boolean isTransactionIdRequired;

    protected MChipByteArray mIssuerApplicationData;
    protected UmdGeneration mHostUmdConfig;
    protected CvmModel mCdCvmModel;
    protected MChipByteArray mTrack2EquivalentData;
    protected MChipByteArray mPaymentAccountReference;

    /**
     * Instance field initializers run before the constructor body, so the logger is ready for the
     * padding warning below.
     */
    protected MChipLogger mChipLogger = MChipLoggerInstance.getInstance();

    public ProfileData(CommonData commonData) throws MChipProfileException {

        // Null and zero-length arrays are both rejected. The country code is checked before the
        // PAN, so a profile missing both reports the missing country code.
        if (commonData.getCardCountryCode() != null && commonData.getCardCountryCode().length > 0) {
            mCardCountryCode = MChipByteArray.of(commonData.getCardCountryCode());
        } else {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_CARD_COUNTRY_CODE);
        }

        if (commonData.getPan() != null && commonData.getPan().length > 0) {
            // Bad padding does not reject the profile. The PAN is still stored and only an error
            // is logged, leaving any decline to authorization.
            if (!isValidPadding(MChipByteArray.of(commonData.getPan()))) {
                mChipLogger.e("Invalid padding for PAN detected. Transaction might get declined during authorization.");
            }
            mPan = MChipByteArray.of(commonData.getPan());
        } else {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_PAN);
        }

        // Account type, product type and the transaction-ID flag are copied as given, with no null
        // or range checks.
        mAccountType = commonData.getAccountType();
        mProductType = commonData.getProductType();
        isTransactionIdRequired = commonData.isTransactionIdRequired();
    }

    public MChipByteArray getCardCountryCode() {
        return mCardCountryCode;
    }

    public MChipByteArray getPan() {
        return mPan;
    }

    public AccountType getAccountType() {
        return mAccountType;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public boolean isTransactionIdRequired() {
        return isTransactionIdRequired;
    }

    public MChipByteArray getIssuerApplicationData() {
        return mIssuerApplicationData;
    }

    public UmdGeneration getHostUmdConfig() {
        return mHostUmdConfig;
    }

    public CvmModel getCdCvmModel() {
        return mCdCvmModel;
    }

    public MChipByteArray getPaymentAccountReference() {
        return mPaymentAccountReference;
    }

    public MChipByteArray getTrack2EquivalentData() {
        return mTrack2EquivalentData;
    }

    // The PAN may contain at most one 'F' padding nibble.
    private boolean isValidPadding(MChipByteArray pan) {
        // The hex string is split on each uppercase "F" with limit -1, so trailing empty pieces
        // are kept and the piece count minus one equals the number of F characters. For example,
        // "5413330089010012F" splits into 2 pieces, giving 1 F, which is valid. "...12FF" splits
        // into 3 pieces, giving 2 Fs, which is invalid.
        return pan.toHexString().split("F", -1).length - 1 <= 1;
    }
}
