/*
 * Derives a set of yes/no capability flags from a wallet profile once, when the object is built,
 * and exposes them through getters. The contactless flags come from the contactless section. DSRP
 * and QRC support depend only on whether those sections are present, and the transaction-ID flag
 * comes from the common data. After construction, only the QRC flag can change, through its
 * setter.
 */
package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.walletinterface.walletprofile.ContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;

/**
 * Flags not set by the constructor keep Java's default of false, so an absent section reads as
 * "not supported" or "not valid".
 */
public class ProfileCapabilities {
    private boolean mIsPrimaryAidDataValid;
    private boolean mIsAlternateAidDataValid;
    private boolean mIsContactlessSupported;
    private boolean mIsDsrpSupported;
    private boolean mIsQrcSupported;
    private boolean mIsMagstripeDataValid;
    private boolean mIsTransactionIdRequired;
    private boolean mIsTransitSupported;
    private boolean mIsUsAipMaskSupported;

    public ProfileCapabilities(MChipEngineProfile walletProfileProvider) {
        // If the contactless section is missing, all six contactless-related flags stay false,
        // including the AID, magstripe, transit and AIP-mask flags.
        if (walletProfileProvider.getContactlessProfileData() != null) {

            ContactlessPaymentData contactlessData = walletProfileProvider.getContactlessProfileData();
            mIsContactlessSupported = true;
            mIsPrimaryAidDataValid = contactlessData.isPrimaryAidMchipDataValid();
            mIsAlternateAidDataValid = contactlessData.isAlternateAidMchipDataValid();
            mIsMagstripeDataValid = contactlessData.isMagstripeDataValid();
            mIsTransitSupported = contactlessData.isTransitSupported();
            mIsUsAipMaskSupported = contactlessData.isUsAipMaskSupported();
        }

        // Only the presence of the DSRP section is checked here, and none of its content is
        // inspected.
        if (walletProfileProvider.getDsrpProfileData() != null) {
            mIsDsrpSupported = true;
        }

        if (walletProfileProvider.getQrcProfileData() != null) {
            mIsQrcSupported = true;
        }

        // The common data is dereferenced without a null check, so a profile without it fails here
        // with a NullPointerException.
        mIsTransactionIdRequired = walletProfileProvider.getCommonData().isTransactionIdRequired();
    }

    public boolean isPrimaryAidDataValid() {
        return mIsPrimaryAidDataValid;
    }

    public boolean isAlternateAidDataValid() {
        return mIsAlternateAidDataValid;
    }

    public boolean isContactlessSupported() {
        return mIsContactlessSupported;
    }

    public boolean isDsrpSupported() {
        return mIsDsrpSupported;
    }

    public boolean isQrcSupported() {
        return mIsQrcSupported;
    }

    /**
     * Lets a caller override the QRC flag after construction, replacing the value derived from
     * whether the QRC section is present.
     */
    public void setIsQrcSupported(boolean isQrcSupported) {
        this.mIsQrcSupported = isQrcSupported;
    }

    public boolean isMagstripeDataValid() {
        return mIsMagstripeDataValid;
    }

    public boolean isTransactionIdRequired() {
        return mIsTransactionIdRequired;
    }

    public boolean isTransitSupported() {
        return mIsTransitSupported;
    }

    public boolean isUsAipMaskSupported() {
        return mIsUsAipMaskSupported;
    }
}
