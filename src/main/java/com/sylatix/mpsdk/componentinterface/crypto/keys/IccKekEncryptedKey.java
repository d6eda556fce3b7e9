package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * The CRT components of the ICC private key, each encrypted with the ICC key encryption key.
 */
public interface IccKekEncryptedKey {

    IccKekEncryptedData getU();

    IccKekEncryptedData getP();

    IccKekEncryptedData getQ();

    IccKekEncryptedData getDp();

    IccKekEncryptedData getDq();
}
