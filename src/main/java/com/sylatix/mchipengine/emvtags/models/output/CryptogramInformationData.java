/*
 * Holds the single 9F27 byte, starting at AAC (00), lets the caller replace it with any byte such
 * as ARQC (80), and encodes it as a one-byte TLV on demand.
 */
package com.sylatix.mchipengine.emvtags.models.output;

import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Cryptogram Information Data (9F27, 1 byte): the type of the cryptogram returned (EMV Book 3,
 * 6.5.5.4). It starts as an AAC.
 */
public class CryptogramInformationData {

    public static final byte AAC = 0x00;
    public static final byte ARQC = (byte) 0x80;

    private static final MChipByteArray TAG = MChipByteArray.of("9F27");

    private byte mValue = AAC;

    public void setCryptogramType(byte cryptogramType) {
        // No check is made, so any byte value is stored as given.
        mValue = cryptogramType;
    }

    public TlvObject toTlv() throws InvalidLengthException, InvalidInputException, InvalidTagException {
        return new TlvObject(TAG, MChipByteArray.of(mValue));
    }
}
