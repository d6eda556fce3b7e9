/*
 * Presents a 1.0 business logic module through the 1.1 card profile interface. Timeouts pass
 * straight through and byte values become plain arrays. The single validator value is wrapped in
 * an array. The chip and magstripe CVM option sets come back as anonymous views whose getters call
 * back into the module each time.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MChipCvmIssuerOptions;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MagstripeCvmIssuerOptions;
import com.sylatix.upgrade.profile.BusinessLogicModule;
import com.sylatix.upgrade.profile.CardholderValidators;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

/**
 * Adapts the 1.0 BusinessLogicModule to the 1.1 one by reading through to the module on every call; no
 * value is cached here.
 */
final class BusinessLogicAdapter implements com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.BusinessLogicModule {
	
	/**
	 * Every getter and both option views dereference this field. A null module is accepted here
	 * and fails only on first use.
	 */
	final BusinessLogicModule module;
	
	BusinessLogicAdapter(BusinessLogicModule module) {
		this.module = module;
	}

	@Override
	public final int getCvmResetTimeout() {
		// Timeouts are returned exactly as the module reports them, with no unit conversion or
		// range check.
		return module.getCvmResetTimeout();
	}

	@Override
	public final int getDualTapResetTimeout() {
		return module.getDualTapResetTimeout();
	}

	@Override
	public final byte[] getApplicationLifeCycleData() {
		// Returns the raw bytes of the data. Absent data gives null rather than an empty array.
		final ByteArray alc = module.getApplicationLifeCycleData();
		if (alc != null) {
			return alc.getBytes();
		}
		return null;
	}

	@Override
	public final byte[] getCardLayoutDescription() {
		// Unlike the life cycle data, there is no null check here. An absent card layout
		// description throws NullPointerException instead of returning null, and the security word
		// below behaves the same way.
		return module.getCardLayoutDescription().getBytes();
	}

	@Override
	public final byte[] getSecurityWord() {
		return module.getSecurityWord().getBytes();
	}

	@Override
	public final String[] getCardholderValidators() {
		// The module holds a single validator value, so the result is always a one-element array.
		CardholderValidators cardholderValidators = module.getCardholderValidators();
		// If the validators object is null, this line throws NullPointerException. If only its
		// inner value is null, the result is a one-element array holding null, not an empty array.
		return new String[]{ cardholderValidators.getCardholderValidators() };
	}

	@Override
	public final MChipCvmIssuerOptions getMchipCvmIssuerOptions() {
		// This view looks up the module's chip options on each call rather than once, so it
		// follows whatever the module returns at that moment.
		return new MChipCvmIssuerOptions() {
			@Override
			public final boolean getAckAlwaysRequiredIfCurrencyProvided() {
				// Each option getter fetches the module's options object again, so reading all
				// eight flags makes eight lookups. A null options object does not fail when the
				// view is built, only when one of these getters is called.
				return module.getMChipCvmIssuerOptions().getAckAlwaysRequiredIfCurrencyProvided();
			}

			@Override
			public final boolean getPinPreEntryAllowed() {
				return module.getMChipCvmIssuerOptions().getPinPreEntryAllowed();
			}

			@Override
			public final boolean getPinAlwaysRequiredIfCurrencyNotProvided() {
				return module.getMChipCvmIssuerOptions().getPinAlwaysRequiredIfCurrencyNotProvided();
			}

			@Override
			public final boolean getAckAlwaysRequiredIfCurrencyNotProvided() {
				return module.getMChipCvmIssuerOptions().getAckAlwaysRequiredIfCurrencyNotProvided();
			}

			@Override
			public final boolean getAckPreEntryAllowed() {
				return module.getMChipCvmIssuerOptions().getAckPreEntryAllowed();
			}

			@Override
			public final boolean getAckAutomaticallyResetByApplication() {
				return module.getMChipCvmIssuerOptions().getAckAutomaticallyResetByApplication();
			}

			@Override
			public final boolean getPinAutomaticallyResetByApplication() {
				return module.getMChipCvmIssuerOptions().getPinAutomaticallyResetByApplication();
			}

			@Override
			public final boolean getPinAlwaysRequiredIfCurrencyProvided() {
				return module.getMChipCvmIssuerOptions().getPinAlwaysRequiredIfCurrencyProvided();
			}
		};
	}

	/**
	 * A new view object is built on every call, so two calls give distinct objects that still
	 * report the same module values.
	 */
	@Override
	public final MagstripeCvmIssuerOptions getMagstripeCvmIssuerOptions() {
		// Same read-through pattern as the chip options, over the magstripe options.
		return new MagstripeCvmIssuerOptions() {
			@Override
			public final boolean getAckAlwaysRequiredIfCurrencyProvided() {
				// The getters appear in a different order than in the chip view. Each one still
				// reads the magstripe option of the same name, so order carries no meaning.
				return module.getMagstripeCvmIssuerOptions().getAckAlwaysRequiredIfCurrencyProvided();
			}

			@Override
			public final boolean getAckAlwaysRequiredIfCurrencyNotProvided() {
				return module.getMagstripeCvmIssuerOptions().getAckAlwaysRequiredIfCurrencyNotProvided();
			}

			@Override
			public final boolean getAckAutomaticallyResetByApplication() {
				return module.getMagstripeCvmIssuerOptions().getAckAutomaticallyResetByApplication();
			}

			@Override
			public final boolean getAckPreEntryAllowed() {
				return module.getMagstripeCvmIssuerOptions().getAckPreEntryAllowed();
			}

			@Override
			public final boolean getPinAlwaysRequiredIfCurrencyNotProvided() {
				return module.getMagstripeCvmIssuerOptions().getPinAlwaysRequiredIfCurrencyNotProvided();
			}

			@Override
			public final boolean getPinAlwaysRequiredIfCurrencyProvided() {
				return module.getMagstripeCvmIssuerOptions().getPinAlwaysRequiredIfCurrencyProvided();
			}

			@Override
			public final boolean getPinAutomaticallyResetByApplication() {
				return module.getMagstripeCvmIssuerOptions().getPinAutomaticallyResetByApplication();
			}

			@Override
			public final boolean getPinPreEntryAllowed() {
				return module.getMagstripeCvmIssuerOptions().getPinPreEntryAllowed();
			}
		};
	}
}
