package com.sylatix.mchipengine.emvtags.models.output;

import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * POS Cardholder Interaction Information (DF4B, 3 bytes, EMV contactless book C-2): what the
 * terminal should tell the cardholder. Byte 2 holds "context is conflicting" (bit 4) and "PIN
 * required", i.e. verify on the device and tap again (bit 1); byte 3 holds "offline PIN
 * verification successful" (bit 5).
 */
public class PosCardholderInteractionInformation {

    private static final MChipByteArray TAG = MChipByteArray.of("DF4B");

    private final byte[] mValue = new byte[3];

    public void indicateContextIsConflicting() {
        mValue[1] |= 0x08;
    }

    public void indicateCdCvmRequired() {
        mValue[1] |= 0x01;
    }

    public void indicateOfflinePinVerificationSuccessful() {
        mValue[2] |= 0x10;
    }

    public MChipByteArray getValue() {
        return MChipByteArray.of(mValue);
    }

    public TlvObject toTlv() throws InvalidLengthException, InvalidInputException, InvalidTagException {
        return new TlvObject(TAG, getValue());
    }
}
