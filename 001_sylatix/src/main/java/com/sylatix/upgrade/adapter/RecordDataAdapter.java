/*
 * Wraps a RecordData and forwards its record number, SFI and record value unchanged; unlike
 * RecordsAdapter, it keeps the SFI as a single raw byte.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.profile.data.card.model.RecordData;

final class RecordDataAdapter implements RecordData {

    final RecordData delegate;


    RecordDataAdapter(RecordData delegate) {
        this.delegate = delegate;
    }

    @Override
    public byte getRecordNumber() {
        return delegate.getRecordNumber();
    }

    @Override
    public byte getSfi() {
        return delegate.getSfi();
    }

    @Override
    public byte[] getRecordValue() {
        return delegate.getRecordValue();
    }
}
