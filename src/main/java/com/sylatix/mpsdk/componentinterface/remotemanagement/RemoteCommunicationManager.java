/*
 * Uses the remote crypto, HTTP transport, event listener and wallet providers given at initialize
 * to send requests and to read pushed messages, so initialize must come first. Request methods
 * return an id straight away and report their result later through the listener. Registration
 * comes from MpaManagementHelper, which this extends.
 */
package com.sylatix.mpsdk.componentinterface.remotemanagement;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;

/**
 * Sends the requests to the remote management server and handles the messages it pushes. Each
 * request method returns the id of its request; the outcome comes to the
 * RemoteCommunicationEventListener.
 */
public interface RemoteCommunicationManager extends MpaManagementHelper {

    /**
     * The two initialize forms differ only in the SecurityIncidentService, which the second adds.
     */
    void initialize(RemoteManagementCrypto remoteManagementCrypto, HttpManager httpManager,
                    RemoteCommunicationEventListener remoteCommunicationEventListener,
                    CommunicationParametersProvider communicationParametersProvider,
                    WalletIdentificationDataProvider walletIdentificationDataProvider,
                    CommunicationRetryParametersProvider retryParametersProvider);

    void initialize(RemoteManagementCrypto remoteManagementCrypto, HttpManager httpManager,
                    RemoteCommunicationEventListener remoteCommunicationEventListener,
                    CommunicationParametersProvider communicationParametersProvider,
                    WalletIdentificationDataProvider walletIdentificationDataProvider,
                    CommunicationRetryParametersProvider retryParametersProvider,
                    SecurityIncidentService securityIncidentService);

    /**
     * Replenish and delete both send the statuses of single-use keys along with the card id.
     */
    String requestReplenish(String cardId, SingleUseKeyStatus[] usedTokenList);

    String requestSetPin(String cardId, PinDataProvider pinDataProvider);

    String requestChangePin(String cardId, PinDataProvider pinDataProvider);

    String requestSetWalletPin(PinDataProvider pinDataProvider);

    String requestChangeWalletPin(PinDataProvider pinDataProvider);

    String requestDeleteCard(String cardId, SingleUseKeyStatus[] usedTokenList);

    String requestSystemHealth();

    /**
     * Unlike the other requests it returns no id; the status comes back through
     * onTaskStatusReceived or its failure callback.
     */
    void requestTaskStatusUpdate(String taskId);

    /**
     * Handles a message the server pushed to the wallet application.
     */
    void processNotificationData(String pushNotificationJson) throws RemoteManagementException;

    boolean cancelPendingRequests();

    /**
     * Gives an id in the same form as the ids the request methods return.
     */
    String getCurrentRequestId();

    WalletIdentificationDataProvider getWalletIdentificationDataProvider();
}
