package com.sylatix.mpsdk.componentinterface.remotemanagement;

import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedMobileKeys;

import java.security.GeneralSecurityException;

/**
 * The registration with the remote management server. The wallet application sends the
 * registration request itself, with the data this gives, and hands the response back.
 */
public interface MpaManagementHelper {

    /**
     * @param requestPublicKeyBytes the public key of the remote management server
     */
    RegistrationRequestParameters getRegistrationRequestData(byte[] requestPublicKeyBytes,
                                                             PinDataProvider pinDataProvider)
            throws GeneralSecurityException;

    /**
     * Stores the mobile keys of the registration response and the URL of the server.
     */
    void setRegistrationResponseData(RgkEncryptedMobileKeys encryptedMobileKeys, String url)
            throws GeneralSecurityException;

    /**
     * @return the new PIN, encrypted for a set PIN request
     */
    DekEncryptedData getSetPinRequestData(PinDataProvider pinDataProvider) throws GeneralSecurityException;
}
