package com.sylatix.upgrade.profile;

/**
 * The cardholder validator of a 1.0.x card profile.
 */
public class CardholderValidators {

    public String cardholderValidators;

    public String getCardholderValidators() {
        return cardholderValidators;
    }
}
