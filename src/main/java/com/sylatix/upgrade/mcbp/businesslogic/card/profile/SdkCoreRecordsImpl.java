/*
 * Holds one record's number, SFI byte and value, read once from another Records instance so the
 * result can be serialized.
 */
package com.sylatix.upgrade.mcbp.businesslogic.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.Records;

import java.io.Serializable;

public class SdkCoreRecordsImpl implements Records, Serializable {

	private static final long serialVersionUID = -5828579143231914995L;

	private byte recordNumber;
	private byte sfi;
	private byte[] recordValue;

	public SdkCoreRecordsImpl(Records record) {
		this.recordNumber = record.getRecordNumber();
		this.sfi = record.getSfi();
		// The array reference returned by the source is stored as it is, with no copy made here.
		this.recordValue = record.getRecordValue();
	}

	@Override
	public byte getRecordNumber() {
		return recordNumber;
	}

	@Override
	public byte getSfi() {
		return sfi;
	}

	@Override
	public byte[] getRecordValue() {
		return recordValue;
	}

}
