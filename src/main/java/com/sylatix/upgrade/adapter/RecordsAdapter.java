/*
 * Converts a 1.1 Records entry for the SDK by keeping the record number, re-encoding the SFI, and
 * substituting a fallback when the wrapped record value comes back null.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

final class RecordsAdapter implements Records {

    final com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.Records delegate;

    RecordsAdapter(com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.Records delegate) {
        this.delegate = delegate;
    }

    @Override
    public byte getRecordNumber() {
        return delegate.getRecordNumber();
    }

    /**
     * Example: an SFI of 1 gives 12, rendered as C; an SFI of 2 gives 20, rendered as 14.
     */
    @Override
    public byte[] getSfi() {
        // SFI encoded as (sfi << 3) + 4, in hex
        return ByteArray.of(Integer.toHexString((delegate.getSfi() << 3) + 4).toUpperCase()).getBytes();
    }

    @Override
    public byte[] getRecordValue() {
        byte[] recordValue = ByteArray.of(delegate.getRecordValue()).getBytes();
        if (recordValue == null) {
            return ByteArray.of("").getBytes();
        }
        return recordValue;
    }
}
