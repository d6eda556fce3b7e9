package com.sylatix.mchipengine.walletinterface.walletcallbacks;

/**
 * State of the consumer device cardholder verification (CD-CVM) held by the wallet.
 */
public interface WalletCdCvmManager {

    boolean isCdCvmEnabled();

    boolean isAuthenticated();

    long getTimeOfLastAuthentication();

    boolean isCdCvmBlocked();
}
