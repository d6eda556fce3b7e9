/*
 * Describes the contactless payment data of a card profile. Most values are raw byte arrays; the
 * rest are the ICC private key components, an alternate data set and the card's records.
 */
package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

public interface ContactlessPaymentData {
	public byte[] getAid();

	public byte[] getPpseFci();
	
	public byte[] getPaymentFci();

	public byte[] getGpoResponse();

	public byte[] getCdol1RelatedDataLength();
	
	public byte[] getCiacDecline();
	
	public byte[] getCvrMaskAnd();

	public byte[] getIssuerApplicationData();

	public IccPrivateKeyCrtComponents getIccPrivateKeyCrtComponents();

	public byte[] getPinIvCvc3Track2();
	
	public byte[] getCiacDeclineOnPpms();
	
	public AlternateContactlessPaymentData getAlternateContactlessPaymentData();
	
	/**
	 * SdkCoreRecordsImpl can turn each element into a serializable holder of the same three
	 * values.
	 */
	public Records[] getRecords();
}
