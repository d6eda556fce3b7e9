package com.sylatix.mpsdk.interfaces;

/**
 * Implemented by the wallet application: told when payments stop for a key rollover and when they
 * start again.
 */
public interface KeyRolloverEventListener {

    void onTransactionsSuspended();

    void onTransactionsResumed();
}
