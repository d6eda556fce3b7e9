/*
 * Receives contactless transaction callbacks from the engine, records a transaction log against
 * the card session, and then notifies the SDK's TransactionEventListener. Completion and abort
 * both clear the session's cached state before the listener is called, so listener code sees the
 * cleared state. Incidents are forwarded without logging or clearing.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletContactlessTransactionListener;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 *
 * <p> Forwards events from MChip Engine component to SDK listeners.</p>
 *
 */
public class ContactlessTransactionListenerImpl implements WalletContactlessTransactionListener {

    private InternalCard session;
    private TransactionEventListener listener;
    private LogUtils logger = LogUtils.getInstance("SDK | " +
            ContactlessTransactionListenerImpl.class.getName());

    public ContactlessTransactionListenerImpl(final InternalCard selectedCardImpl,
                                              final TransactionEventListener transactionListener) {
        session = selectedCardImpl;
        listener = transactionListener;
    }

    @Override
    public void onContactlessTransactionCompleted(final ContactlessLog log) {

        // Only these four outcomes store a log built from the engine's record. Any other outcome
        // skips storage but still clears state and notifies. A null log throws here before
        // anything else happens.
        switch (log.getTransactionOutcome()) {
            case AUTHENTICATE_OFFLINE:
            case DECLINE_BY_CARD:
            case DECLINE_BY_TERMINAL:
            case AUTHORIZE_ONLINE:

                try {
                    TransactionLogImpl transactionLog = new TransactionLogImpl(session.getCardId(), log);
                    session.storeTransactionLog(transactionLog);
                } catch (InvalidInput e) {
                    // Ignored: the transaction log is not stored
                }
                break;
            default:
        }
        session.clearCachedState();
        listener.onContactlessPaymentCompleted(session, log);
    }

    @Override
    public void onContactlessTransactionAbort(final AbortReason abortReason, final Exception exception) {
        new StringBuilder("abortReason= ").append(abortReason);
        try {
            // Every abort tries to store a placeholder log: no unpredictable number, the current
            // time, zero amount and currency, format byte 0x04 and an empty ARQC. If InvalidInput
            // rejects it, the listener is still notified.
            TransactionLogImpl transactionLog = new TransactionLogImpl(session.getCardId(), null,
                    System.currentTimeMillis(), 0, 0,
                    (byte)0x04, new byte[0] );
            session.storeTransactionLog(transactionLog);
        } catch (InvalidInput e) {
            // Ignored: the transaction log is not stored
        }
        session.clearCachedState();
        listener.onContactlessPaymentAborted(session, abortReason, exception);
    }

    @Override
    public void onContactlessTransactionIncident(final Exception exception) {
        listener.onContactlessPaymentIncident(session, exception);
    }
}
