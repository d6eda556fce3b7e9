package com.sylatix.mpsdk.interfaces;

/**
 * May be given by the wallet application: sees, and may change, the answers to the terminal.
 */
public interface ApduListener {

    void onTransactionStarted();

    /**
     * @return the response APDU to send
     */
    byte[] onSelectApdu(byte[] proposedResponseApdu, byte[] fileName);

    /**
     * @return the response APDU to send
     */
    byte[] onReadRecord(byte sfi, byte recordNumber, byte[] proposedResponseApdu);
}
