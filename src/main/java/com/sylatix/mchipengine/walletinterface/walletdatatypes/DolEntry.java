package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import java.util.Arrays;

/**
 * One entry of a data object list (DOL): a tag and the length of its value. Entries are equal when
 * tag and length are.
 */
public class DolEntry {

    private final byte[] mTag;
    private final byte mLength;

    public DolEntry(byte[] tag, byte length) {
        mTag = tag.clone();
        mLength = length;
    }

    public byte[] getTag() {
        return mTag.clone();
    }

    public byte getLength() {
        return mLength;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DolEntry && mLength == ((DolEntry) o).mLength && Arrays.equals(mTag, ((DolEntry) o).mTag);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(mTag) + mLength;
    }
}
