package com.sylatix.upgrade.adapter;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.IccPrivateKeyCrtComponents;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;

/**
 * Encrypts the ICC private key CRT components using the local DEK key.
 */
public final class CardDataEncryptor {

    /**
     * Concatenates the five components as U, P, Q, Dp, Dq. Changing this
     * order changes the plaintext that gets encrypted.
     */
    static LocalDekEncryptedData buildDekData(IccPrivateKeyCrtComponents keyMaterial, DatabaseUpgradeCrypto crypto) {
        ByteArray dekToEncrypt = ByteArray.of(keyMaterial.getU());
        dekToEncrypt.append(ByteArray.of(keyMaterial.getP()));
        dekToEncrypt.append(ByteArray.of(keyMaterial.getQ()));
        dekToEncrypt.append(ByteArray.of(keyMaterial.getDp()));
        dekToEncrypt.append(ByteArray.of(keyMaterial.getDq()));

        try {
            return crypto.encryptDataUsingLocalDekKey(dekToEncrypt.getBytes());
        } catch (GeneralSecurityException e) {
            // An encryption failure is not thrown to the caller, who still receives a
            // LocalDekEncryptedData, built from ByteArray.of("") instead of the components.
            return new LocalDekEncryptedData(ByteArray.of("").getBytes());
        }
    }

}
