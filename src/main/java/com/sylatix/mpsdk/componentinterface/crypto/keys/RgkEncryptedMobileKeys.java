package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * The set of mobile keys as received at registration, each encrypted with the random generated key (RGK).
 */
public interface RgkEncryptedMobileKeys {

    String getKeySetId();

    RgkEncryptedData getEncryptedDek();

    RgkEncryptedData getEncryptedMacKey();

    RgkEncryptedData getEncryptedTransportKey();
}
