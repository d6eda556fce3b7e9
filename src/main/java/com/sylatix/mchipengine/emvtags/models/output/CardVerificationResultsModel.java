package com.sylatix.mchipengine.emvtags.models.output;

import com.sylatix.mchipengine.assessment.CdCvmResult;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Card Verification Results (6 bytes), kept in bytes 3 to 8 of the 18-byte issuer application
 * data (after the key derivation index and the cryptogram version number), with the M/Chip bit
 * layout: byte 1 holds the type of the cryptogram returned (bits 6-5) and the cardholder
 * verification (bit 3 performed, bit 1 successful); byte 4 holds "offline PIN verification not
 * performed" (bit 6), "international" (bit 3) and "domestic" (bit 2). The card's decline conditions
 * are compared with bytes 4 to 6. Byte 6 bit 8 marks a QR-code transaction.
 */
public class CardVerificationResultsModel {

    private static final int OFFSET_IN_ISSUER_APPLICATION_DATA = 2;
    private static final int LENGTH = 6;

    private final byte[] mValue;

    public CardVerificationResultsModel(MChipByteArray issuerApplicationData) {
        mValue = issuerApplicationData.copyOfRange(OFFSET_IN_ISSUER_APPLICATION_DATA,
                OFFSET_IN_ISSUER_APPLICATION_DATA + LENGTH).getBytes();
    }

    public MChipByteArray getValue() {
        return MChipByteArray.of(mValue);
    }

    public void indicateIsDomestic(boolean isDomestic) {
        mValue[3] = (byte) ((mValue[3] & ~0x06) | (isDomestic ? 0x02 : 0x04));
    }

    public void indicateQrcTransaction() {
        mValue[5] |= (byte) 0x80;
    }

    /** Bits 6-5 of byte 1 take bits 8-7 of the cryptogram information data: 00 AAC, 01 TC, 10 ARQC. */
    public void indicateCryptogramType(byte cryptogramInformationData) {
        mValue[0] = (byte) ((mValue[0] & ~0x30) | ((cryptogramInformationData & 0xC0) >> 2));
    }

    /** A successful CD-CVM is reported as a successful offline PIN verification. */
    public void setCdCvmInformation(CdCvmResult cdCvmResult) {
        if (cdCvmResult == CdCvmResult.CDCVM_SUCCESSFUL || cdCvmResult == CdCvmResult.CDCVM_FORCED_TO_SUCCESSFUL) {
            mValue[0] |= 0x05;
        } else {
            mValue[3] |= 0x20;
        }
    }

    public void setCdCvmInformationForQrcTransaction(CdCvmResult cdCvmResult) {
        setCdCvmInformation(cdCvmResult);
    }

    /** Clears the bits the profile's CVR mask does not keep, before the CVR goes out. */
    public void applyMask(MChipByteArray cvrMaskAnd) {
        for (int i = 0; cvrMaskAnd != null && i < LENGTH && i < cvrMaskAnd.getLength(); i++) {
            mValue[i] &= cvrMaskAnd.getByte(i);
        }
    }

    /** The issuer application data with this CVR in place of the one it held. */
    public MChipByteArray applyTo(MChipByteArray issuerApplicationData) {
        byte[] iad = issuerApplicationData.getBytes();
        System.arraycopy(mValue, 0, iad, OFFSET_IN_ISSUER_APPLICATION_DATA, LENGTH);
        return MChipByteArray.of(iad);
    }
}
