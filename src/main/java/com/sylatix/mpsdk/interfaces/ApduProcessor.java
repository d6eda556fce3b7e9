package com.sylatix.mpsdk.interfaces;

/**
 * Answers the command APDUs a contactless terminal sends.
 */
public interface ApduProcessor {

    /**
     * @return the response APDU
     */
    byte[] processApdu(byte[] apdu);

    /**
     * Called when the terminal leaves the field: ends the transaction.
     */
    void processOnDeactivated();
}
