/*
 * Immutable value object implementing ContactlessLog. The constructor stores the outcome, the
 * transaction and terminal information, and the transaction ID, and each getter returns its stored
 * reference unchanged. No argument is checked, so a null passed in comes back as null.
 */
package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;

/**
 * Record of a finished contactless transaction.
 */
public class MChipContactlessLog implements ContactlessLog {

    private final TransactionOutcome mTransactionOutcome;
    private final TransactionInformation mTransactionInformation;
    private final TerminalInformation mTerminalInformation;
    /**
     * Holds the caller's array itself, not a clone, and getTransactionId hands out that same
     * array, so every holder shares one instance.
     */
    private final byte[] mTransactionId;

    /**
     * Each argument lands in the field of the same position, and nothing is validated or copied.
     */
    public MChipContactlessLog(TransactionOutcome transactionOutcome, TransactionInformation transactionInformation,
                               TerminalInformation terminalInformation, byte[] transactionId) {
        mTransactionOutcome = transactionOutcome;
        mTransactionInformation = transactionInformation;
        mTerminalInformation = terminalInformation;
        mTransactionId = transactionId;
    }

    @Override
    public TransactionOutcome getTransactionOutcome() {
        return mTransactionOutcome;
    }

    @Override
    public TransactionInformation getTransactionInformation() {
        return mTransactionInformation;
    }

    @Override
    public TerminalInformation getTerminalInformation() {
        return mTerminalInformation;
    }

    @Override
    public byte[] getTransactionId() {
        return mTransactionId;
    }
}
