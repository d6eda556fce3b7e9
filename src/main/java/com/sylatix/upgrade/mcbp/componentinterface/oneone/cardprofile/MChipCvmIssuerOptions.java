/*
 * Issuer flags for cardholder verification on MChip transactions. They say when a PIN or
 * acknowledgement is always required, with or without a currency provided, whether it may be
 * pre-entered, and whether the application resets it automatically.
 */
package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

public interface MChipCvmIssuerOptions {
	boolean getAckAlwaysRequiredIfCurrencyProvided();

	boolean getPinPreEntryAllowed();

	boolean getPinAlwaysRequiredIfCurrencyNotProvided();

	boolean getAckAlwaysRequiredIfCurrencyNotProvided();

	boolean getAckPreEntryAllowed();

	boolean getAckAutomaticallyResetByApplication();

	boolean getPinAutomaticallyResetByApplication();
	
	boolean getPinAlwaysRequiredIfCurrencyProvided();
}
