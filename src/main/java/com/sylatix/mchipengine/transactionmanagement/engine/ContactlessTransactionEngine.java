/*
 * Drives a contactless exchange one command APDU at a time. processApdu cancels the inactivity
 * timer when a command arrives and restarts it after the reply or after an exception, so the
 * countdown measures the gap until the next command. onTransactionEnding sets a flag that stops
 * these restarts and cancels any countdown in progress.
 */
package com.sylatix.mchipengine.transactionmanagement.engine;

import com.sylatix.mchipengine.apduprocessing.Iso7816;
import com.sylatix.mchipengine.apduprocessing.commands.CommandHandler;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.utils.MChipCountdownTimer;

/**
 * Runs a contactless transaction: each command APDU goes to the handler registered for its
 * instruction. When no command follows within the terminal inactivity time, the engine callback
 * is told.
 */
public class ContactlessTransactionEngine extends TransactionEngine {

    /** Time the terminal may take between two commands, ticking every 500 ms. */
    private static final long TERMINAL_INACTIVITY_TIMEOUT_MS = 5_000;
    private static final long TERMINAL_INACTIVITY_INTERVAL_MS = 500;

    private final ContactlessTransactionContext mTransactionContext;
    private final MChipCountdownTimer mInactivityTimer;
    /**
     * Set only by onTransactionEnding and never cleared, so one engine instance serves a single
     * transaction.
     */
    private boolean mIsEnded;

    public ContactlessTransactionEngine(final TransactionContext transactionContext) {
        mTransactionContext = (ContactlessTransactionContext) transactionContext;
        mInactivityTimer = new MChipCountdownTimer("TerminalInactivityTimer", TERMINAL_INACTIVITY_TIMEOUT_MS,
                TERMINAL_INACTIVITY_INTERVAL_MS, new MChipCountdownTimer.CountdownTimerCallback() {
            @Override
            public void onComplete() {
                // Runs when the countdown completes without being cancelled, meaning no command
                // arrived within 5,000 ms.
                mTransactionContext.getMChipEngineCallback().onNotReceivedApduWithinTimeLimit();
            }
        });
    }

    @Override
    public boolean checkPreConditions() {
        return true;
    }

    @Override
    public TransactionContext getTransactionContext() {
        return mTransactionContext;
    }

    public byte[] processApdu(byte[] commandApdu) throws MChipEngineException {
        mInactivityTimer.cancel();
        try {
            // The ISO 7816 header has four bytes (CLA, INS, P1, P2), so a null or shorter command
            // has no instruction byte to dispatch on.
            if (commandApdu == null || commandApdu.length < 4) {
                throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.WRONG_COMMAND_LENGTH);
            }
            // Dispatch uses the INS byte alone; an instruction with no handler gives null and is
            // rejected below.
            CommandHandler handler = CommandHandler.forInstruction(commandApdu[Iso7816.INS_OFFSET]);
            if (handler == null) {
                throw new MChipContactlessTransactionIncidentException(
                        ExtendedReasonCode.INSTRUCTION_CODE_NOT_SUPPORTED);
            }
            return handler.handle(commandApdu, mTransactionContext).getBytes();
        } finally {
            // Runs on both success and failure, so a failed command still restarts the countdown
            // unless the transaction has ended.
            if (!mIsEnded) {
                mInactivityTimer.start();
            }
        }
    }

    @Override
    public void onTransactionEnding() {
        mIsEnded = true;
        mInactivityTimer.cancel();
    }
}
