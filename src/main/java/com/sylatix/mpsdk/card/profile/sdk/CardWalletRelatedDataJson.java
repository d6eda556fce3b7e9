package com.sylatix.mpsdk.card.profile.sdk;

/**
 * Stored JSON form of the wallet related data of a card.
 */
public class CardWalletRelatedDataJson {

    /**
     * The name of a CardholderValidator constant.
     */
    public String cardholderValidator;

    public int cvmResetTimeout;

    public int dualTapResetTimeout;
}
