/*
 * Bridges the payment engine's contactless callbacks for one card to the SDK's
 * TransactionEventListener. On completion or abort it updates the card first, by recording a
 * transaction log where applicable, clearing the card's transaction cache and applying its
 * credential replenishment policy, and only then notifies the listener. Incidents are forwarded
 * without touching the card.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletContactlessTransactionListener;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class MPSdkContactlessTransactionListener implements WalletContactlessTransactionListener {

    private CardInternal mCard;

    private TransactionEventListener mTransactionEventListener;

    /**
     * LogUtils for logging.
     */
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkContactlessTransactionListener.class
            .getName());

    public MPSdkContactlessTransactionListener(CardInternal card, TransactionEventListener transactionEventListener) {
        this.mCard = card;
        this.mTransactionEventListener = transactionEventListener;
    }

    @Override
    public void onContactlessTransactionCompleted(ContactlessLog contactlessLog) {
        mLogUtils.beginLog("onContactlessTransactionCompleted");
        // Only the four outcomes listed here produce a transaction log built from the contactless
        // log; any other outcome skips logging but still runs the cleanup steps below.
        switch (contactlessLog.getTransactionOutcome()) {
            case AUTHORIZE_ONLINE:
            case AUTHENTICATE_OFFLINE:
            case DECLINE_BY_CARD:
            case DECLINE_BY_TERMINAL:
                try {
                    TransactionLogImpl transactionLog =
                            new TransactionLogImpl(mCard.getCardId(), contactlessLog);
                    mCard.addTransactionLog(transactionLog);
                }
                catch (InvalidInput e) {
                    // A rejected log entry is only logged, so cache clearing, replenishment and
                    // the listener call still happen.
                    mLogUtils.errorLog(e, "Error in adding transaction log");
                }
                break;
            default:
                break;
        }

        // Runs for every outcome and before the listener is told, so the listener receives the
        // card with its transaction cache already cleared.
        mCard.clearTransactionCache();

        mCard.enforceCredentialReplenishmentPolicy();

        mTransactionEventListener.onContactlessPaymentCompleted(mCard, contactlessLog);
        mLogUtils.endLog("onContactlessTransactionCompleted");
    }

    @Override
    public void onContactlessTransactionAbort(AbortReason abortReason, Exception e) {
        mLogUtils.beginLog("onContactlessTransactionAbort");
        mLogUtils.debugLog("abortReason= " + abortReason);
        try {
            // With no contactless log available, the entry is built from the card id, the current
            // time, zero for both numeric fields, the fixed byte 0x06 and an empty byte array.
            TransactionLogImpl transactionLog =
                    new TransactionLogImpl(mCard.getCardId(), null, System.currentTimeMillis(), 0,
                            0, (byte) 0x06, new byte[0]);
            mCard.addTransactionLog(transactionLog);
        }
        catch (InvalidInput ex) {
            mLogUtils.errorLog(ex, "Error in adding transaction log");
        }

        mCard.clearTransactionCache();

        mCard.enforceCredentialReplenishmentPolicy();

        mTransactionEventListener.onContactlessPaymentAborted(mCard, abortReason, e);
        mLogUtils.endLog("onContactlessTransactionAbort");
    }

    @Override
    public void onContactlessTransactionIncident(Exception e) {
        mLogUtils.beginLog("onContactlessTransactionIncident");
        // Unlike completion and abort, an incident records no log and leaves the cache and the
        // replenishment policy untouched.
        mTransactionEventListener.onContactlessPaymentIncident(mCard, e);
        mLogUtils.endLog("onContactlessTransactionIncident");
    }
}
