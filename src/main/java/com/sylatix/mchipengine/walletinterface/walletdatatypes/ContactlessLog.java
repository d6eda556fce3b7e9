/*
 * Read-only view of a finished contactless transaction, the type passed to
 * onContactlessTransactionCompleted; MChipContactlessLog implements it.
 */
package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;

/**
 * Record of a finished contactless transaction.
 */
public interface ContactlessLog {

    TransactionOutcome getTransactionOutcome();

    TransactionInformation getTransactionInformation();

    TerminalInformation getTerminalInformation();

    byte[] getTransactionId();
}
