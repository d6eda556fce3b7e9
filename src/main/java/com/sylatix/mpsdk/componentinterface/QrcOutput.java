package com.sylatix.mpsdk.componentinterface;

/**
 * The output of a successful QR-code payment: the data to show as a QR code.
 */
public interface QrcOutput {

    byte[] getQrcBuffer();

    byte[] getTransactionId();
}
