/*
 * Wraps the counter bytes given by the caller and turns them into a 9F36 TLV on demand. The
 * constructor does not check the length, so the TLV carries however many bytes it was given.
 */
package com.sylatix.mchipengine.emvtags.models.output;

import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Application Transaction Counter (9F36, 2 bytes) of the credentials the transaction uses.
 */
public class ApplicationTransactionCounter {

    private static final MChipByteArray TAG = MChipByteArray.of("9F36");

    private final MChipByteArray mValue;

    public ApplicationTransactionCounter(byte[] atc) {
        mValue = MChipByteArray.of(atc);
    }

    public MChipByteArray getValue() {
        return mValue;
    }

    public TlvObject toTlv() throws InvalidLengthException, InvalidInputException, InvalidTagException {
        // Any failure inside TlvObject, such as a value longer than 0xFFFF bytes, surfaces here.
        return new TlvObject(TAG, mValue);
    }
}
