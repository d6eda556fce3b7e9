/*
 * Turns the SDK's DSRP data into the engine's DsrpData interface. convert translates the SDK's
 * UMD-generation, CVM-model and UCAF-version enums into the engine's own enums and hands them to
 * convertWithSettings, which wraps the source in an anonymous view. Callers that already hold
 * engine enums can call convertWithSettings directly. The view copies nothing: each getter reads
 * the source object when it is called.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CdCvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.HostUmdConfig;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
import com.sylatix.mchipengine.walletinterface.walletprofile.DsrpData;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 *
 * Maps the DSRP data from SDK representation to MChip Engine representation.
 *
 */
public class DsrpDataMapper {
    private static LogUtils logger = LogUtils.getInstance("SDK | " +
            DsrpDataMapper.class.getName());

    /**
     * Returns null for null input. If any of the three enum getters returned null, its switch
     * would throw NullPointerException, because a Java switch on an enum reads the value's
     * ordinal.
     */
    public static DsrpData convert(final com.sylatix.mpsdk.componentinterface.DsrpData data) {
        if (data == null) {
            return null;
        }

        HostUmdConfig hostUmdConfig = HostUmdConfig.VALIDATED_ON_CDCVM;
        // Every branch assigns a value, so the initial value is never what gets returned. Any SDK
        // constant not listed falls to default and becomes VALIDATED_ON_CDCVM.
        switch (data.getUmdGeneration()) {
            case ALWAYS_GENERATE_RANDOM_UMD:
                hostUmdConfig = HostUmdConfig.ALWAYS_GENERATE_RANDOM_UMD;
                break;
            case ALWAYS_VALIDATED:
                hostUmdConfig = HostUmdConfig.ALWAYS_VALIDATED;
                break;
            case VALIDATED_ON_CDCVM:
            default:
                hostUmdConfig = HostUmdConfig.VALIDATED_ON_CDCVM;
                break;
        }

        CdCvmModel cdCvmModel = CdCvmModel.CDCVM_ALWAYS;
        // CVM models without a case here fall back to CDCVM_ALWAYS, the same value the explicit
        // CDCVM_ALWAYS case gives.
        switch (data.getCvmModel()) {
            case CDCVM_ALWAYS:
                cdCvmModel = CdCvmModel.CDCVM_ALWAYS;
                break;
            case CARD_LIKE:
                cdCvmModel = CdCvmModel.CARD_LIKE;
                break;
            case FLEXIBLE_CDCVM:
                cdCvmModel = CdCvmModel.FLEXIBLE_CDCVM;
                break;
            default:
                cdCvmModel = CdCvmModel.CDCVM_ALWAYS;
                break;
        }

        UcafVersion ucafVersion = UcafVersion.V0_PLUS;
        // Only V0 maps to V0; V0_PLUS and anything else map to V0_PLUS.
        switch(data.getUcafVersion()){
            case V0:
                ucafVersion = UcafVersion.V0;
                break;
            case V0_PLUS:
            default:
                ucafVersion = UcafVersion.V0_PLUS;
                break;
        }

        return convertWithSettings(data, hostUmdConfig, cdCvmModel, ucafVersion);
    }

    /**
     * Tests data for null only after the enum arguments have been used, and returns null in that
     * case. The enum arguments are returned by the view unchecked, so null settings pass straight
     * through.
     */
    public static DsrpData convertWithSettings(final com.sylatix.mpsdk.componentinterface.DsrpData data,
                                                final HostUmdConfig hostUmdConfig, final CdCvmModel cdCvmModel,
                                                final UcafVersion ucafVersion) {

        new StringBuilder("hostUmdConfig= ").append(hostUmdConfig);
        new StringBuilder("cdCvmModel= ").append(cdCvmModel);
        new StringBuilder("ucafVersion= ").append(ucafVersion);

        if (data == null) {
            return null;
        }

        // Three getters take a differently named source getter: payment account reference reads
        // getPar, expiration date reads getExpiryDate and decline conditions read getCiacDecline.
        // The rest share names with the source.
        return new DsrpData() {
            @Override
            public byte[] getPaymentAccountReference() {
                return data.getPar();
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return data.getIssuerApplicationData();
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return data.getCvrMaskAnd();
            }

            @Override
            public byte[] getAip() {
                return data.getAip();
            }

            @Override
            public byte[] getPanSequenceNumber() {
                return data.getPanSequenceNumber();
            }

            @Override
            public byte[] getExpirationDate() {
                return data.getExpiryDate();
            }

            @Override
            public byte[] getTrack2EquivalentData() {
                return data.getTrack2EquivalentData();
            }

            @Override
            public byte[] getDeclineConditions() {
                return data.getCiacDecline();
            }

            @Override
            public HostUmdConfig getHostUmdConfig() {
                return hostUmdConfig;
            }

            @Override
            public UcafVersion getUcafVersion() {
                return ucafVersion;
            }

            @Override
            public CdCvmModel getCdCvmModel() {
                return cdCvmModel;
            }
        };
    }
}
