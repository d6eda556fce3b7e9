/*
 * Validates the wallet profile once and keeps one data object for each channel the capabilities
 * declare. The capabilities are built first because they decide which channel objects are
 * constructed. Contactless and DSRP failures propagate as MChipProfileException and stop
 * construction. A QRC failure is logged and clears the QRC flag on the capabilities object this
 * class returns. Channels that are left out keep null data, so callers check getCapabilities
 * before using a getter.
 */
package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipProfileException;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;

import java.util.List;

/**
 * The engine's copy of the wallet profile, checked once when the engine is built. QRC data that
 * fails its checks only turns QRC off, since the wallet derives it from every contactless card.
 */
public class CardProfile {

    private final ProfileCapabilities mCapabilities;
    private ContactlessProfileData mContactlessData;
    private DsrpProfileData mDsrpData;
    private QrcProfileData mQrcData;
    private MChipLogger mLogger = MChipLoggerInstance.getInstance();

    public CardProfile(MChipEngineProfile walletProfile, List<DolEntry> additionalPdol, List<DolEntry> additionalUdol)
            throws MChipProfileException {
        // Common data is checked before anything else, since the contactless and DSRP objects
        // built below pass it to their base class.
        if (walletProfile.getCommonData() == null) {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_NULL_COMMON_DATA_SUPPLIED);
        }
        mCapabilities = new ProfileCapabilities(walletProfile);
        if (mCapabilities.isContactlessSupported()) {
            mContactlessData = new ContactlessProfileData(walletProfile, mCapabilities, additionalPdol, additionalUdol);
        }
        if (mCapabilities.isDsrpSupported()) {
            mDsrpData = new DsrpProfileData(walletProfile);
        }
        if (mCapabilities.isQrcSupported()) {
            try {
                if (!walletProfile.getQrcProfileData().isQrcDataValid()) {
                    // This is thrown inside the try, so the same catch handles invalid QRC data
                    // and a failing QrcProfileData constructor alike.
                    throw new MChipProfileException(ExtendedReasonCode.ERROR_EMPTY_CARD_PROFILE_PROVIDED);
                }
                mQrcData = new QrcProfileData(walletProfile);
            } catch (MChipProfileException e) {
                mLogger.w("QRC not supported: %s", e.getMessage());
                // Clearing the flag keeps the capabilities consistent with the null QRC data for
                // later callers.
                mCapabilities.setIsQrcSupported(false);
            }
        }
    }

    public ProfileCapabilities getCapabilities() {
        return mCapabilities;
    }

    public ContactlessProfileData getContactlessData() {
        return mContactlessData;
    }

    public DsrpProfileData getDsrpData() {
        return mDsrpData;
    }

    public QrcProfileData getQrcData() {
        return mQrcData;
    }
}
