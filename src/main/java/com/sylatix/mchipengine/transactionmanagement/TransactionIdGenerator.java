package com.sylatix.mchipengine.transactionmanagement;

import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;

/**
 * Transaction ID, SHA-256 of the PAN digits (padding F removed), the ATC and the cryptogram, so the
 * issuer's host can compute the same ID. Empty when the profile requires none.
 */
public class TransactionIdGenerator {

    private final boolean mIsTransactionIdRequired;

    public TransactionIdGenerator(boolean transactionIdRequired) {
        mIsTransactionIdRequired = transactionIdRequired;
    }

    public MChipByteArray generate(McbpCrypto2D crypto, MChipByteArray pan, MChipByteArray atc,
                                   MChipByteArray cryptogram) {
        if (!mIsTransactionIdRequired) {
            return MChipByteArray.get(0);
        }
        MChipByteArray data = MChipByteArray.of(pan.toHexString().replaceAll("F", "")).appendBytes(atc)
                .appendBytes(cryptogram);
        return MChipByteArray.of(crypto.sha256(data.getBytes()));
    }

    public MChipByteArray generateForQrc(McbpCrypto2D crypto, MChipByteArray pan, MChipByteArray atc,
                                         MChipByteArray umdCryptogram) {
        return generate(crypto, pan, atc, umdCryptogram);
    }
}
