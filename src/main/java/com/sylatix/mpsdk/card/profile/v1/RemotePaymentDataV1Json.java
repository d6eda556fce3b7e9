package com.sylatix.mpsdk.card.profile.v1;

/**
 * JSON form of the remote payment data of a version 1 card profile. Values are hex.
 */
public class RemotePaymentDataV1Json {

    public String aip;

    public String applicationExpiryDate;

    public String panSequenceNumber;

    public String track2Equivalent;

    public String issuerApplicationData;

    public String ciacDecline;

    public String cvrMaskAnd;
}
