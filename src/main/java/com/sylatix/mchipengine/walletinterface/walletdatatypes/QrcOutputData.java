package com.sylatix.mchipengine.walletinterface.walletdatatypes;

/**
 * Output of a QR-code transaction: the Base64 QR buffer and the transaction ID.
 */
public interface QrcOutputData {

    byte[] getQrcBuffer();

    byte[] getTransactionId();
}
