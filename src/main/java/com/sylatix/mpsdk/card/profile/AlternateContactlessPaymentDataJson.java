package com.sylatix.mpsdk.card.profile;

/**
 * JSON form of the alternate contactless application of a provisioned profile. Values are hex;
 * ciacDecline may be absent.
 */
public class AlternateContactlessPaymentDataJson {

    public String aid;

    public String paymentFci;

    public String gpoResponse;

    public String ciacDecline;

    public String cvrMaskAnd;
}
