package com.sylatix.mpsdk.componentinterface;

/**
 * The wallet related values of a card profile.
 */
public interface WalletData {

    CardholderValidator getCardholderValidator();

    int getCvmResetTimeout();

    int getDualTapResetTimeout();

    CardAccountType getAccountType();

    CardProductType getProductType();
}
