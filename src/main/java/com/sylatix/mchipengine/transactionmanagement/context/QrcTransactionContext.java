package com.sylatix.mchipengine.transactionmanagement.context;

import com.sylatix.mchipengine.transactionmanagement.models.MchipQrcInputData;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcInputData;

/**
 * Context of a QR-code transaction, with the engine's copy of the wallet's input; no input is an
 * input without values.
 */
public class QrcTransactionContext extends TransactionContext {

    private MchipQrcInputData mQrcInputData;

    @Override
    public CredentialsScope getCredentialsScope() {
        return CredentialsScope.QRC;
    }

    public void setQrcInputData(QrcInputData qrcInputData) {
        mQrcInputData = qrcInputData == null ? new MchipQrcInputData()
                : new MchipQrcInputData(qrcInputData.getAmount(), qrcInputData.getCurrencyCode(),
                qrcInputData.getCountryCode(), qrcInputData.getTransactionDate(), qrcInputData.getEpochTimeInSeconds());
    }

    public MchipQrcInputData getQrcInputData() {
        return mQrcInputData;
    }
}
