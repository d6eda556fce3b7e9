/*
 * Builds a serializable card-profile module from any MppLiteModule. It does this by wrapping each
 * of the source's three parts in a matching SdkCore implementation. All the work happens in the
 * constructor, and the getters only return the stored wrappers.
 */
package com.sylatix.upgrade.mcbp.businesslogic.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.CardRiskManagementData;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.ContactlessPaymentData;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MppLiteModule;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.RemotePaymentData;

import java.io.Serializable;

public class SdkCoreMppLiteModuleImpl implements MppLiteModule, Serializable {

	private static final long serialVersionUID = 9166967735179708625L;

	private CardRiskManagementData cardRiskManagementData;
	private ContactlessPaymentData contactlessPaymentData;
	private RemotePaymentData remotePaymentData;

	/**
	 * A null argument throws NullPointerException on the first getter call. The card risk
	 * management and contactless parts are wrapped without any null check.
	 */
	public SdkCoreMppLiteModuleImpl(MppLiteModule mppLiteModule) {
		this.cardRiskManagementData = new SdkCoreCardRiskManagementDataImpl(mppLiteModule.getCardRiskManagementData());
		this.contactlessPaymentData = new SdkCoreContactlessPaymentDataImpl(mppLiteModule.getContactlessPaymentData());
		// Remote payment data is optional here. If the source returns null, the field stays null
		// and getRemotePaymentData returns null.
		if (mppLiteModule.getRemotePaymentData() != null) {
			this.remotePaymentData = new SdkCoreRemotePaymentDataImpl(mppLiteModule.getRemotePaymentData());
		}
	}

	@Override
	public CardRiskManagementData getCardRiskManagementData() {
		return cardRiskManagementData;
	}

	@Override
	public ContactlessPaymentData getContactlessPaymentData() {
		return contactlessPaymentData;
	}

	@Override
	public RemotePaymentData getRemotePaymentData() {
		return remotePaymentData;
	}

}
