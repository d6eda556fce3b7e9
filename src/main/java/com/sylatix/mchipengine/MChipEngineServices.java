package com.sylatix.mchipengine;

import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcOutputData;
import com.sylatix.mchipengine.walletinterface.walletexceptions.InvalidProfileException;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;

/**
 * Entry points the wallet uses. In MChipEngine, processApdu turns engine errors into a response
 * APDU built from the reason code instead of throwing, and notifies the wallet listener
 * asynchronously. stopContactlessTransaction acts only on a contactless transaction or when idle.
 * DSRP and QRC report failures as TransactionDeclinedException or InvalidProfileException.
 */
public interface MChipEngineServices {

    /**
     * Wallet calls this function to pass C-APDUs to the MChip-Engine.
     * Triggers launch of the contactless transaction (MChip contactless transaction) if it is not already in progress.
     *
     * @param commandApdu Contains a command APDU as a byte array.
     * @return A byte array that contains the response APDU bytes.
     */
    byte[] processApdu(byte[] commandApdu);

    /**
     * Wallet calls this function to pass data and initiate the DSRP transaction (MChip DSRP transaction).
     *
     * @param mChipDsrpInputData Contains all the information required by the MChipEngine to perform the DSRP transaction.
     * @return The DsrpOutputData object produced by the DSRP transaction.
     */
    DsrpOutputData processDsrp(DsrpInputData mChipDsrpInputData) throws TransactionDeclinedException, InvalidProfileException;

    /**
     * Wallet calls this function to pass data and initiate a QRC transaction (MChip QRC transaction).
     *
     * @param mChipQrcInputData Contains all the information required by the MChipEngine to perform the QRC transaction.
     * @return The QrcOutputData object produced by the QRC transaction.
     */
    QrcOutputData processQrcTransaction(QrcInputData mChipQrcInputData) throws TransactionDeclinedException, InvalidProfileException;

    /**
     * Wallet calls this function to interrupt the ongoing contactless transaction (MChip contactless transaction).
     */
    void stopContactlessTransaction();
}
