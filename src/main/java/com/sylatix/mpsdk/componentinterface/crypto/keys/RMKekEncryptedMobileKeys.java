package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * The set of mobile keys, each encrypted with the remote management key encryption key (RM-KEK).
 */
public interface RMKekEncryptedMobileKeys {

    String getKeySetId();

    RMKekEncryptedData getEncryptedDek();

    RMKekEncryptedData getEncryptedMacKey();

    RMKekEncryptedData getEncryptedTransportKey();
}
