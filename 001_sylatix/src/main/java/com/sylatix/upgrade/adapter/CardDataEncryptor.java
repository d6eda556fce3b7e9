package com.sylatix.upgrade.adapter;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.upgrade.profile.data.card.model.IccKeyMaterial;
import com.sylatix.upgrade.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;

/**
 * Encrypts the ICC private key CRT components using the local DEK key.
 */
public final class CardDataEncryptor {

    /**
     * Concatenates the five components with the fifth first, then first to fourth. Changing this
     * order changes the plaintext that gets encrypted.
     */
    static LocalDekEncryptedData buildDekData(IccKeyMaterial keyMaterial, DatabaseUpgradeCrypto crypto) {
        ByteArray dekToEncrypt = ByteArray.of(keyMaterial.getFifthComponent());
        dekToEncrypt.append(ByteArray.of(keyMaterial.getFirstComponent()));
        dekToEncrypt.append(ByteArray.of(keyMaterial.getSecondComponent()));
        dekToEncrypt.append(ByteArray.of(keyMaterial.getThirdComponent()));
        dekToEncrypt.append(ByteArray.of(keyMaterial.getFourthComponent()));

        try {
            return crypto.encryptDataUsingLocalDekKey(dekToEncrypt.getBytes());
        } catch (GeneralSecurityException e) {
            // An encryption failure is not thrown to the caller, who still receives a
            // LocalDekEncryptedData, built from ByteArray.of("") instead of the components.
            return new LocalDekEncryptedData(ByteArray.of("").getBytes());
        }
    }

}
