package com.sylatix.mpsdk.card.profile.sdk;

/**
 * Stored JSON form of the alternate contactless application of a card. Values are hex.
 */
public class CardAlternateContactlessPaymentDataJson {

    public String aid;

    public String paymentFci;

    public String gpoResponse;

    public String ciacDecline;

    public String cvrMaskAnd;
}
