/*
 * Lets the 1.1 card profile interface read a 1.0 contactless payment data object. Most getters
 * convert a single field, while the nested ICC key, alternate data and records are handed to their
 * own adapters each time they are asked for.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.mpsdk.database.utils.DatabaseUtils;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.Records;
import com.sylatix.upgrade.profile.AlternateContactlessPaymentData;
import com.sylatix.upgrade.profile.ContactlessPaymentData;
import com.sylatix.upgrade.profile.IccPrivateKeyCrtComponents;
import com.sylatix.upgrade.profile.Record;

/**
 * Adapts 1.0 contactless payment data to the 1.1 ContactlessPaymentData; byte fields are converted on every call and
 * nothing is cached.
 */
final class ContactlessPaymentDataAdapter implements com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.ContactlessPaymentData {
	
	final ContactlessPaymentData data;
	
	ContactlessPaymentDataAdapter(ContactlessPaymentData data) {
		this.data = data;
	}

	@Override
	public final byte[] getAid() {
		return data.getAid().getBytes();
	}

	@Override
	public final byte[] getPpseFci() {
		return data.getPpseFci().getBytes();
	}

	@Override
	public final byte[] getPaymentFci() {
		return data.getPaymentFci().getBytes();
	}

	@Override
	public final byte[] getGpoResponse() {
		return data.getGpoResponse().getBytes();
	}

	/**
	 * The int length is written as hex digits with no leading zero and then parsed as bytes: 37
	 * gives "25" and one byte 0x25. Values below 16, or such as 261 giving "105", have an odd
	 * digit count, so the result depends on how byteArrayFromHexString treats odd-length text.
	 */
	@Override
	public final byte[] getCdol1RelatedDataLength() {
		return DatabaseUtils.byteArrayFromHexString(Integer.toHexString(data.getCdol1RelatedDataLength()));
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

	/**
	 * A new key adapter is built on every call, and it reads the five components from the 1.0
	 * object in its constructor.
	 */
	@Override
	public final com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.IccPrivateKeyCrtComponents getIccPrivateKeyCrtComponents() {
		IccPrivateKeyCrtComponents icc = data.getIccPrivateKeyCrtComponents();
		return new IccPrivateKeyAdapter(icc);
	}

	@Override
	public final byte[] getPinIvCvc3Track2() {
		return data.getPinIvCvc3Track2().getBytes();
	}

	@Override
	public final byte[] getCiacDeclineOnPpms() {
		return data.getCiacDeclineOnPpms().getBytes();
	}

	@Override
	public final com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
		AlternateContactlessPaymentData altData = data.getAlternateContactlessPaymentData();
		// Missing alternate data maps to null rather than to an adapter around null.
		if (altData == null) {
			return null;
		}
		return new AlternateContactlessAdapter(altData);
	}

	/**
	 * Record order is kept: each 1.0 record is wrapped at the same index of a new array sized to
	 * the source.
	 */
	@Override
	public final Records[] getRecords() {
		Record[] records = data.getRecords();
		int i = 0;
		Records[] rData = new Records[records.length];
		for (Record record : records) {
			rData[i] = new RecordAdapter(record);
			i++;
		}
		return rData;
	}
}
