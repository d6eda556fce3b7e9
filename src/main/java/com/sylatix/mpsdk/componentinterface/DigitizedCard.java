package com.sylatix.mpsdk.componentinterface;

/**
 * The profile of a digitized card, built from the profile the remote management server provisions.
 */
public interface DigitizedCard {

    ProfileVersion getVersion();

    byte[] getDigitizedCardId();

    byte[] getCardCountryCode();

    byte[] getPan();

    boolean isTransactionIdRequired();

    WalletData getWalletData();

    /**
     * @return the contactless data, or null when the card does not pay contactless
     */
    ContactlessPaymentData getContactlessPaymentData();

    /**
     * @return the remote payment data, or null when the card does not pay remotely
     */
    DsrpData getDsrpData();
}
