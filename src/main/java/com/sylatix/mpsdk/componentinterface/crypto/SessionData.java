package com.sylatix.mpsdk.componentinterface.crypto;

/**
 * The data of a remote management session, as delivered by the push notification.
 */
public interface SessionData {

    byte[] getSessionCode();

    String getExpiryTimestamp();

    int getValidForSeconds();

    String getPendingAction();

    String getTokenUniqueReference();
}
