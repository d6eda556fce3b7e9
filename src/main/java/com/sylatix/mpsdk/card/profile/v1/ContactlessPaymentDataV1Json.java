package com.sylatix.mpsdk.card.profile.v1;

import com.sylatix.mpsdk.card.profile.AlternateContactlessPaymentDataJson;
import com.sylatix.mpsdk.card.profile.IccPrivateKeyCrtComponentsJson;
import com.sylatix.mpsdk.card.profile.RecordsJson;

/**
 * JSON form of the contactless data of a version 1 card profile. Values are hex, the CDOL 1
 * related data length too.
 */
public class ContactlessPaymentDataV1Json {

    public String aid;

    public String ppseFci;

    public String paymentFci;

    public String gpoResponse;

    public String cdol1RelatedDataLength;

    public String issuerApplicationData;

    public String pinIvCvc3Track2;

    public String ciacDecline;

    public String ciacDeclineOnPpms;

    public String cvrMaskAnd;

    public IccPrivateKeyCrtComponentsJson iccPrivateKeyCrtComponents;

    public AlternateContactlessPaymentDataJson alternateContactlessPaymentData;

    public RecordsJson[] records;
}
