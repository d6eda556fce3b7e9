/*
 * Carries the remote payment values as byte arrays together with enum settings for UMD generation,
 * CVM model and UCAF version; unlike the contactless data it has no FCI, GPO response or records.
 */
package com.sylatix.mchipengine.walletinterface.walletprofile;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;

/**
 * Remote payment (DSRP) profile data.
 */
public interface DsrpData {

    UmdGeneration getHostUmdConfig();

    CvmModel getCdCvmModel();

    byte[] getTrack2EquivalentData();

    byte[] getPaymentAccountReference();

    byte[] getPanSequenceNumber();

    byte[] getExpirationDate();

    byte[] getAip();

    byte[] getIssuerApplicationData();

    byte[] getCvrMaskAnd();

    byte[] getDeclineConditions();

    UcafVersion getUcafVersion();
}
