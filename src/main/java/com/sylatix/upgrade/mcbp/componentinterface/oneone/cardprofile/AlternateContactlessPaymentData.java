/*
 * Declares read access to an alternate contactless payment data set, with each value as a raw byte
 * array.
 */
package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

public interface AlternateContactlessPaymentData {
	byte[] getAid();
	
	byte[] getPaymentFci();
	
	byte[] getGpoResponse();
	
	byte[] getCiacDecline();
	
	byte[] getCvrMaskAnd();
}
