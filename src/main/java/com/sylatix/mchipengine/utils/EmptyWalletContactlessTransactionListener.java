/*
 * No-op listener whose three callbacks accept any argument, null included, and return at once
 * without storing, logging or rethrowing anything.
 */
package com.sylatix.mchipengine.utils;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletContactlessTransactionListener;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;

/**
 * Used when the wallet gives no listener: events are dropped.
 */
public class EmptyWalletContactlessTransactionListener implements WalletContactlessTransactionListener {

    @Override
    public void onContactlessTransactionCompleted(ContactlessLog contactlessLog) {
    }

    /**
     * The exception and abort reason are discarded.
     */
    @Override
    public void onContactlessTransactionAbort(AbortReason abortReason, Exception exception) {
    }

    @Override
    public void onContactlessTransactionIncident(Exception exception) {
    }
}
