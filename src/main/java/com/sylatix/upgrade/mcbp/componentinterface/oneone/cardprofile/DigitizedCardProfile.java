/*
 * Top-level view of a digitized card: its identifier, maximum PIN tries, business logic and
 * MppLite modules, raw content, and a wipe operation.
 */
package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

public interface DigitizedCardProfile {

	public String getDigitizedCardId();

	public int getMaximumPinTry();

	public BusinessLogicModule getBusinessLogicModule();
	
	public MppLiteModule getMppLiteModule();
	
	public void wipe();
	
	public byte[] getContent();
	
	@Deprecated
	public byte[] getCardMetadata();
}
