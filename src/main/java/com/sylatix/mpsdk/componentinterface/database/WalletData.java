package com.sylatix.mpsdk.componentinterface.database;

/**
 * Data the wallet application stores, for the wallet or for a card, with its version.
 */
public interface WalletData {

    byte[] getData();

    String getVersion();
}
