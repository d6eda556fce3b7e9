/*
 * Lets transaction engines report inactivity timeouts and finished contactless processing back to
 * MChipEngine.
 */
package com.sylatix.mchipengine;

import com.sylatix.mchipengine.transactionmanagement.models.MChipContactlessLog;

public interface MChipEngineCallback {
    void onNotReceivedApduWithinTimeLimit();
    void onTransactionProcessingFinished(MChipContactlessLog mChipContactlessLog);
}
