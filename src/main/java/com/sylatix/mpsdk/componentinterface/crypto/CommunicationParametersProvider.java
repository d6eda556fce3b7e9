package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;

import java.security.GeneralSecurityException;

/**
 * Keeps the mobile keys and the URL of the remote management service.
 */
public interface CommunicationParametersProvider {

    void setCommunicationParameters(RMKekEncryptedMobileKeys mobileKeys, String url)
            throws GeneralSecurityException;

    RMKekEncryptedMobileKeys getEncryptedMobileKeys() throws GeneralSecurityException;

    String getRemoteManagementServiceUrl();

    boolean hasCommunicationParameters();
}
