/*
 * Relays key rollover suspend and resume events to an SDK listener. It first sets the card
 * manager's rolloverInProgress flag, to true on suspend and false on resume, so the flag already
 * holds the new value when the listener runs.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.interfaces.KeyRolloverEventListener;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 *
 * <p>Forwards events from remote management component regarding key rollover to SDK listeners.</p>
 *
 */
public class KeyRolloverEventForwarder implements KeyRolloverEventListener {

    private KeyRolloverEventListener listener;
    private CardManagerImpl state;
    private LogUtils logger = LogUtils.getInstance("SDK | " +
            KeyRolloverEventForwarder.class.getName());

    public KeyRolloverEventForwarder(final KeyRolloverEventListener listener, final CardManagerImpl cardManagerState) {
        this.listener = listener;
        this.state = cardManagerState;
    }

    @Override
    public void onTransactionsSuspended() {
        this.state.rolloverInProgress = true;
        listener.onTransactionsSuspended();
    }

    @Override
    public void onTransactionsResumed() {
        this.state.rolloverInProgress = false;
        listener.onTransactionsResumed();
    }

}
