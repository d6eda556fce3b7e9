/*
 * Carries the rollover state for data storage as one value: a KeyDataRollover for the encryption
 * key and one for the MAC key, plus a current and an alternate key identifier for each of the two
 * keys. All six values come in through the constructor and are only read through getters, since
 * there are no setters.
 */
package com.sylatix.mpsdk.database.models;

import com.sylatix.mpsdk.componentinterface.crypto.KeyDataRollover;

public class RolloverData {
    private KeyDataRollover dataStorageKeyDataRollover;
    private KeyDataRollover dataStorageMacDataRollover;
    private byte[] currentDataStorageEncryptionKeyId;
    private byte[] alternateDataStorageEncryptionKeyId;
    private byte[] currentDataStorageMacKeyId;
    private byte[] alternateDataStorageMacKeyId;

    /**
     * The byte arrays are kept by reference and returned by the getters as they are, so later
     * changes a caller makes to them show through. Four parameters share the byte[] type, so the
     * compiler cannot catch a swapped argument.
     */
    public RolloverData(KeyDataRollover dataStorageKeyDataRollover, KeyDataRollover dataStorageMacDataRollover,
                        byte[] currentDataStorageEncryptionKeyId, byte[] alternateDataStorageEncryptionKeyId,
                        byte[] currentDataStorageMacKeyId, byte[] alternateDataStorageMacKeyId) {
        this.dataStorageKeyDataRollover = dataStorageKeyDataRollover;
        this.dataStorageMacDataRollover = dataStorageMacDataRollover;
        this.currentDataStorageEncryptionKeyId = currentDataStorageEncryptionKeyId;
        this.alternateDataStorageEncryptionKeyId = alternateDataStorageEncryptionKeyId;
        this.currentDataStorageMacKeyId = currentDataStorageMacKeyId;
        this.alternateDataStorageMacKeyId = alternateDataStorageMacKeyId;
    }

    public KeyDataRollover getDataStorageKeyDataRollover() {
        return this.dataStorageKeyDataRollover;
    }

    public KeyDataRollover getDataStorageMacDataRollover() {
        return this.dataStorageMacDataRollover;
    }

    public byte[] getCurrentDataStorageEncryptionKeyId() {
        return this.currentDataStorageEncryptionKeyId;
    }

    public byte[] getAlternateDataStorageEncryptionKeyId() {
        return this.alternateDataStorageEncryptionKeyId;
    }

    public byte[] getCurrentDataStorageMacKeyId() {
        return this.currentDataStorageMacKeyId;
    }

    public byte[] getAlternateDataStorageMacKeyId() {
        return this.alternateDataStorageMacKeyId;
    }
}
