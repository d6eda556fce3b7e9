package com.sylatix.mpsdk.card.profile.v1;

/**
 * JSON form of the payment module of a version 1 card profile. The payment data may be absent.
 */
public class MppLiteModuleV1Json {

    public CardRiskManagementDataV1Json cardRiskManagementData;

    public ContactlessPaymentDataV1Json contactlessPaymentData;

    public RemotePaymentDataV1Json remotePaymentData;
}
