package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.profile.BusinessLogicModule;
import com.sylatix.upgrade.profile.DigitizedCardProfile;
import com.sylatix.upgrade.profile.MppLiteModule;

/**
 * Exposes a 1.0 DigitizedCardProfile as the 1.1 DigitizedCardProfile. Nothing is cached: each call reads the
 * profile again, and the module getters build a new wrapper every time.
 */
public final class DigitizedCardAdapter implements com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.DigitizedCardProfile {
	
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
	public final com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.BusinessLogicModule getBusinessLogicModule() {
		BusinessLogicModule blm = profile.getBusinessLogicModule();
		return new BusinessLogicAdapter(blm);
	}

	@Override
	public final com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MppLiteModule getMppLiteModule() {
		MppLiteModule mppLiteModule = profile.getMppLiteModule();
		return new MppLiteAdapter(mppLiteModule);
	}

	/**
	 * Nothing to wipe: the adapter holds no copy of the profile's values.
	 */
	@Override
	public final void wipe() {
	}

	/**
	 * A view has no stored form of its own; the SdkCore profile built from it has.
	 */
	@Override
	public final byte[] getContent() {
		return null;
	}

	/**
	 * A 1.0 profile holds no card metadata.
	 */
	@Deprecated
	@Override
	public final byte[] getCardMetadata() {
		return null;
	}
}
