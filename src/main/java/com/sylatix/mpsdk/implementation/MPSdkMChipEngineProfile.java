package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ProductType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;
import com.sylatix.mchipengine.walletinterface.walletprofile.CommonData;
import com.sylatix.mchipengine.walletinterface.walletprofile.ContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.DsrpData;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;
import com.sylatix.mchipengine.walletinterface.walletprofile.QrcData;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * <p>Implementation of the MChipEngine profile to respond to common data calls and supplying
 * payment and DSRP data to the respective engines.
 *
 */
public class MPSdkMChipEngineProfile implements MChipEngineProfile {

    /**
     * Logging utility
     */
    LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkMChipEngineProfile.class.getName());

    /**
     * Reference to the card profile from which the data is sourced.
     */
    private DigitizedCard mCardProfile;

    /**
     * Defaults used to map V1 profiles to V2.
     */
    private McbpV1ToMcbpV2ProfileMappingDefaults mMcbpV1ToMcbpV2ProfileMappingDefaults;
    /**
     * Passed to the contactless mapper for every profile version, V1 or not.
     */
    private boolean mIsEmvOnlyModeEnabled;

    /**
     * <p>Constructor of the profile object for the MChipEngine.
     *
     * @param cardProfile                          Reference to the card profile from which the data is sourced.
     * @param mcbpV1ToMcbpV2ProfileMappingDefaults Defaults used to map V1 profiles to V2.
     * @param isEmvOnlyModeEnabled                 whether EMV only mode is enabled for contactless data.
     */
    public MPSdkMChipEngineProfile(
            DigitizedCard cardProfile,
            McbpV1ToMcbpV2ProfileMappingDefaults mcbpV1ToMcbpV2ProfileMappingDefaults,
            boolean isEmvOnlyModeEnabled) {

        // Maintain a reference to the card profile as the data will be requested
        //
        mCardProfile = cardProfile;

        // Maintain a reference to the V1 compatibility mapping defaults
        //
        mMcbpV1ToMcbpV2ProfileMappingDefaults = mcbpV1ToMcbpV2ProfileMappingDefaults;
        // The V1-to-V2 defaults are read only when the profile version is V1, in the contactless,
        // DSRP, account type and product type paths.
        mIsEmvOnlyModeEnabled = isEmvOnlyModeEnabled;
    }

    /**
     * <p>Method called by the MChipEngine to retrieve the data needed to process contactless
     * payment requests.
     *
     * @return contactless data to support payments.
     */
    @Override
    public ContactlessPaymentData getContactlessProfileData() {

        // V1 profiles are mapped with fixed UMD generation and CDCVM-always, and take transit
        // support from the V1 defaults. Every other version goes to the direct mapper, which
        // receives only the profile data and the EMV-only flag.
        mLogUtils.beginLog("getContactlessProfileData");

        // Check the version of the profile
        //
        if (mCardProfile.getVersion() == ProfileVersion.V1) {

            // Map the V1 contactless data into a contactless profile
            //
            ContactlessPaymentData clData = ContactlessPaymentDataMapper.createContactlessProfileDataFrom(
                mCardProfile.getContactlessPaymentData(),
                UmdGeneration.ALWAYS_GENERATE_VALID_UMD,
                CvmModel.CDCVM_ALWAYS,
                mMcbpV1ToMcbpV2ProfileMappingDefaults.isTransitSupported(),
                mIsEmvOnlyModeEnabled);

            mLogUtils.endLog("getContactlessProfileData");

            return clData;

        } else {

            // Return a contactless profile from the wallet data
            //
            ContactlessPaymentData clData = ContactlessPaymentDataMapper
                .createContactlessProfileDataFrom(mCardProfile.getContactlessPaymentData(), mIsEmvOnlyModeEnabled);

            mLogUtils.endLog("getContactlessProfileData");

            return clData;
        }
    }

    /**
     * <p>Method called by the MChipEngine to retrieve the data needed to process dsrp payment
     * requests.
     *
     * @return dsrp data to support payments.
     */
    @Override
    public DsrpData getDsrpProfileData() {

        // V1 profiles are mapped with fixed UMD generation and CDCVM-always, and take the UCAF
        // version from the V1 defaults. Any other version goes to the direct mapper.
        mLogUtils.beginLog("getDsrpProfileData");

        // Check the version of the profile
        //
        if (mCardProfile.getVersion() == ProfileVersion.V1) {

            // Return a dsrp profile from the v1 data
            //
            DsrpData dsrpData = DsrpProfileDataMapper.createDsrpDataFrom(
                mCardProfile.getDsrpData(),
                UmdGeneration.ALWAYS_GENERATE_VALID_UMD,
                CvmModel.CDCVM_ALWAYS,
                mMcbpV1ToMcbpV2ProfileMappingDefaults.getUcafVersion());

            mLogUtils.endLog("getDsrpProfileData");

            return dsrpData;
        } else {

            // Return a profile directly from the wallet data
            //
            DsrpData dsrpData = DsrpProfileDataMapper.createDsrpDataFrom(mCardProfile.getDsrpData());

            mLogUtils.endLog("getDsrpProfileData");

            return dsrpData;
        }
    }

    /**
     * <p>Method called by the MChipEngine to retrieve the data needed to process QRC payment
     * requests.
     *
     * @return qrc data to support payments.
     */
    @Override
    public QrcData getQrcProfileData() {

        // Retrieve the profile from the profile mapper
        //
        return QrcProfileDataMapper.createQrcDataFrom(
            ByteArray.of(mCardProfile.getDigitizedCardId()).toHexString(),
            mCardProfile.getContactlessPaymentData(),
            mCardProfile.getVersion(),
            CvmModel.CDCVM_ALWAYS);
    }

    /**
     * <p>Method called by the MChipEngine to retrieve the data needed to process payment requests.
     *
     * @return common data to support contactless or dsrp payments.
     */
    @Override
    public CommonData getCommonData() {

        // The anonymous object reads mCardProfile on every call. Its answers follow the profile as
        // it is at call time, not as it was when the object was built.
        mLogUtils.beginLog("getCommonData");

        // Build the common data object
        //
        CommonData commonData =
                new CommonData() {

                    //
                    // Return the country code for the card
                    //
                    @Override
                    public byte[] getCardCountryCode() {
                        return mCardProfile.getCardCountryCode();
                    }

                    //
                    // Return the PAN associated with this profile
                    //
                    @Override
                    public byte[] getPan() {
                        return mCardProfile.getPan();
                    }

                    //
                    // Return the account type
                    //
                    @Override
                    public AccountType getAccountType() {

                        // Check the version of the profile
                        //
                        if (mCardProfile.getVersion() == ProfileVersion.V1) {

                            // Return the ACCOUNT_TYPE from the mapper
                            //
                            return mMcbpV1ToMcbpV2ProfileMappingDefaults.getAccountType();
                        } else {

                            // Map the account type from the wallet data
                            //
                            switch (mCardProfile.getWalletData().getAccountType()) {

                                // Wallet account types other than DEBIT and CREDIT are reported as
                                // UNKNOWN.
                                case DEBIT:
                                    return AccountType.DEBIT;
                                case CREDIT:
                                    return AccountType.CREDIT;

                                default:
                                    return AccountType.UNKNOWN;
                            }
                        }
                    }

                    //
                    // Return the product type
                    //
                    @Override
                    public ProductType getProductType() {

                        // Check the version of the profile
                        //
                        if (mCardProfile.getVersion() == ProfileVersion.V1) {

                            // Return the PRODUCT_TYPE from the mapper
                            //
                            return mMcbpV1ToMcbpV2ProfileMappingDefaults.getProductType();
                        } else {

                            // Map the product type from the wallet data
                            //
                            switch (mCardProfile.getWalletData().getProductType()) {

                                // Wallet product types outside PREPAID, DEBIT, CREDIT and
                                // COMMERCIAL are reported as UNKNOWN.
                                case PREPAID:
                                    return ProductType.PREPAID;
                                case DEBIT:
                                    return ProductType.DEBIT;
                                case CREDIT:
                                    return ProductType.CREDIT;
                                case COMMERCIAL:
                                    return ProductType.COMMERCIAL;

                                default:
                                    return ProductType.UNKNOWN;
                            }
                        }
                    }

                    //
                    // Return the transaction ID requirement for online transactions
                    //
                    @Override
                    public boolean isTransactionIdRequired() {

                        // Check the version of the profile
                        //
                        if (mCardProfile.getVersion() == ProfileVersion.V1) {

                            // V1 profiles always require the transaction ID
                            //
                            return true;
                        } else {

                            // Return the requirement from the card profile
                            //
                            return mCardProfile.isTransactionIdRequired();
                        }
                    }
                };

        mLogUtils.endLog("getCommonData");

        // Return the built common data object
        //
        return commonData;
    }
}
