package com.sylatix.upgrade.adapter;

import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.upgrade.profile.data.card.model.RecordData;
import com.sylatix.upgrade.utils.bytes.ByteArray;

final class RecordsAdapter implements Records {

    final RecordData delegate;

    RecordsAdapter(RecordData delegate) {
        this.delegate = delegate;
    }

    @Override
    public byte getRecordNumber() {
        return delegate.getRecordNumber();
    }

    /**
     * Example: SFI 1 gives 12, written "C", and SFI 2 gives 20, written "14". No leading zero is
     * added.
     */
    @Override
    public byte[] getSfi() {
        // SFI encoded as (sfi << 3) + 4, in hex
        return ByteArray.of(Integer.toHexString((delegate.getSfi() << 3) + 4).toUpperCase()).getBytes();
    }

    @Override
    public byte[] getRecordValue() {
        byte[] recordValue = ByteArray.of(delegate.getRecordValue()).getBytes();
        // A null result from getBytes() is replaced by the bytes of ByteArray.of("").
        if (recordValue == null) {
            return ByteArray.of("").getBytes();
        }
        return recordValue;
    }
}
