package com.sylatix.upgrade.profile;

import com.sylatix.mpsdk.utils.bytes.ByteArray;

/**
 * One record of a 1.0.x card profile, addressed by SFI and record number.
 */
public class Record {

    public byte recordNumber;
    public byte sfi;
    public ByteArray recordValue;

    public byte getRecordNumber() {
        return recordNumber;
    }

    public byte getSfi() {
        return sfi;
    }

    public ByteArray getRecordValue() {
        return recordValue;
    }
}
