package com.sylatix.mchipengine.walletinterface.walletcallbacks;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;

/**
 * Events of contactless transactions; the engine calls them on separate threads.
 */
public interface WalletContactlessTransactionListener {

    void onContactlessTransactionCompleted(ContactlessLog contactlessLog);

    void onContactlessTransactionAbort(AbortReason abortReason, Exception exception);

    void onContactlessTransactionIncident(Exception exception);
}
