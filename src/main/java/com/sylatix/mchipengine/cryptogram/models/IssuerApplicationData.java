/*
 * Wraps the raw 9F10 value bytes, reads the key derivation index from byte 0 and the cryptogram
 * version number from byte 1, and rebuilds the TLV under tag 9F10 whenever it is asked for.
 */
package com.sylatix.mchipengine.cryptogram.models;

import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Issuer Application Data (9F10): key derivation index, cryptogram version number, then the CVR.
 */
public class IssuerApplicationData {

    private static final MChipByteArray TAG = MChipByteArray.of("9F10");

    private final MChipByteArray mValue;

    public IssuerApplicationData(MChipByteArray value) {
        // The value is kept as given, with no length check, so both getters rely on the caller
        // having passed at least two bytes.
        mValue = value;
    }

    public byte getKeyDerivationIndex() {
        return mValue.getByte(0);
    }

    public byte getCryptogramVersionNumber() {
        return mValue.getByte(1);
    }

    public TlvObject toTlv() throws InvalidLengthException, InvalidInputException, InvalidTagException {
        return new TlvObject(TAG, mValue);
    }
}
