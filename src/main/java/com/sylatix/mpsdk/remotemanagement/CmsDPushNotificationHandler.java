/*
 * Turns a CMS-D push notification into a session context in two steps. First,
 * parsePushNotification reads the JSON into a CmsDPushNotification. Then parseSessionData decrypts
 * that notification with the inherited decryptPushNotification and keeps the session data and the
 * token. The crypto and communication parameter objects are passed to the
 * PushNotificationDecryptor superclass.
 */
package com.sylatix.mpsdk.remotemanagement;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDPushNotification;
import com.sylatix.mpsdk.remotemanagement.session.SessionContext;
import com.sylatix.mpsdk.remotemanagement.session2.RemoteSession;

/**
 * Reads the push notification of the CMS-D and decrypts its session data into a session context,
 * bound to the response host the notification names.
 */
public class CmsDPushNotificationHandler extends PushNotificationDecryptor {

    public CmsDPushNotificationHandler(final RemoteManagementCrypto remoteManagementCrypto,
                                       final CommunicationParametersProvider communicationParametersProvider) {
        super(remoteManagementCrypto, communicationParametersProvider);
    }

    public CmsDPushNotification parsePushNotification(final String pushNotificationJson) {
        return CmsDPushNotification.valueOf(pushNotificationJson);
    }

    public SessionContext parseSessionData(final CmsDPushNotification pushNotification)
            throws RemoteManagementException {
        // A RemoteManagementException from decryption passes straight to the caller, and no
        // session context is built.
        final RemoteSession remoteSession = decryptPushNotification(pushNotification);
        return new SessionContext(remoteSession.sessionData, remoteSession.token);
    }
}
