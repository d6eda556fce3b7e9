/*
 * Acts as a pass-through hook on APDU handling. For each SELECT and READ RECORD it logs the AID,
 * SFI, record number and proposed response, then returns the proposed response unchanged. It does
 * nothing when a transaction starts.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.interfaces.ApduListener;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class MPSdkApduListener implements ApduListener {

    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkApduListener.class.getName());

    @Override
    public byte[] onSelectApdu(final byte[] selectApduResponseData, final byte[] aid) {

        mLogUtils.beginLog("onSelectApdu");
        mLogUtils.debugLog("aid= " + Utils.fromByteArrayToHexString(aid));
        mLogUtils.debugLog("proposedResponse= " + Utils.fromByteArrayToHexString(selectApduResponseData));

        // The proposed response is returned unchanged
        mLogUtils.endLog("onSelectApdu");

        // Returning the same array means a null or empty proposed response is passed back as is.
        return selectApduResponseData;
    }

    @Override
    public byte[] onReadRecord(final byte sfi, final byte recordNumber, final byte[] recordDataResponse) {

        mLogUtils.beginLog("onReadRecord");
        // The single-byte SFI and record number are wrapped in arrays only so the hex helper can
        // log them.
        mLogUtils.debugLog("sfi= " + Utils.fromByteArrayToHexString(new byte[]{sfi}));
        mLogUtils.debugLog("recordNumber= " + Utils.fromByteArrayToHexString(new byte[]{recordNumber}));
        mLogUtils.debugLog("proposedResponse= " + Utils.fromByteArrayToHexString(recordDataResponse));

        // The proposed response is returned unchanged
        mLogUtils.endLog("onReadRecord");

        return recordDataResponse;
    }

    @Override
    public void onTransactionStarted() {
    }
}
