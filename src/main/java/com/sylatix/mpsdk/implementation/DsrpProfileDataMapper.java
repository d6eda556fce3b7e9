/*
 * Converts the SDK's DsrpData into the engine's DsrpData. The one-argument overload translates the
 * three SDK enum values into the engine enums with the same constant names, then hands them to the
 * four-argument overload. That overload wraps the SDK object in an anonymous engine DsrpData. The
 * wrapper returns the three enums fixed at creation but reads every byte-array field from the SDK
 * object at call time, so it reflects later changes to that object. Both overloads return null for
 * a null input.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;
import com.sylatix.mchipengine.walletinterface.walletprofile.DsrpData;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class DsrpProfileDataMapper {

    private static LogUtils slogUtils = LogUtils.getInstance("SDK | " + DsrpProfileDataMapper.class.getName());

    // Maps the SDK DSRP data to the engine's DSRP data
    public static DsrpData createDsrpDataFrom(final com.sylatix.mpsdk.componentinterface.DsrpData dsrpData) {

        slogUtils.beginLog("createDsrpDataFrom");

        if (dsrpData == null) {
            return null;
        }

        // Any SDK value not matched by a case below keeps this default, so it maps to
        // GENERATE_VALID_UMD_ON_CDCVM.
        UmdGeneration umdGeneration = UmdGeneration.GENERATE_VALID_UMD_ON_CDCVM;

        switch (dsrpData.getUmdGeneration()) {

            case ALWAYS_GENERATE_RANDOM_UMD: {

                umdGeneration = UmdGeneration.ALWAYS_GENERATE_RANDOM_UMD;
                break;
            }

            case ALWAYS_GENERATE_VALID_UMD: {

                umdGeneration = UmdGeneration.ALWAYS_GENERATE_VALID_UMD;
                break;
            }

            case GENERATE_VALID_UMD_ON_CDCVM: {

                umdGeneration = UmdGeneration.GENERATE_VALID_UMD_ON_CDCVM;
                break;
            }

            default: {
                break;
            }
        }

        final CvmModel cvmModel;
        // Mutable working value that defaults to CDCVM_ALWAYS; an unmatched SDK value leaves it
        // unchanged before it is copied into the final cvmModel.
        CvmModel tmpCvmModel = CvmModel.CDCVM_ALWAYS;

        switch (dsrpData.getCvmModel()) {

            case CDCVM_ALWAYS: {

                tmpCvmModel = CvmModel.CDCVM_ALWAYS;
                break;
            }

            case CARD_LIKE: {

                tmpCvmModel = CvmModel.CARD_LIKE;
                break;
            }

            case FLEXIBLE_CDCVM: {

                tmpCvmModel = CvmModel.FLEXIBLE_CDCVM;
                break;
            }

            default: {
                break;
            }
        }

        cvmModel = tmpCvmModel;

        final UcafVersion ucafVersion;
        // Defaults to V0_PLUS, so only an SDK value of V0 yields the engine's V0.
        UcafVersion tmpUcafVersion = UcafVersion.V0_PLUS;

        switch (dsrpData.getUcafVersion()) {

            case V0: {

                tmpUcafVersion = UcafVersion.V0;
                break;
            }

            case V0_PLUS: {

                tmpUcafVersion = UcafVersion.V0_PLUS;
                break;
            }

            default: {
                break;
            }
        }

        ucafVersion = tmpUcafVersion;

        DsrpData data = createDsrpDataFrom(dsrpData, umdGeneration, cvmModel, ucafVersion);

        slogUtils.endLog("createDsrpDataFrom");

        return data;
    }

    /**
     * Lets a caller supply the three engine enum values directly; the one-argument overload
     * reaches here after its own mapping. The enum arguments are logged before the null check and
     * are not themselves checked for null.
     */
    public static DsrpData createDsrpDataFrom(final com.sylatix.mpsdk.componentinterface.DsrpData dsrpData, final UmdGeneration umdGeneration, final CvmModel cvmModel, final UcafVersion ucafVersion) {

        slogUtils.beginLog("createDsrpDataFrom");
        slogUtils.debugLog("umdGeneration= " + umdGeneration);
        slogUtils.debugLog("cvmModel= " + cvmModel);
        slogUtils.debugLog("ucafVersion= " + ucafVersion);

        if (null == dsrpData) {
            return null;
        }

        // The enum values come from final parameters, which lets this anonymous class capture
        // them.
        DsrpData data = new DsrpData() {
            @Override
            public UmdGeneration getHostUmdConfig() {
                return umdGeneration;
            }

            @Override
            public CvmModel getCdCvmModel() {
                return cvmModel;
            }

            @Override
            public byte[] getTrack2EquivalentData() {
                return dsrpData.getTrack2EquivalentData();
            }

            // Getter names differ between the two interfaces: the payment account reference comes
            // from getPar, the expiration date from getExpiryDate and the decline conditions from
            // getCiacDecline.
            @Override
            public byte[] getPaymentAccountReference() {
                return dsrpData.getPar();
            }

            @Override
            public byte[] getPanSequenceNumber() {
                return dsrpData.getPanSequenceNumber();
            }

            @Override
            public byte[] getExpirationDate() {
                return dsrpData.getExpiryDate();
            }

            @Override
            public byte[] getAip() {
                return dsrpData.getAip();
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return dsrpData.getIssuerApplicationData();
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return dsrpData.getCvrMaskAnd();
            }

            @Override
            public byte[] getDeclineConditions() {
                return dsrpData.getCiacDecline();
            }

            @Override
            public UcafVersion getUcafVersion() {
                return ucafVersion;
            }
        };

        slogUtils.endLog("createDsrpDataFrom");

        return data;
    }
}
