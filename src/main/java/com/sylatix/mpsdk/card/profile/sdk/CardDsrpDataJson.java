package com.sylatix.mpsdk.card.profile.sdk;

/**
 * Stored JSON form of the remote payment data of a card. Byte values are hex; the CVM model, the
 * UMD generation and the UCAF version are constant names.
 */
public class CardDsrpDataJson {

    public String aip;

    public String expiryDate;

    public String panSequenceNumber;

    public String track2EquivalentData;

    public String issuerApplicationData;

    public String cvmModel;

    public String umdGeneration;

    public String ucafVersion;

    public String par;

    public String ciacDecline;

    public String cvrMaskAnd;
}
