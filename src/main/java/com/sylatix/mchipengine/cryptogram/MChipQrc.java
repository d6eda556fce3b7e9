/*
 * Produces the ARQC and issuer application data of a QR-code transaction from the state held in
 * the transaction context. It first marks the cryptogram as ARQC in both the CID and the CVR. It
 * then builds the cryptogram input through the context's CryptogramGenerator and has the crypto
 * object compute the cryptogram with the given key type. Finally it builds issuer application data
 * from the QRC profile with the current CVR.
 */
package com.sylatix.mchipengine.cryptogram;

import com.sylatix.mchipengine.cardprofile.QrcProfileData;
import com.sylatix.mchipengine.cryptogram.models.IssuerApplicationData;
import com.sylatix.mchipengine.cryptogram.models.QrcCryptoOutput;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.emvtags.models.output.CryptogramInformationData;
import com.sylatix.mchipengine.exceptionmanagement.MChipQrcTransactionException;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;

/**
 * Computes the ARQC of a QR-code transaction with the UMD key type chosen for it.
 */
public class MChipQrc {

    private final TransactionContext mTransactionContext;

    public MChipQrc(TransactionContext transactionContext) {
        mTransactionContext = transactionContext;
    }

    public QrcCryptoOutput generateQrcAc(KeyType umdKeyType) throws MChipQrcTransactionException, ModelNotFoundException {
        EmvOutputTagManager outputs = mTransactionContext.getEmvOutputTagManager();
        outputs.initializeCryptogramInformationData();
        outputs.getCryptogramInformationData().setCryptogramType(CryptogramInformationData.ARQC);
        // This must come before buildCryptogramInput, which appends the current CVR, so the
        // cryptogram covers the ARQC indication.
        outputs.getCardVerificationResultsModel().indicateCryptogramType(CryptogramInformationData.ARQC);

        CryptogramGenerator generator = mTransactionContext.getCryptogramGenerator();
        byte[] cryptogram = mTransactionContext.getMcbpCrypto2D()
                .computeApplicationCryptogram(generator.buildCryptogramInput().getBytes(), umdKeyType);
        // If the crypto layer returns no cryptogram, the transaction aborts as a card error.
        if (cryptogram == null) {
            throw new MChipQrcTransactionException(AbortReason.CARD_ERROR, "No cryptogram computed");
        }
        // Requires QRC to be supported, since CardProfile leaves this null otherwise.
        QrcProfileData qrcData = mTransactionContext.getCardProfile().getQrcData();
        IssuerApplicationData issuerApplicationData =
                generator.buildIssuerApplicationData(qrcData.getIssuerApplicationData());
        return new QrcCryptoOutput(MChipByteArray.of(cryptogram), issuerApplicationData);
    }
}
