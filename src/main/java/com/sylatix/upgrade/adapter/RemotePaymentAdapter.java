/*
 * Presents 1.0 remote payment data through the 1.1 card profile interface as byte arrays, one
 * getter per stored value, with no caching or validation in between.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.profile.RemotePaymentData;

/**
 * Built only when remote payment data exists, since MppLiteAdapter returns null otherwise. Each
 * getter re-reads its field and converts it to bytes.
 */
final class RemotePaymentAdapter implements com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.RemotePaymentData {
	
	/**
	 * No null check is done on this field or on the values it returns. An absent field throws
	 * NullPointerException when its getter is called.
	 */
	final RemotePaymentData data;
	
	RemotePaymentAdapter(RemotePaymentData data) {
		this.data = data;
	}

	@Override
	public final byte[] getPan() {
		return data.getPan().getBytes();
	}

	@Override
	public final byte[] getPanSequenceNumber() {
		return data.getPanSequenceNumber().getBytes();
	}

	@Override
	public final byte[] getApplicationExpiryDate() {
		return data.getApplicationExpiryDate().getBytes();
	}

	@Override
	public final byte[] getAip() {
		return data.getAip().getBytes();
	}

	@Override
	public final byte[] getCiacDecline() {
		return data.getCiacDecline().getBytes();
	}

	@Override
	public final byte[] getCvrMaskAnd() {
		return data.getCvrMaskAnd().getBytes();
	}

	@Override
	public final byte[] getIssuerApplicationData() {
		return data.getIssuerApplicationData().getBytes();
	}

	@Override
	public final byte[] getTrack2Equivalent() {
		// This is the one getter whose source method name differs (Track2EquivalentData against
		// Track2Equivalent). A rename on either side must keep this mapping.
		return data.getTrack2EquivalentData().getBytes();
	}
}
