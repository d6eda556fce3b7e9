package com.sylatix.mpsdk.card.profile.sdk;

/**
 * Stored JSON form of the contactless data of a card. Byte values are hex; the CVM model and the
 * UMD generation are constant names.
 */
public class CardContactlessPaymentDataJson {

    public String aid;

    public String ppseFci;

    public String paymentFci;

    public String gpoResponse;

    public int cdol1RelatedDataLength;

    public String issuerApplicationData;

    public String cvmModel;

    public String umdGeneration;

    public String pinIvCvc3Track2;

    public boolean isTransitSupported;

    public boolean isUsAipMaskingSupported;

    /**
     * The key components as encrypted with the local data encryption key.
     */
    public String iccPrivateKeyCrtComponents;

    public CardAlternateContactlessPaymentDataJson alternateContactlessPaymentData;

    public CardRecordsJson[] records;

    public CardTrackConstructionDataJson track1ConstructionData;

    public CardTrackConstructionDataJson track2ConstructionData;

    public String ciacDecline;

    public String ciacDeclineOnPpms;

    public String cvrMaskAnd;
}
