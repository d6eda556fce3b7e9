package com.sylatix.mchipengine.cryptogram.models;

import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * The cryptogram of a QR-code transaction and the issuer application data it was computed with.
 */
public class QrcCryptoOutput {

    private final MChipByteArray mUmdCryptogram;
    private final IssuerApplicationData mIssuerApplicationData;

    public QrcCryptoOutput(MChipByteArray umdCryptogram, IssuerApplicationData issuerApplicationData) {
        mUmdCryptogram = umdCryptogram;
        mIssuerApplicationData = issuerApplicationData;
    }

    public MChipByteArray getUmdCryptogram() {
        return mUmdCryptogram;
    }

    public IssuerApplicationData getIssuerApplicationData() {
        return mIssuerApplicationData;
    }
}
