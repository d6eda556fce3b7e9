/*
 * Implements each TransactionEventListener callback shown here with an empty body. Payment
 * completion, abort, incident and stop notifications are therefore accepted and ignored, and no
 * card, log or exception passed in is read.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;

public class MPSdkCardEventListener implements TransactionEventListener {

    @Override
    public void onContactlessPaymentCompleted(final Card paymentCard, final ContactlessLog transactionLog) {
    }

    @Override
    public void onContactlessPaymentAborted(final Card paymentCard, final AbortReason abortReason, final Exception sdkException) {
    }

    @Override
    public void onContactlessPaymentIncident(final Card paymentCard, final Exception sdkException) {
    }

    @Override
    public void onTransactionStopped() {
    }
}
