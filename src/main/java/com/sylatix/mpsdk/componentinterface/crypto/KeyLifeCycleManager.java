package com.sylatix.mpsdk.componentinterface.crypto;

/**
 * Life cycle of one key of the crypto engine: its current id and its rollover to a new key.
 */
public interface KeyLifeCycleManager extends KeyDataRollover {

    byte[] getCurrentKeyId();

    /**
     * Create the alternate key.
     *
     * @return the id of the alternate key
     */
    byte[] startRollover();

    /**
     * Make the alternate key the current one.
     */
    void rolloverComplete();

    boolean isRolloverInProgress();

    void abandonRollover();

    boolean wipeKey();
}
