/*
 * Payment outcomes arrive as completed with a contactless log, aborted with a reason and an
 * exception, or an incident with an exception, and each of these names the card;
 * onTransactionStopped takes no arguments.
 */
package com.sylatix.mpsdk.interfaces;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.Card;

/**
 * Implemented by the wallet application: told how each contactless payment ends.
 */
public interface TransactionEventListener {

    void onContactlessPaymentCompleted(Card card, ContactlessLog contactlessLog);

    void onContactlessPaymentAborted(Card card, AbortReason abortReason, Exception exception);

    void onContactlessPaymentIncident(Card card, Exception exception);

    void onTransactionStopped();
}
