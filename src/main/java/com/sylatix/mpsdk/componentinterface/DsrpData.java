package com.sylatix.mpsdk.componentinterface;

/**
 * The remote payment (DSRP) part of a card profile.
 */
public interface DsrpData {

    byte[] getAip();

    byte[] getExpiryDate();

    byte[] getPanSequenceNumber();

    byte[] getTrack2EquivalentData();

    byte[] getIssuerApplicationData();

    CardCvmModel getCvmModel();

    CardUmdConfig getUmdGeneration();

    CardUcafVersion getUcafVersion();

    byte[] getPar();

    byte[] getCiacDecline();

    byte[] getCvrMaskAnd();
}
