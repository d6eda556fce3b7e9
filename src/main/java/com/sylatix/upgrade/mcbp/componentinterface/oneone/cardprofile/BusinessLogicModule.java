/*
 * Exposes a card profile's business logic settings. These are two integer reset timeouts, several
 * raw byte values, a string array of cardholder validators, and separate CVM option sets for MChip
 * and magstripe.
 */
package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

public interface BusinessLogicModule {
	
	int getCvmResetTimeout();
	
	int getDualTapResetTimeout();

	byte[] getApplicationLifeCycleData();
	
	byte[] getCardLayoutDescription();
	
	byte[] getSecurityWord();

	String[] getCardholderValidators();

	MChipCvmIssuerOptions getMchipCvmIssuerOptions();
	
	MagstripeCvmIssuerOptions getMagstripeCvmIssuerOptions();
}
