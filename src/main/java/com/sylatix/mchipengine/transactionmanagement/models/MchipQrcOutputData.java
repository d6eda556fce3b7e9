package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcOutputData;

/**
 * This class represents QRC output data.
 */
public class MchipQrcOutputData implements QrcOutputData {

    /**
     * The QRC buffer.
     */
    private byte[] mQrcBuffer;

    /**
     * The transaction identifier.
     */
    private byte[] mTransactionId;

    /**
     * Constructs a new MchipQrcOutputData instance with specified QRC output data parameters.
     *
     * @param qrcBuffer     The QRC buffer.
     * @param transactionId The transaction identifier.
     */
    public MchipQrcOutputData(byte[] qrcBuffer, byte[] transactionId) {
        // Both arrays are kept by reference, not copied.
        mQrcBuffer = qrcBuffer;
        mTransactionId = transactionId;
    }

    /**
     * Gets the QRC buffer.
     *
     * @return The QRC buffer.
     */
    @Override
    public byte[] getQrcBuffer() {
        // Returns the stored array itself, so a caller's change to it changes this object.
        return mQrcBuffer;
    }

    /**
     * Gets the transaction identifier.
     *
     * @return The transaction identifier.
     */
    @Override
    public byte[] getTransactionId() {
        return mTransactionId;
    }
}
