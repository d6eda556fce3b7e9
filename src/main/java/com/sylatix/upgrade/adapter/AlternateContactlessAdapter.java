/*
 * Presents 1.0 alternate contactless data through the 1.1 card profile interface, handing each
 * stored value back as a plain byte array by calling getBytes on the matching source value.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.profile.AlternateContactlessPaymentData;

/**
 * Built only when alternate contactless data exists; ContactlessPaymentDataAdapter returns null
 * otherwise. Fields are converted on each call.
 */
final class AlternateContactlessAdapter implements com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.AlternateContactlessPaymentData {
	
	/**
	 * The constructor does not check for null, so a null source or a null field fails with
	 * NullPointerException only when a getter is called.
	 */
	final AlternateContactlessPaymentData data;
	
	AlternateContactlessAdapter(AlternateContactlessPaymentData data) {
		this.data = data;
	}

	@Override
	public final byte[] getAid() {
		return data.getAid().getBytes();
	}

	@Override
	public final byte[] getPaymentFci() {
		return data.getPaymentFci().getBytes();
	}

	@Override
	public final byte[] getGpoResponse() {
		return data.getGpoResponse().getBytes();
	}

	@Override
	public final byte[] getCiacDecline() {
		return data.getCiacDecline().getBytes();
	}

	@Override
	public final byte[] getCvrMaskAnd() {
		return data.getCvrMaskAnd().getBytes();
	}
}
