/*
 * Turns an encrypted push notification into a RemoteSession. It needs stored mobile keys from the
 * parameters provider, decrypts the Base64 payload with the transport and MAC keys through the
 * crypto component, removes a 16-byte prefix and parses the rest as session data. The host comes
 * from the notification itself rather than from the decrypted bytes. Crypto failures come back as
 * RemoteManagementException with SDK_CRYPTOGRAPHY_ERROR, and missing keys as
 * REGISTRATION_DATA_NOT_AVAILABLE.
 */
package com.sylatix.mpsdk.remotemanagement;

import android.util.Base64;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.session2.RemoteSession;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDPushNotification;
import com.sylatix.mpsdk.remotemanagement.json.session.CmsDSessionData;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Decrypts an incoming push notification using the transport and MAC keys and prepares
 * a {@link RemoteSession} object.
 *
 */
public class PushNotificationDecryptor {

    private final LogUtils logger = LogUtils.getInstance("REMOTE MANAGEMENT | " + PushNotificationDecryptor.class.getName());
    /**
     * Supplied by the constructor and used only for decrypting the push payload.
     */
    private RemoteManagementCrypto crypto;

    /**
     * Read on every call rather than copied, so keys stored after construction are used.
     */
    private CommunicationParametersProvider parametersProvider;

    /**
     * Construct an instance to decrypt push notification data
     *
     * @param crypto             Crypto implementation for decryption
     * @param parametersProvider Encrypted keys
     */
    public PushNotificationDecryptor(
            RemoteManagementCrypto crypto,
            CommunicationParametersProvider parametersProvider) {
        this.crypto = crypto;
        this.parametersProvider = parametersProvider;
    }

    /**
     * Decrypts the push notification data and builds a session from it.
     *
     * @param cmsDPushNotification object to be decrypted
     * @return RemoteSession
     */
    public final RemoteSession decryptPushNotification(CmsDPushNotification cmsDPushNotification)
            throws RemoteManagementException {
        // Only GeneralSecurityException is caught and rewrapped. Runtime failures, such as
        // IllegalArgumentException from Base64 decoding or from the prefix copy, pass straight
        // through.
        try {
            // The check comes before any decoding, so a notification that arrives before
            // registration fails without touching the crypto component.
            if (!parametersProvider.hasCommunicationParameters()) {
                throw new RemoteManagementException(
                        "Failed to decrypt push notification data, Mobile keys are missing",
                        ErrorCode.REGISTRATION_DATA_NOT_AVAILABLE);
            }

            RMKekEncryptedMobileKeys encryptedMobileKeys = parametersProvider.getEncryptedMobileKeys();
            byte[] decryptedData;
            // The decrypted result must be at least 16 bytes long; with 10 bytes, copyOfRange(16,
            // 10) throws IllegalArgumentException, and with exactly 16 bytes an empty array goes
            // to the parser.
            decryptedData = crypto.decryptPushedRemoteData(
                    encryptedMobileKeys.getEncryptedTransportKey(),
                    encryptedMobileKeys.getEncryptedMacKey(),
                    Base64.decode(cmsDPushNotification.getEncryptedData().getBytes(), Base64.NO_WRAP)
            );

            // Skip the 16-byte prefix.
            decryptedData = Arrays.copyOfRange(decryptedData, 16, decryptedData.length);

            CmsDSessionData cmsDSessionData = CmsDSessionData.valueOf(decryptedData);
            new StringBuilder("cmsDSessionData = ").append(cmsDSessionData.toString());

            // The response host is read from the notification object, not from the decrypted
            // session data.
            return new RemoteSession(cmsDSessionData, cmsDPushNotification.getResponseHost());

        } catch (GeneralSecurityException e) {
            throw new RemoteManagementException("Failed to decrypt push notification data",
                    ErrorCode.SDK_CRYPTOGRAPHY_ERROR, e);
        }
    }
}
