package com.sylatix.mpsdk.componentinterface;

/**
 * A transaction credential: the keys of one transaction and the application transaction counter
 * they belong to.
 */
public interface SingleUseKey {

    String getId();

    int getAtc();

    byte[] getHash();

    byte[] getIdn();

    byte[] getInfo();

    byte[] getSukContactlessUmd();

    byte[] getSukRemotePaymentUmd();

    byte[] getSessionKeyContactlessMd();

    byte[] getSessionKeyContactlessUmd();

    byte[] getSessionKeyRemotePaymentMd();

    byte[] getSessionKeyRemotePaymentUmd();

    String getTimestamp();

    void setStatus(int status);

    /**
     * Clears the key material.
     */
    void wipe();
}
