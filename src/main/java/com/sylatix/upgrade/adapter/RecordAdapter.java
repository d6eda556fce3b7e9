/*
 * Exposes a 1.0 record through the 1.1 Records interface. Record number and SFI pass through
 * unchanged, while the value is converted to bytes on every call.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.Records;
import com.sylatix.upgrade.profile.Record;

final class RecordAdapter implements Records {

	final Record record;

	RecordAdapter(Record record) {
		this.record = record;
	}

	@Override
	public final byte getRecordNumber() {
		return record.getRecordNumber();
	}

	@Override
	public final byte getSfi() {
		return record.getSfi();
	}

	@Override
	public final byte[] getRecordValue() {
		return record.getRecordValue().getBytes();
	}
}
