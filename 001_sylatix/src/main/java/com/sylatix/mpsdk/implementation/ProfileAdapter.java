/*
 * Presents a DigitizedCard to the engine as an MChipEngineProfile, converting contactless, DSRP
 * and common data on each request. Cards of version V1 are filled out from the mapping defaults,
 * always with HostUmdConfig.ALWAYS_VALIDATED, while every other version is converted from the
 * card's own data. Nothing is cached: each getter reads the card again, so changes to the card
 * show up on the next call.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.HostUmdConfig;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ProductType;
import com.sylatix.mchipengine.walletinterface.walletprofile.CommonData;
import com.sylatix.mchipengine.walletinterface.walletprofile.ContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.DsrpData;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class ProfileAdapter implements MChipEngineProfile {

    LogUtils log = LogUtils.getInstance("SDK | " + ProfileAdapter.class.getName());

    private DigitizedCard digitizedCard;

    private McbpV1ToMcbpV2ProfileMappingDefaults mappingDefaults;

    /**
     * Passed only into the contactless conversion, in both the V1 and the other branch; DSRP and
     * common data ignore it.
     */
    private boolean profileFlag;

    public ProfileAdapter(DigitizedCard digitizedCard, McbpV1ToMcbpV2ProfileMappingDefaults mappingDefaults, boolean profileFlag) {
        this.digitizedCard = digitizedCard;
        this.mappingDefaults = mappingDefaults;
        this.profileFlag = profileFlag;
    }

    public ContactlessPaymentData getContactlessProfileData() {
        if (digitizedCard.getVersion() == ProfileVersion.V1) {
            // V1 contactless data takes its CDCVM model and transit support from the defaults; the
            // DSRP path below takes the CDCVM model and UCAF version instead.
            return ContactlessPaymentDataMapper.convertWithSettings(
                    digitizedCard.getContactlessPaymentData(),
                    HostUmdConfig.ALWAYS_VALIDATED,
                    mappingDefaults.getCdCvmModel(),
                    mappingDefaults.isTransitSupported(),
                    profileFlag);
        } else {
            return ContactlessPaymentDataMapper.convert(digitizedCard.getContactlessPaymentData(), profileFlag);
        }
    }

    public DsrpData getDsrpProfileData() {
        if (digitizedCard.getVersion() == ProfileVersion.V1) {
            return DsrpDataMapper.convertWithSettings(
                    digitizedCard.getDsrpData(),
                    HostUmdConfig.ALWAYS_VALIDATED,
                    mappingDefaults.getCdCvmModel(),
                    mappingDefaults.getUcafVersion());
        } else {
            return DsrpDataMapper.convert(digitizedCard.getDsrpData());
        }
    }

    public CommonData getCommonData() {
        // Each call returns a new anonymous view that reads digitizedCard lazily, not a snapshot.
        return new CommonData() {


            @Override
            public final byte[] getCardCountryCode() {
                return digitizedCard.getCardCountryCode();
            }

            @Override
            public final byte[] getPan() {
                return digitizedCard.getPan();
            }

            @Override
            public final AccountType getAccountType() {
                // V1 cards skip the wallet data entirely and use the configured default account
                // type.
                if (digitizedCard.getVersion() == ProfileVersion.V1) {
                    return mappingDefaults.getAccountType();
                }
                switch (digitizedCard.getWalletData().getAccountType()) {
                    case CREDIT:
                        return AccountType.CREDIT;
                    case DEBIT:
                        return AccountType.DEBIT;
                    // Any wallet account type other than CREDIT or DEBIT maps to UNKNOWN rather
                    // than failing.
                    default:
                        return AccountType.UNKNOWN;
                }
            }

            @Override
            public final ProductType getProductType() {
                if (digitizedCard.getVersion() == ProfileVersion.V1) {
                    return mappingDefaults.getProductType();
                }
                // Four wallet product types map one-to-one; anything else becomes UNKNOWN.
                switch (digitizedCard.getWalletData().getProductType()) {
                    case COMMERCIAL:
                        return ProductType.COMMERCIAL;
                    case CREDIT:
                        return ProductType.CREDIT;
                    case DEBIT:
                        return ProductType.DEBIT;
                    case PREPAID:
                        return ProductType.PREPAID;
                    default:
                        return ProductType.UNKNOWN;
                }
            }

            @Override
            public final boolean isTransactionIdRequired() {

                if (digitizedCard.getVersion() == ProfileVersion.V1) {
                    // V1 cards always require a transaction ID; other versions defer to the card's
                    // own setting.
                    return true;
                } else {
                    return digitizedCard.isTransactionIdRequired();
                }

            }

        };
    }

}
