/*
 * Holds the QR-code payment values as byte arrays plus the CVM model and UMD generation enums.
 */
package com.sylatix.mchipengine.walletinterface.walletprofile;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;

/**
 * QR-code payment profile data.
 */
public interface QrcData {

    byte[] getAid();

    byte[] getAip();

    byte[] getApplicationLabel();

    byte[] getThirdPartyData();

    byte[] getDeclineConditions();

    /**
     * Only the last four PAN digits are held here; the full PAN is exposed by CommonData.getPan.
     */
    byte[] getLast4DigitsOfPan();

    byte[] getApplicationVersionNumber();

    byte[] getExpirationDate();

    byte[] getApplicationEffectiveDate();

    byte[] getLanguagePreference();

    CvmModel getCvmModel();

    UmdGeneration getUmdGeneration();

    byte[] getIssuerApplicationData();

    byte[] getTokenRequestorId();

    byte[] getDomainIdentifier();

    byte[] getTrack2EquivalentData();

    byte[] getPar();

    byte[] getIssuerUrl();

    byte[] getPanSequenceNumber();

    /**
     * One flag covers the whole QR-code data set, unlike the three separate flags of the
     * contactless data.
     */
    boolean isQrcDataValid();
}
