package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.core.card.profile.model.CardConfig;
import com.sylatix.upgrade.core.card.profile.model.CardDataHolder;
import com.sylatix.upgrade.core.card.profile.model.CardProfileSource;
import com.sylatix.upgrade.profile.BusinessLogicModule;
import com.sylatix.upgrade.profile.DigitizedCardProfile;
import com.sylatix.upgrade.profile.MppLiteModule;

/**
 * Exposes a DigitizedCardProfile as a CardProfileSource. Nothing is cached: each call reads the
 * profile again, and the module getters build a new wrapper every time.
 */
public final class DigitizedCardAdapter implements CardProfileSource {
	
	final DigitizedCardProfile profile;
	
	public DigitizedCardAdapter(DigitizedCardProfile profile) {
		this.profile = profile;
	}

	@Override
	public final String getDigitizedCardId() {
		// The card id is handed on as hex text, not raw bytes.
		return profile.getDigitizedCardId().toHexString();
	}

	@Override
	public final int getMaximumPinTry() {
		return profile.getMaximumPinTry();
	}

	@Override
	public final CardConfig getBusinessLogicModule() {
		BusinessLogicModule blm = profile.getBusinessLogicModule();
		return new BusinessLogicAdapter(blm);
	}

	@Override
	public final CardDataHolder getMppLiteModule() {
		MppLiteModule mppLiteModule = profile.getMppLiteModule();
		return new MppLiteAdapter(mppLiteModule);
	}
}
