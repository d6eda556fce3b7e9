/*
 * The PAN, track 2 and expiry date come as strings, while the cryptogram data, PAR and transaction
 * id stay raw bytes.
 */
package com.sylatix.mpsdk.componentinterface;

/**
 * The output of a successful remote payment.
 */
public interface DsrpOutputData {

    RemoteCryptogramType getCryptogramType();

    byte[] getTransactionCryptogramData();

    String getPan();

    int getPanSequenceNumber();

    String getTrack2Data();

    String getExpirationDate();

    byte[] getPar();

    byte[] getTransactionId();
}
