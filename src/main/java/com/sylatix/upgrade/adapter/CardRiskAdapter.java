package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.profile.CardRiskManagementData;

/**
 * Exposes 1.0 risk management data as the 1.1 CardRiskManagementData; both fields are converted
 * to bytes on every call.
 */
final class CardRiskAdapter implements com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.CardRiskManagementData {
	
	final CardRiskManagementData data;
	
	CardRiskAdapter(CardRiskManagementData data) {
		this.data = data;
	}

	@Override
	public final byte[] getAdditionalCheckTable() {
		return data.getAdditionalCheckTable().getBytes();
	}

	@Override
	public final byte[] getCrmCountryCode() {
		return data.getCrmCountryCode().getBytes();
	}
}
