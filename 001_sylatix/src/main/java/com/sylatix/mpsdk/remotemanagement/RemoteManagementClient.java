/*
 * Acts as the entry point for remote management: the request methods build commands through a
 * CommandFactory and hand them to one CommandQueue, which runs them against a SessionHolder that
 * the queue, the factory and the push handling all share. initialize must run first, because every
 * other method uses the objects it creates. A push notification is decrypted into a session and
 * put in the holder, then the queue is told the session arrived and any pending server action is
 * handled. Command outcomes come back through the RemoteManagementListener callbacks, and most of
 * them are forwarded to the app's event listener. Registration keeps the generated RGK in a field
 * between building the request and exchanging the returned keys, so those two calls must happen in
 * that order.
 */
package com.sylatix.mpsdk.remotemanagement;

import android.text.TextUtils;

import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.CmsDPublicKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RegistrationRequestParameters;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.command.ChangeMobilePinCommand;
import com.sylatix.mpsdk.remotemanagement.command.ChangePinCommand;
import com.sylatix.mpsdk.remotemanagement.command.DeleteTokenCommand;
import com.sylatix.mpsdk.remotemanagement.command.GetSystemHealthCommand;
import com.sylatix.mpsdk.remotemanagement.command.NotifyProvisionCommand;
import com.sylatix.mpsdk.remotemanagement.command.ProvisionCommand;
import com.sylatix.mpsdk.remotemanagement.command.ReplenishCommand;
import com.sylatix.mpsdk.remotemanagement.command.RequestSessionCommand;
import com.sylatix.mpsdk.remotemanagement.session.CommandFactory;
import com.sylatix.mpsdk.remotemanagement.session.CommandFactoryImpl;
import com.sylatix.mpsdk.remotemanagement.session.RemoteCommand;
import com.sylatix.mpsdk.remotemanagement.session.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.queue.CommandQueue;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.DefaultCommandQueue;
import com.sylatix.mpsdk.remotemanagement.queue.SessionProvider;
import com.sylatix.mpsdk.remotemanagement.session2.RemoteSession;
import com.sylatix.mpsdk.remotemanagement.session2.SessionHolder;
import com.sylatix.mpsdk.remotemanagement.session2.SessionHolderImpl;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDPushNotification;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;

/**
 * The primary class for Remote Management operations. A facade that receives method calls from a client,
 * performs some housekeeping operations required by this implementation, then delegates the requested work
 * to a {@link CommandQueue}
 *
 */
public class RemoteManagementClient implements RemoteCommunicationManager, RemoteManagementListener, SessionProvider {

    private final LogUtils logger = LogUtils.getInstance("REMOTE MANAGEMENT | " + RemoteManagementClient.class.getName());

    /**
     * Receives every outcome that the listener callbacks below forward; it is set only by
     * initialize.
     */
    private RemoteCommunicationEventListener eventListener;

    /**
     * Holds the stored mobile keys. getSetPinRequestData needs them, and
     * setRegistrationResponseData writes them after the RGK exchange.
     */
    private CommunicationParametersProvider parametersProvider;

    private WalletIdentificationDataProvider walletIdentificationDataProvider;

    // Temporary hold the provisionning data until we receive a response from CMS-D
    private DigitizedCard provisionedCard;
    /**
     * Set together with provisionedCard by onCardUpdated. onRequestQueued reads the pair and then
     * clears this ID.
     */
    private String provisionedRequestId;

    /**
     * Written by getRegistrationRequestData and read by setRegistrationResponseData, which throws
     * if this is still null or has no encrypted data.
     */
    private RMKekEncryptedData generatedRgk;

    /**
     * Sequences the commands sent to the server.
     */
    CommandQueue commandController;

    /**
     * Holds the current (if any) remote session.
     */
    SessionHolder requestQueue;

    CommandFactory requestFactory;

    /**
     * Built in initialize from the same crypto and parameters provider, so decryption sees keys
     * stored later by setRegistrationResponseData.
     */
    PushNotificationDecryptor pushDecryptor;

    /**
     * Provides cryptographic functions for Remote Management operations
     */
    private RemoteManagementCrypto crypto;

    @Override
    public void initialize(
            RemoteManagementCrypto crypto,
            HttpManager httpManager,
            RemoteCommunicationEventListener eventListener,
            CommunicationParametersProvider communicationParametersProvider,
            WalletIdentificationDataProvider walletIdentificationDataProvider,
            CommunicationRetryParametersProvider commParametersProvider) {

        // The holder is created first because the queue and the factory must both get this same
        // instance; processNotificationData later puts decrypted sessions into it.
        this.requestQueue = new SessionHolderImpl();
        // The queue gets this client as its SessionProvider, so it obtains session-request
        // commands through getSession.
        this.commandController = new DefaultCommandQueue(this, this.requestQueue);
        this.parametersProvider = communicationParametersProvider;
        this.crypto = crypto;
        this.walletIdentificationDataProvider = walletIdentificationDataProvider;
        this.eventListener = eventListener;
        this.pushDecryptor = new PushNotificationDecryptor(crypto, communicationParametersProvider);
        // The factory gets this client as its listener, so the commands it builds report their
        // results through the callbacks in this class.
        this.requestFactory = new CommandFactoryImpl(httpManager, crypto, this, requestQueue, walletIdentificationDataProvider, communicationParametersProvider, commParametersProvider);
    }

    /**
     * Requests a task status update.
     *
     * @param requestId A request ID returned in an earlier exchange.
     */
    @Override
    public void requestTaskStatusUpdate(String requestId) {
        // optional request ID may be included
        submitRequest(this.requestFactory.createActivateCommand(this.requestQueue, requestId));
    }

    /**
     * Returns the request ID of the command currently being processed.
     *
     * @return The current request ID
     */
    @Override
    public String getCurrentRequestId() {
        // Returns whatever description the queue gives for its current command, not a value kept
        // by this class.
        return this.commandController.currentCommandDescription();
    }

    /**
     * Requests a replenishment of single use keys
     *
     * @param tokenReference A token or reference to a digitized card
     * @param singleUseKeys  An array of keys containing the status of each individual key/data objects on the device
     * @return The request ID of the command
     */
    @Override
    public String requestReplenish(String tokenReference, SingleUseKeyStatus[] singleUseKeys) {
        ReplenishCommand command;
        // Like the other request methods, this returns the request ID even when submitRequest
        // rejects the command because the queue is busy.
        submitRequest(command = this.requestFactory.createStatusCommand(tokenReference, singleUseKeys));
        return command.getRequestId();
    }

    /**
     * Requests setting the card PIN
     *
     * @param tokenReference           A token or reference to a digitized card
     * @param requestPinDataProvider   Provider of the new PIN
     * @return The request ID of the command
     */
    @Override
    public String requestSetPin(
            String tokenReference,
            PinDataProvider requestPinDataProvider) {
        ChangeMobilePinCommand command = this.requestFactory.createPinCommand(tokenReference, requestPinDataProvider);
        submitRequest(command);
        return command.getRequestId();
    }

    /**
     * Requests changing the card PIN
     *
     * @param tokenReference      A token or reference to a digitized card
     * @param pinDataProvider        PinDataProvider class which carries all data for change pin
     * @return The request ID of the command
     */
    @Override
    public String requestChangePin(
            String tokenReference,
            PinDataProvider pinDataProvider
    ) {
        ChangePinCommand command = this.requestFactory.createChangePinCommand(tokenReference, pinDataProvider);
        submitRequest(command);
        return command.getRequestId();
    }

    @Override
    public String requestSetWalletPin(PinDataProvider requestPinDataProvider) {
        // Passes null as the token reference to the same factory method that requestSetPin calls
        // with a card token.
        ChangeMobilePinCommand command = requestFactory.createPinCommand(null, requestPinDataProvider);
        submitRequest(command);
        return command.getRequestId();
    }

    @Override
    public String requestChangeWalletPin(PinDataProvider changePinDataProvider) {
        // Passes null as the token reference to the same factory method that requestChangePin
        // calls with a card token.
        ChangePinCommand command = this.requestFactory.createChangePinCommand(null, changePinDataProvider);
        submitRequest(command);
        return command.getRequestId();
    }

    /**
     * Requests deletion of a card
     *
     * @param tokenReference A token or reference to a digitized card
     * @param keyStatuses    An array of keys containing the status of each individual key/data objects on the device
     * @return The request ID of the command
     */
    @Override
    public String requestDeleteCard(String tokenReference, SingleUseKeyStatus[] keyStatuses) {
        // The key statuses go to the factory together with the token, so the delete command
        // carries the device's key state.
        DeleteTokenCommand command = requestFactory.createKeyCommand(tokenReference, keyStatuses);
        submitRequest(command);
        return command.getRequestId();
    }

    /**
     * Requests the system health
     *
     * @return The request ID of the command
     */
    @Override
    public String requestSystemHealth() {
        // The command comes from the factory's createResetCommand; its request ID is returned
        // whether or not the queue accepts it.
        GetSystemHealthCommand command = this.requestFactory.createResetCommand();
        submitRequest(command);
        return command.getRequestId();
    }

    /**
     * Decrypts, parses and processes the content of a push notification.
     *
     * @param notificationData A string representation of the push notification
     */
    @Override
    public void processNotificationData(String notificationData) throws RemoteManagementException {
        // Null or empty input is rejected before parsing with SDK_INVALID_INPUTS, so nothing
        // reaches the decryptor.
        if (notificationData == null || notificationData.length() == 0) {
            throw new RemoteManagementException("Push notification data is null or zero length", ErrorCode.SDK_INVALID_INPUTS);
        }
        try {
            // Parsing comes before decryption; a parse failure lands in the generic catch below
            // and is reported as SDK_INVALID_INPUTS.
            CmsDPushNotification cmsDPushNotification = CmsDPushNotification.valueOf(notificationData);
            new StringBuilder("cmsDPushNotification= ").append(cmsDPushNotification.toString());

            // Throws if the mobile keys are not yet stored, so a push can only be handled after
            // registration has finished.
            RemoteSession session = this.pushDecryptor.decryptPushNotification(cmsDPushNotification);
            this.requestQueue.setSession(session);
            // The session is stored before the queue is notified, so any command the queue resumes
            // finds it in the shared holder.
            this.commandController.onSessionArrived();
        } catch (RemoteManagementException e) {
            new StringBuilder("Unable to parse push notification data: ").append(e.getMessage()).append(e.getErrorCode());
            // Re-thrown with the same error code, so the decryptor's code (for example
            // REGISTRATION_DATA_NOT_AVAILABLE) reaches the caller with a longer message.
            throw new RemoteManagementException("Unable to parse push notification data: " + e.getMessage(), e.getErrorCode());
        } catch (Exception e) {
            new StringBuilder("Unable to parse push notification data: ").append(e.getMessage()).append(ErrorCode.SDK_INVALID_INPUTS);
            // Any other failure, such as bad Base64 or a runtime exception from parsing, is
            // reported as SDK_INVALID_INPUTS.
            throw new RemoteManagementException("Unable to parse push notification data: " + e.getMessage(), ErrorCode.SDK_INVALID_INPUTS);
        }

        // Without session data there is no pending action to read, so the method returns after the
        // session has been delivered.
        if (this.requestQueue.getSession() == null || this.requestQueue.getSession().sessionData == null) {
            // Session is missing
            return;
        }

        SessionData sessionData = this.requestQueue.getSession().sessionData;

        ProvisionCommand syncCommand = null;

        // Checked first because a switch on a null String throws NullPointerException.
        if (sessionData.getPendingAction() != null) {
            switch (sessionData.getPendingAction()) {

                // A PROVISION action queues a sync command, which is added at the end of the
                // method directly to the queue without the busy check in submitRequest.
                case "PROVISION":
                    syncCommand = this.requestFactory.createSyncCommand();
                    break;

                // A token reference in the session means a card PIN reset; without one, a wallet
                // PIN reset is reported.
                case "RESET_MOBILE_PIN":

                    if (sessionData.getTokenUniqueReference() != null) {
                        this.eventListener.onCardPinReset(sessionData.getTokenUniqueReference());
                    } else {
                        this.eventListener.onWalletPinReset();
                    }
                    // Pending commands are dropped after the reset is reported, so queued work
                    // does not run against the old PIN state.
                    this.commandController.clearAll();

                    break;

                default:
                    new StringBuilder("Default pending action= ").append(sessionData.getPendingAction());
                    break;
            }
        }
        // Only the PROVISION branch sets syncCommand, so every other action adds nothing.
        if (syncCommand != null) {
            this.commandController.addCommand(syncCommand);
        }
    }

    /**
     * Clears all pending commands
     * @return always true
     */
    @Override
    public boolean cancelPendingRequests() {
        // Always returns true, because clearAll reports no result.
        this.commandController.clearAll();

        return true;
    }

    /**
     * @return The {@link WalletIdentificationDataProvider} passed at initialization.
     */
    @Override
    public WalletIdentificationDataProvider getWalletIdentificationDataProvider() {
        return walletIdentificationDataProvider;
    }

    /**
     * Begin work on a {@link RemoteCommand}.
     *
     * @param request request to be added
     */
    private void submitRequest(RemoteCommand request) {
        // don't process the operation if another one is in progress
        if (this.commandController.size() > 0) {
            // Runs whenever the queue holds any command; the current command is read here only to
            // build a text.
            RemoteCommand current = this.commandController.getCurrentCommand();
            new StringBuilder("ALREADY_IN_PROCESS ").append(current == null ? "NULL" : current.getFullUrl());
            // A rejected command is never queued: it is marked ALREADY_IN_PROCESS and finished at
            // once, so it reports through its own completion path. Only the public request methods
            // pass through this check.
            request.setState(CommandState.ALREADY_IN_PROCESS);
            request.finish();
        } else {
            this.commandController.addCommand(request);
        }
    }


    /* RemoteManagementListener */

    @Override
    public final void onCommandCompleted(RemoteCommand command, String tokenReference) {
        // The callbacks below forward to event-listener methods whose names differ from their own;
        // follow the body to see which app event each one triggers. Here a completed command is
        // reported as a card deletion success with its request ID.
        eventListener.onDeleteCardSuccess(tokenReference, command.getRequestId());
    }

    @Override
    public final void onCommandFailed(RemoteCommand command, String httpBody, String errorCode, String errorDesc, Exception e) {
        eventListener.onDeleteCardFailed(httpBody, command.getRequestId(), errorCode, errorDesc, e);
    }

    @Override
    public final void onCommandStarted() {
        // Reports a system health completion, with no arguments.
        eventListener.onSystemHealthCompleted();
    }

    @Override
    public final void onError(String rawHealthResponse, String errorCode, Exception e) {
        eventListener.onSystemHealthFailure(rawHealthResponse, errorCode, e);
    }

    @Override
    public final void onMessage(String taskStatusResponse) {
        // Passes the raw task status response through unchanged.
        eventListener.onTaskStatusReceived(taskStatusResponse);
    }

    @Override
    public final void onWarning(String rawTaskResponse, String errorCode, Exception e) {
        eventListener.onTaskStatusReceivedFailure(rawTaskResponse, errorCode, e);
    }

    @Override
    public final void onRequestQueued() {
        // Reports provision success only when both values from onCardUpdated are present. The
        // request ID is cleared in every case but the card is kept, so a repeat call reports
        // nothing until onCardUpdated runs again.
        if (!TextUtils.isEmpty(this.provisionedRequestId) && this.provisionedCard != null) {
            eventListener.onProvisionSucceeded(this.provisionedCard, this.provisionedRequestId);
        }
        this.provisionedRequestId = null;
    }

    @Override
    public final void onInfo(String rawUpdateResponse, String requestId, String errorCode) {
        // Passes null as the exception, unlike onFailure, which forwards its own.
        eventListener.onProvisionFailure(rawUpdateResponse, requestId, errorCode, null);
    }

    @Override
    public final void onCardUpdated(DigitizedCard digitizedCard, String requestId) {
        // Temporarily hold the provisionned card until we have received confirmation of the update operation
        this.provisionedCard = digitizedCard;
        this.provisionedRequestId = requestId;

        // Queues a notify command with status "SUCCESS" directly, without the busy check in
        // submitRequest, so it can run while other commands are queued.
        NotifyProvisionCommand command = this.requestFactory.createUpdateCommand(this.requestQueue, requestId, "SUCCESS");
        this.commandController.addCommand(command);
    }

    @Override
    public final void onFailure(String cardUpdateResponse, String requestId, String errorCode, Exception e) {
        eventListener.onProvisionFailure(cardUpdateResponse, requestId, errorCode, e);
    }

    @Override
    public final void onQueueEmpty() {
        // Reports a session request success to the app.
        eventListener.onRequestSessionSuccess();
    }

    @Override
    public final void onNonFatalError(String statusResponse, String errorCode, Exception e) {
        eventListener.onRequestSessionFailure(statusResponse, errorCode, e);
    }

    @Override
    public final void onKeysReceived(String cmsDStatusResponse, String tokenReference, ArrayList<SingleUseKey> newKeys) {
        eventListener.onReplenishSucceeded(cmsDStatusResponse, tokenReference, newKeys);
    }

    @Override
    public final void onCommandAborted(RemoteCommand command, String cmsDStatusResponse, String errorCode, String errorDesc, Exception e) {
        // The request ID comes from the command, not from a separate parameter as in
        // onKeysReceived.
        eventListener.onReplenishFailed(cmsDStatusResponse, command.getRequestId(), errorCode, errorDesc, e);
    }

    @Override
    public final void onStatusChanged(String cmsDMobilePinResponse) {
        eventListener.onChangeCardPinSucceeded(cmsDMobilePinResponse);
    }

    @Override
    public final void onHttpError(String cmsDMobilePinChangeResponse, int cmsDMobilePinChangeError, String errorCode, String errorDesc, Exception e) {
        // The integer argument is forwarded unchanged alongside the error code and description.
        eventListener.onChangeCardPinFailed(cmsDMobilePinChangeResponse, cmsDMobilePinChangeError, errorCode, errorDesc, e);
    }

    @Override
    public final void onTokenChanged(String cmsDMobilePinResponse) {
        eventListener.onSetCardPinSucceeded(cmsDMobilePinResponse);
    }

    @Override
    public final void onHttpRetry(String cmsDMobilePinChangeResponse, int cmsDMobilePinChangeError, String errorCode, String errorDesc, Exception e) {
        eventListener.onSetCardPinFailed(cmsDMobilePinChangeResponse, cmsDMobilePinChangeError, errorCode, errorDesc, e);
    }

    @Override
    public final void onCommandFinished() {
        eventListener.onSetWalletPinSucceeded();
    }

    @Override
    public final void onCmsError(int status, String cmsDMobilePinChangeResponse, String errorCode, Exception e) {
        eventListener.onSetWalletPinFailed(status, cmsDMobilePinChangeResponse, errorCode, e);
    }

    @Override
    public final void onCancelled() {
        eventListener.onChangeWalletPinSucceeded();
    }

    @Override
    public final void onCmsRetry(int status, String cmsDMobilePinChangeResponse, String errorCode, Exception e) {
        eventListener.onChangeWalletPinFailed(status, cmsDMobilePinChangeResponse, errorCode, e);
    }

    @Override
    public final RequestSessionCommand getSession() {
        // Each call builds a new session command from the factory; the queue uses this when it
        // needs a session and none is held.
        RequestSessionCommand sessionCommand = this.requestFactory.createRetrieveCommand();
        new StringBuilder("creating a requestSessionCommand request ID= ").append(sessionCommand.getRequestId());
        return sessionCommand;
    }

    @Override
    public final void onAlert(String changeMobilePinResponse, String tokenReference) {
        eventListener.onChangeCardMobilePinStarted(changeMobilePinResponse, tokenReference);
    }

    @Override
    public final void onPinChanged(String changeMobilePinResponse) {
        eventListener.onChangeWalletMobilePinStarted(changeMobilePinResponse);
    }

    @Override
    public RegistrationRequestParameters getRegistrationRequestData(
            byte[] cmsdCert,
            PinDataProvider pinDataProvider) throws GeneralSecurityException {
        try {
            // The RGK is stored in the field before signing, so it is kept for
            // setRegistrationResponseData even if a later step fails.
            this.generatedRgk = this.crypto.generateEncryptedRgk();

            // Create and sign the RGK
            final CmsDPublicKeyEncryptedData cmsDPublicKeyEncryptedData = this.crypto
                    .createSignedRgk(generatedRgk, cmsdCert);

            // Encrypt the mobile PIN with the RGK
            RgkEncryptedData rgkEncryptedMobilePIN = null;
            // With no PIN provider, no PIN is encrypted and getNewMobilePin returns null.
            if (pinDataProvider != null) {
                rgkEncryptedMobilePIN = this.crypto.encryptPinBlockWithRgk(generatedRgk,
                    walletIdentificationDataProvider, pinDataProvider.getEncryptedNewPin());
            }

            // Copied into a final local so the anonymous class below can capture it.
            final RgkEncryptedData newMobilePin = rgkEncryptedMobilePIN;

            // The returned object only hands back values computed above; it does no cryptography
            // when called.
            return new RegistrationRequestParameters() {
                @Override
                public CmsDPublicKeyEncryptedData getRandomGeneratedKey() {
                    return cmsDPublicKeyEncryptedData;
                }

                @Override
                public RgkEncryptedData getNewMobilePin() {
                    if (newMobilePin == null) {
                        return null;
                    }
                    return newMobilePin;
                }
            };
        } catch (GeneralSecurityException e) {
            // The error code is appended to the message text, for example "Failed to get
            // registration request parameters SDK_CRYPTO_OPERATION_FAILED".
            throw new GeneralSecurityException ("Failed to get registration request parameters " + ErrorCode.SDK_CRYPTOGRAPHY_ERROR, e);
        }
    }

    @Override
    public DekEncryptedData getSetPinRequestData(
            PinDataProvider pinDataProvider
    ) throws GeneralSecurityException {

        // Mobile keys must already be stored by setRegistrationResponseData, or the call fails
        // before any encryption.
        if (!this.parametersProvider.hasCommunicationParameters()) {
            throw new GeneralSecurityException("Communication parameters are missing " + ErrorCode.SDK_CRYPTOGRAPHY_ERROR);
        }

        try {
            // The PIN is encrypted with the DEK from the stored mobile keys, so it is bound to the
            // current registration.
            RMKekEncryptedData encryptedDek = this.parametersProvider.getEncryptedMobileKeys().getEncryptedDek();

            // Encrypt the pin.
            return crypto.encryptPinBlockWithDek(encryptedDek,
                    walletIdentificationDataProvider, pinDataProvider.getEncryptedNewPin());
        } catch (GeneralSecurityException e) {
            throw new GeneralSecurityException ("Failed to get registration request parameters " + ErrorCode.SDK_CRYPTOGRAPHY_ERROR, e);
        }
    }

    @Override
    public void setRegistrationResponseData(
            final RgkEncryptedMobileKeys rgkEncryptedMobileKeys,
            String communicationParametersId) throws GeneralSecurityException {

        // Read before the RGK check, so a null key set makes this line throw NullPointerException
        // rather than the GeneralSecurityException below.
        final String keySetId = rgkEncryptedMobileKeys.getKeySetId();

        // Requires an earlier getRegistrationRequestData call in this instance, since that is the
        // only place generatedRgk is set.
        if (generatedRgk == null || generatedRgk.getEncryptedData() == null) {
            throw new GeneralSecurityException("Unable to retrieve RGK "+ ErrorCode.SDK_CRYPTOGRAPHY_ERROR);
        }

        // Each of the three server keys is re-wrapped from the RGK to the RM KEK by its own
        // exchange call; a failure in any one stops the method before anything is stored.
        try {
            // Exchange RGK into RMKEK
            final RMKekEncryptedData encryptedDek = this.crypto.exchangeRgkForRmKek(
                    generatedRgk,
                    rgkEncryptedMobileKeys.getEncryptedDek()
            );

            final RMKekEncryptedData encryptedMacKey = this.crypto.exchangeRgkForRmKek(
                    generatedRgk,
                    rgkEncryptedMobileKeys.getEncryptedMacKey()
            );

            final RMKekEncryptedData encryptedTransportKey = this.crypto.exchangeRgkForRmKek(
                    generatedRgk,
                    rgkEncryptedMobileKeys.getEncryptedTransportKey()
            );

            // Bundles the three exchanged keys with the server's key set ID as the RM KEK mobile
            // keys.
            RMKekEncryptedMobileKeys rmKekEncryptedMobileKeys = new RMKekEncryptedMobileKeys() {
                @Override
                public String getKeySetId() {
                    return keySetId;
                }

                @Override
                public RMKekEncryptedData getEncryptedMacKey() {
                    return encryptedMacKey;
                }

                @Override
                public RMKekEncryptedData getEncryptedTransportKey() {
                    return encryptedTransportKey;
                }

                @Override
                public RMKekEncryptedData getEncryptedDek() {
                    return encryptedDek;
                }
            };

            // Stores the keys under the given communication parameters ID, which turns on
            // hasCommunicationParameters for PIN requests and push decryption.
            this.parametersProvider.setCommunicationParameters(
                rmKekEncryptedMobileKeys, communicationParametersId
            );
        } catch (GeneralSecurityException e) {
            // The message says "get" although this is the response step; only the appended error
            // code tells the failures apart.
            throw new GeneralSecurityException ("Failed to get registration request parameters " + ErrorCode.SDK_CRYPTOGRAPHY_ERROR, e);
        }

    }

}
