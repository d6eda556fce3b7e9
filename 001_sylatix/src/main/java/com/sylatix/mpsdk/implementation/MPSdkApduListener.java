/*
 * Supplies an APDU listener that changes nothing: the transaction-start callback is empty, and
 * both response hooks hand back the proposed response array itself. The processor therefore sends
 * the card's own SELECT and READ RECORD responses.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.interfaces.ApduListener;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Implementation of the APDU Listener.
 */
public class MPSdkApduListener implements ApduListener {

    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkApduListener.class.getName());

    @Override
    public void onTransactionStarted() {
    }

    @Override
    public byte[] onSelectApdu(byte[] proposedRapdu, byte[] fileName) {
        byte[] apduResponse = proposedRapdu;

        return apduResponse;
    }

    @Override
    public byte[] onReadRecord(byte recordSfi, byte recordNumber, byte[] proposedApduResponse) {
        byte[] apduResponse = proposedApduResponse;
        return apduResponse;
    }
}
