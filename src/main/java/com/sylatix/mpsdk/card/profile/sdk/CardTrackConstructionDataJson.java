package com.sylatix.mpsdk.card.profile.sdk;

/**
 * Stored JSON form of the track construction data of a card. Values are hex.
 */
public class CardTrackConstructionDataJson {

    public String pCvc3;

    public String pUnAtc;

    public String nAtc;

    public String trackData;
}
