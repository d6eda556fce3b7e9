/*
 * Declares the same eight flags as MChipCvmIssuerOptions for magstripe transactions, in a
 * different order. Because the signatures match, one class could implement both interfaces.
 */
package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

public interface MagstripeCvmIssuerOptions {
	boolean getAckAlwaysRequiredIfCurrencyProvided();

	boolean getAckAlwaysRequiredIfCurrencyNotProvided();

	boolean getAckAutomaticallyResetByApplication();

	boolean getAckPreEntryAllowed();

	boolean getPinAlwaysRequiredIfCurrencyNotProvided();

	boolean getPinAlwaysRequiredIfCurrencyProvided();

	boolean getPinAutomaticallyResetByApplication();

	boolean getPinPreEntryAllowed();
}
