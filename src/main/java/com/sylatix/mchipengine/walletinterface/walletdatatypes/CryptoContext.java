package com.sylatix.mchipengine.walletinterface.walletdatatypes;

/**
 * The credentials selected for one transaction: the ATC (2 bytes, big-endian) and the protected IDN.
 */
public interface CryptoContext {

    byte[] getAtc();

    byte[] getProtectedIdn();
}
