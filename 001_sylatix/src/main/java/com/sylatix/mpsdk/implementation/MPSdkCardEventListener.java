/*
 * Receives the outcome events of a contactless transaction (completed, incident, aborted, stopped)
 * and discards them, because every callback has an empty body. Any reaction to a payment result
 * has to be written into these methods.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;

public class MPSdkCardEventListener implements TransactionEventListener{
    @Override
    public void onContactlessPaymentCompleted(Card card, ContactlessLog tlvDataToIssuer) {

    }

    @Override
    public void onContactlessPaymentIncident(Card card, Exception e) {

    }

    @Override
    public void onContactlessPaymentAborted(Card card, AbortReason abortReason, Exception cardNetworkException) {

    }

    @Override
    public void onTransactionStopped() {

    }
}
