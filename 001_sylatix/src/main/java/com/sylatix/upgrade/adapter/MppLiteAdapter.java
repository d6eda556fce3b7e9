package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.core.card.profile.model.CardDataHolder;
import com.sylatix.upgrade.core.card.profile.model.CardIdentity;
import com.sylatix.upgrade.core.card.profile.model.ContactlessData;
import com.sylatix.upgrade.core.card.profile.model.DsrpCardData;
import com.sylatix.upgrade.profile.CardRiskManagementData;
import com.sylatix.upgrade.profile.ContactlessPaymentData;
import com.sylatix.upgrade.profile.MppLiteModule;
import com.sylatix.upgrade.profile.RemotePaymentData;

/**
 * Adapts MppLiteModule to CardDataHolder; each getter builds a fresh wrapper around the module's
 * current data.
 */
final class MppLiteAdapter implements CardDataHolder {
	
	final MppLiteModule module;
	
	MppLiteAdapter(MppLiteModule module) {
		this.module = module;
	}

	@Override
	public final CardIdentity getCardRiskManagementData() {
		CardRiskManagementData crmData = module.getCardRiskManagementData();
		return new CardRiskAdapter(crmData);
	}

	@Override
	public final ContactlessData getContactlessPaymentData() {
		ContactlessPaymentData cpData = module.getContactlessPaymentData();
		return new ContactlessPaymentAdapter(cpData);
	}

	@Override
	public final DsrpCardData getRemotePaymentData() {
		RemotePaymentData rpData = module.getRemotePaymentData();
		// Remote payment data is optional and yields null. Risk management and contactless data
		// are wrapped without this check.
		if (rpData == null) {
			return null;
		}
		return new RemotePaymentAdapter(rpData);
	}
}
