/*
 * Groups the three parts of an MppLite module; SdkCoreMppLiteModuleImpl treats the remote payment
 * part as possibly null.
 */
package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

public interface MppLiteModule {
	CardRiskManagementData getCardRiskManagementData();
	
	ContactlessPaymentData getContactlessPaymentData();
	
	RemotePaymentData getRemotePaymentData();
}
