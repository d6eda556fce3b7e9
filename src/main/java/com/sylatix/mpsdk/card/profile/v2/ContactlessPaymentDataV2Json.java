package com.sylatix.mpsdk.card.profile.v2;

import com.sylatix.mpsdk.card.profile.AlternateContactlessPaymentDataJson;
import com.sylatix.mpsdk.card.profile.IccPrivateKeyCrtComponentsJson;
import com.sylatix.mpsdk.card.profile.RecordsJson;
import com.sylatix.mpsdk.card.profile.sdk.CardTrackConstructionDataJson;

/**
 * JSON form of the contactless data of a version 2 card profile. Byte values are hex; the CVM
 * model and the UMD generation are constant names.
 */
public class ContactlessPaymentDataV2Json {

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

    public IccPrivateKeyCrtComponentsJson iccPrivateKeyCrtComponents;

    public AlternateContactlessPaymentDataJson alternateContactlessPaymentData;

    public RecordsJson[] records;

    public CardTrackConstructionDataJson track1ConstructionData;

    public CardTrackConstructionDataJson track2ConstructionData;

    public String ciacDecline;

    public String ciacDeclineOnPpms;

    public String cvrMaskAnd;
}
