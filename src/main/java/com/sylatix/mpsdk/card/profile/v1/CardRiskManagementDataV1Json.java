package com.sylatix.mpsdk.card.profile.v1;

/**
 * JSON form of the card risk management data of a version 1 card profile.
 */
public class CardRiskManagementDataV1Json {

    /**
     * The card's country code, in hex.
     */
    public String crmCountryCode;
}
