/*
 * Carries the two encrypted values of a registration request: the RGK under the server public key,
 * and the new PIN under that RGK.
 */
package com.sylatix.mpsdk.componentinterface.remotemanagement;

import com.sylatix.mpsdk.componentinterface.crypto.keys.CmsDPublicKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;

/**
 * The encrypted values of a registration request.
 */
public interface RegistrationRequestParameters {

    CmsDPublicKeyEncryptedData getRandomGeneratedKey();

    RgkEncryptedData getNewMobilePin();
}
