package com.sylatix.upgrade.profile;

/**
 * Payment data of a 1.0.x card profile; remote payment data is optional.
 */
public class MppLiteModule {

    public CardRiskManagementData cardRiskManagementData;
    public ContactlessPaymentData contactlessPaymentData;
    public RemotePaymentData remotePaymentData;

    public CardRiskManagementData getCardRiskManagementData() {
        return cardRiskManagementData;
    }

    public ContactlessPaymentData getContactlessPaymentData() {
        return contactlessPaymentData;
    }

    public RemotePaymentData getRemotePaymentData() {
        return remotePaymentData;
    }
}
