/*
 * Hands each part of the 1.0 module to its matching adapter: risk management data to
 * CardRiskAdapter, contactless data to ContactlessPaymentDataAdapter and remote payment data to
 * RemotePaymentAdapter.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.profile.CardRiskManagementData;
import com.sylatix.upgrade.profile.ContactlessPaymentData;
import com.sylatix.upgrade.profile.MppLiteModule;
import com.sylatix.upgrade.profile.RemotePaymentData;

/**
 * Adapts the 1.0 MppLiteModule to the 1.1 one; each getter builds a fresh wrapper around the module's
 * current data.
 */
final class MppLiteAdapter implements com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MppLiteModule {
	
	final MppLiteModule module;
	
	MppLiteAdapter(MppLiteModule module) {
		this.module = module;
	}

	@Override
	public final com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.CardRiskManagementData getCardRiskManagementData() {
		CardRiskManagementData crmData = module.getCardRiskManagementData();
		return new CardRiskAdapter(crmData);
	}

	@Override
	public final com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.ContactlessPaymentData getContactlessPaymentData() {
		ContactlessPaymentData cpData = module.getContactlessPaymentData();
		return new ContactlessPaymentDataAdapter(cpData);
	}

	@Override
	public final com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.RemotePaymentData getRemotePaymentData() {
		RemotePaymentData rpData = module.getRemotePaymentData();
		// Remote payment data is the only optional part here: a null part yields null, while the
		// risk and contactless getters wrap whatever they receive, null included.
		if (rpData == null) {
			return null;
		}
		return new RemotePaymentAdapter(rpData);
	}
}
