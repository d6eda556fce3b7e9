/*
 * Bundles a card id, the stored profile bytes and two long state values in final fields that the
 * constructor sets once and that are only read afterwards.
 */
package com.sylatix.upgrade.models;

/**
 * One row of the 1.0.5 card profiles table, held in memory while the table is rewritten.
 */
public class V105CardProfileData {

    private final String cardId;
    private final byte[] cardValue;
    private final long profileState;
    private final long pinState;

    public V105CardProfileData(final String cardId, final byte[] cardValue, final long profileState,
                               final long pinState) {
        this.cardId = cardId;
        // Only the reference is final: the array is not copied, so writes into it through
        // getCardValue change this row.
        this.cardValue = cardValue;
        this.profileState = profileState;
        this.pinState = pinState;
    }

    public String getCardId() {
        return cardId;
    }

    public byte[] getCardValue() {
        return cardValue;
    }

    public long getProfileState() {
        return profileState;
    }

    public long getPinState() {
        return pinState;
    }
}
