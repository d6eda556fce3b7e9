/*
 * Implements the CMS-D remote management client: it turns wallet API calls into commands, runs
 * incoming push notifications through a session check, and relays command results to the client's
 * event listener. initialize must run first; it builds one session context provider that the
 * command queue and command factory share. Public request methods build a command through the
 * factory and admit it through addCommandInQueue, which allows only one command at a time.
 * Notifications are parsed and checked against the stored mobile key set id, then the session is
 * stored and its pending action may queue a provision command. Registration keeps the generated
 * RGK in a field between getRegistrationRequestData and setRegistrationResponseData.
 */
package com.sylatix.mpsdk.remotemanagement;

import android.text.TextUtils;

import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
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
import com.sylatix.mpsdk.remotemanagement.commands.CmsDCommandFactory;
import com.sylatix.mpsdk.remotemanagement.commands.CommandEventListener;
import com.sylatix.mpsdk.remotemanagement.commands.CommandFactory;
import com.sylatix.mpsdk.remotemanagement.commands.RemoteManagementCommand;
import com.sylatix.mpsdk.remotemanagement.commands.impl.ChangePinCommand;
import com.sylatix.mpsdk.remotemanagement.commands.impl.DeleteTokenCommand;
import com.sylatix.mpsdk.remotemanagement.commands.impl.GetSystemHealthCommand;
import com.sylatix.mpsdk.remotemanagement.commands.impl.GetTaskStatusCommand;
import com.sylatix.mpsdk.remotemanagement.commands.impl.NotifyProvisioningResultCommand;
import com.sylatix.mpsdk.remotemanagement.commands.impl.ReplenishCommand;
import com.sylatix.mpsdk.remotemanagement.commands.impl.RequestSessionCommand;
import com.sylatix.mpsdk.remotemanagement.commands.impl.SetPinCommand;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDPushNotification;
import com.sylatix.mpsdk.remotemanagement.queue.CmsDCommandQueue;
import com.sylatix.mpsdk.remotemanagement.queue.CommandQueue;
import com.sylatix.mpsdk.remotemanagement.queue.CommandQueueHelper;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.session.CmsDSessionContextProvider;
import com.sylatix.mpsdk.remotemanagement.session.SessionContext;
import com.sylatix.mpsdk.remotemanagement.session.SessionContextProvider;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;

/**
 * CMS-D Communication manager implementation.
 */
public class CmsDRemoteCommunicationManager implements RemoteCommunicationManager,
        CommandEventListener, CommandQueueHelper {

    /**
     * Pending-action value from the session data that makes processPendingAction build and queue a
     * provision command.
     */
    private static final String PENDING_ACTION_PROVISION = "PROVISION";

    /**
     * Pending-action value that only notifies the listener of a card or wallet PIN reset; no
     * command is queued for it.
     */
    private static final String PENDING_ACTION_RESET_MOBILE_PIN = "RESET_MOBILE_PIN";

    /**
     * Logger tagged with this class name; begin/end pairs bracket each API call and its matching
     * completion callback.
     */
    private final LogUtils mLogUtils =
            LogUtils.getInstance("REMOTE MANAGEMENT | " + CmsDRemoteCommunicationManager.class.getName());

    /**
     * Returned by getWalletIdentificationDataProvider and passed to each PIN-block encryption in
     * the registration and set-PIN paths.
     */
    private WalletIdentificationDataProvider mWalletIdentificationDataProvider;

    // The event listener used to notify clients when a remote management API call
    // completes or to request
    // information pertaining to the completion of processing a notification.
    private RemoteCommunicationEventListener mRemoteCommunicationEventListener;

    // The command factory used to create remote management commands.
    CommandFactory mCommandFactory;

    // The command queue used to manage the commands.
    CommandQueue mCommandQueue;

    // Session provider
    SessionContextProvider mSessionContextProvider;

    // Push notification handler
    CmsDPushNotificationHandler mPushNotificationHandler;

    /**
     * Card id saved by onProvisionCommandCompleted until the notify-result command finishes;
     * onNotifyProvisioningResultCommandCompleted clears it after reading it.
     */
    private String mProvisionedCardId;

    /**
     * Card profile saved with mProvisionedCardId; it is reported only when both are set, and it is
     * not cleared afterwards.
     */
    private DigitizedCard mProvisionedDigitizedCardProfile;

    /**
     * Crypto service used to build the RGK, sign it, encrypt PIN blocks and exchange the
     * registration keys.
     */
    private RemoteManagementCrypto mRemoteManagementCrypto;

    /**
     * Holds the stored mobile keys; notification handling and set-PIN requests fail when it has no
     * communication parameters.
     */
    private CommunicationParametersProvider mCommunicationParametersProvider;

    /**
     * RGK from the latest getRegistrationRequestData call; setRegistrationResponseData needs it,
     * so registration must run those two calls in that order on this instance.
     */
    private RMKekEncryptedData mRgk;

    /**
     * Set only by the seven-argument initialize; the six-argument overload does not overwrite it.
     */
    private SecurityIncidentService mSecurityIncidentService;

    /**
     * Construction order matters: the session provider is created first because the command queue
     * and command factory both take that same instance, so a session stored by
     * validateAndCreateSession is the one commands read.
     */
    @Override
    public void initialize(final RemoteManagementCrypto remoteManagementCrypto,
                           final HttpManager httpManager,
                           final RemoteCommunicationEventListener remoteCommunicationEventListener,
                           final CommunicationParametersProvider communicationParametersProvider,
                           final WalletIdentificationDataProvider walletIdentificationDataProvider,
                           final CommunicationRetryParametersProvider retryParameterProvider) {

        mLogUtils.beginLog("initialize");

        // Fresh provider on every call, so calling initialize again discards any earlier session
        // and queue.
        mSessionContextProvider = new CmsDSessionContextProvider();

        // The queue receives this object as its CommandQueueHelper, so it can call back here.
        mCommandQueue = new CmsDCommandQueue(this, mSessionContextProvider);

        // Keep a reference to the event listener so we can notify the client of commands completing
        // or requesting info
        // pertaining to the completion of processing a notification.
        mCommunicationParametersProvider = communicationParametersProvider;
        // Kept for the registration and PIN encryption methods below, which use it directly rather
        // than through the factory.
        mRemoteManagementCrypto = remoteManagementCrypto;
        mWalletIdentificationDataProvider = walletIdentificationDataProvider;
        // Every command callback below forwards to this listener, so it must be non-null before
        // any command completes.
        mRemoteCommunicationEventListener = remoteCommunicationEventListener;

        // notification handler
        mPushNotificationHandler = new CmsDPushNotificationHandler(remoteManagementCrypto,
                communicationParametersProvider);

        // Command factory
        mCommandFactory = new CmsDCommandFactory(httpManager,
                remoteManagementCrypto,
                this,
                mSessionContextProvider,
                walletIdentificationDataProvider,
                communicationParametersProvider,
                retryParameterProvider);

        // The factory gets this object as its command event listener, which routes every command
        // outcome to the on...Completed and on...Failed methods below.
        mLogUtils.endLog("initialize");
    }

    /**
     * Stores the incident service before delegating so the value is in place once the main
     * initialize returns.
     */
    @Override
    public void initialize(final RemoteManagementCrypto remoteManagementCrypto,
                           final HttpManager httpManager,
                           final RemoteCommunicationEventListener remoteCommunicationEventListener,
                           final CommunicationParametersProvider communicationParametersProvider,
                           final WalletIdentificationDataProvider walletIdentificationDataProvider,
                           final CommunicationRetryParametersProvider retryParameterProvider,
                           final SecurityIncidentService securityIncidentService) {
        mSecurityIncidentService = securityIncidentService;

        initialize(remoteManagementCrypto,
                httpManager,
                remoteCommunicationEventListener,
                communicationParametersProvider,
                walletIdentificationDataProvider,
                retryParameterProvider);
    }

    /**
     * Unlike the other request methods this returns nothing, so a rejection by addCommandInQueue
     * reaches the caller only through the cancelled command.
     */
    @Override
    public void requestTaskStatusUpdate(final String taskId) {
        mLogUtils.beginLog("requestTaskStatusUpdate");

        // Build get task status command.
        final GetTaskStatusCommand getTaskStatusCommand =
                mCommandFactory.createGetTaskStatusCommand(
                        mSessionContextProvider,
                        taskId);

        addCommandInQueue(getTaskStatusCommand);
    }

    /**
     * Comes straight from the queue, so its value reflects the command the queue marks as in
     * progress, not the last request made here.
     */
    @Override
    public String getCurrentRequestId() {
        return mCommandQueue.getInProgressRequestId();
    }

    /**
     * The request id is returned even when addCommandInQueue rejects the command, so callers
     * cannot tell a rejection from this value alone.
     */
    @Override
    public String requestReplenish(final String cardId,
                                   final SingleUseKeyStatus[] usedTokenList) {
        mLogUtils.beginLog("requestReplenish");

        // Build replenish command.
        final ReplenishCommand replenishCommand =
                mCommandFactory.createReplenishCommand(
                        cardId,
                        usedTokenList);

        addCommandInQueue(replenishCommand);

        // Return the request ID.
        return replenishCommand.getRequestId();
    }

    /**
     * A non-null cardId targets that card's PIN; compare requestSetWalletPin, which passes null.
     */
    @Override
    public String requestSetPin(final String cardId, final PinDataProvider pinDataProvider) {
        mLogUtils.beginLog("requestSetPin");

        // Build set pin command.
        final SetPinCommand setPinCommand =
                mCommandFactory.createSetPinCommand(cardId, pinDataProvider);

        addCommandInQueue(setPinCommand);

        // Return the request ID.
        return setPinCommand.getRequestId();
    }

    /**
     * Same flow as requestSetPin, but builds a change-PIN command for the given card.
     */
    @Override
    public String requestChangePin(final String cardId, final PinDataProvider pinDataProvider) {
        mLogUtils.beginLog("requestChangePin");

        // Build change pin command.
        final ChangePinCommand changePinCommand =
                mCommandFactory.createChangePinCommand(cardId, pinDataProvider);

        addCommandInQueue(changePinCommand);

        // Return the request ID.
        return changePinCommand.getRequestId();
    }

    /**
     * Passing a null card id to the factory selects the wallet-level PIN instead of a card PIN;
     * the result arrives through onSetWalletPinCommandCompleted or onSetWalletPinCommandFailed.
     */
    @Override
    public String requestSetWalletPin(final PinDataProvider pinDataProvider) {
        mLogUtils.beginLog("requestSetWalletPin");

        // Build set wallet mobile pin command.
        final SetPinCommand setPinCommand =
                mCommandFactory.createSetPinCommand(null,
                        pinDataProvider);

        addCommandInQueue(setPinCommand);

        // Return the request ID.
        return setPinCommand.getRequestId();
    }

    /**
     * Wallet variant of requestChangePin, again marked by a null card id.
     */
    @Override
    public String requestChangeWalletPin(final PinDataProvider pinDataProvider) {
        mLogUtils.beginLog("requestChangeWalletPin");

        // Build change wallet mobile pin command.
        final ChangePinCommand changePinCommand =
                mCommandFactory.createChangePinCommand(null,
                        pinDataProvider);

        addCommandInQueue(changePinCommand);

        // Return the request ID.
        return changePinCommand.getRequestId();
    }

    /**
     * The used-token list goes into the delete command; the outcome arrives in
     * onDeleteTokenCommandCompleted or onDeleteTokenCommandFailed.
     */
    @Override
    public String requestDeleteCard(final String cardId,
                                    final SingleUseKeyStatus[] usedTokenList) {
        mLogUtils.beginLog("requestDeleteCard");

        // Build delete token command.
        final DeleteTokenCommand deleteTokenCommand =
                mCommandFactory.createDeleteTokenCommand(
                        cardId,
                        usedTokenList);

        addCommandInQueue(deleteTokenCommand);

        // Return the request ID.
        return deleteTokenCommand.getRequestId();
    }

    /**
     * Takes no arguments; the result is signalled only as success or failure through the listener.
     */
    @Override
    public String requestSystemHealth() {
        mLogUtils.beginLog("requestSystemHealth");

        // Build getSystemHealthCommand.
        final GetSystemHealthCommand getSystemHealthCommand =
                mCommandFactory.createGetSystemHealthCommand();

        addCommandInQueue(getSystemHealthCommand);

        return getSystemHealthCommand.getRequestId();

    }


    /**
     * Validation must come first: it stores the new session context that processPendingAction
     * reads, and if it throws, no pending action runs.
     */
    @Override
    public void processNotificationData(final String pushNotificationJson)
            throws RemoteManagementException {

        mLogUtils.beginLog("processPushedData");

        validateAndCreateSession(pushNotificationJson);

        processPendingAction();

        mLogUtils.endLog("processPushedData");
    }


    /**
     * Clears the queue and reports true every time; it does not check whether anything was queued.
     */
    @Override
    public boolean cancelPendingRequests() {
        mLogUtils.beginLog("cancelPendingRequests");

        mCommandQueue.clearQueue();

        mLogUtils.debugLog("cancel true");

        mLogUtils.endLog("cancelPendingRequests");
        return true;
    }

    /**
     * Returns the provider passed to initialize, or null before initialize has run.
     */
    @Override
    public WalletIdentificationDataProvider getWalletIdentificationDataProvider() {
        return this.mWalletIdentificationDataProvider;
    }


    // ----------------------------------------------------------------------------------------------------------------
    // Internal Methods
    // ----------------------------------------------------------------------------------------------------------------

    void processPendingAction() {
        // Reads the session just stored by validateAndCreateSession and acts on its pending
        // action, if there is one.
        mLogUtils.beginLog("processPendingAction");

        // Comes from the shared provider, so this is the session that validateAndCreateSession
        // just stored.
        final SessionContext sessionContext = mSessionContextProvider.getSessionContext();
        RemoteManagementCommand command = null;

        // Ends quietly with only a log entry, not an exception, so processNotificationData still
        // returns normally here.
        if (sessionContext == null || sessionContext.getSessionData() == null) {
            mLogUtils.errorLog("Session context or data is unexpectedly null");
            mLogUtils.endLog("processPendingAction");
            return;
        }

        final SessionData sessionData = sessionContext.getSessionData();

        // A null pending action skips the switch; with command still null, nothing is queued.
        if (sessionData.getPendingAction() != null) {
            switch (sessionData.getPendingAction()) {
                // The provision command is built from this session context, so it carries the
                // notification's session data.
                case PENDING_ACTION_PROVISION:
                    mLogUtils.debugLog("PENDING_ACTION_PROVISION");

                    command = mCommandFactory.createProvisionCommand(sessionContext);
                    break;
                // Works at once through the listener with no server round trip; command stays
                // null.
                case PENDING_ACTION_RESET_MOBILE_PIN:

                    mLogUtils.debugLog("PENDING_ACTION_RESET_MOBILE_PIN");

                    // A token unique reference marks a card PIN reset; without one the reset
                    // applies to the wallet PIN.
                    if (sessionData.getTokenUniqueReference() != null) {
                        // Reset the card mobile PIN and notify the client.
                        mRemoteCommunicationEventListener.onCardPinReset(sessionData.getTokenUniqueReference());

                    } else {

                        // Reset the wallet mobile PIN and notify the client.
                        mRemoteCommunicationEventListener.onWalletPinReset();
                    }
                    break;
                // Unknown pending actions are only logged and queue nothing.
                default:
                    mLogUtils.debugLog("Default pending action= " + sessionData.getPendingAction());
                    break;
            }
        }

        // Added directly to the queue rather than through addCommandInQueue, so the
        // one-command-at-a-time size check does not apply here.
        if (command != null) {
            mCommandQueue.add(command);
        }

        mLogUtils.endLog("processPendingAction");
    }

    /**
     * @param commandToExecute the command to execute
     */
    void addCommandInQueue(final RemoteManagementCommand commandToExecute) {
        // Example: if a set-PIN command is still queued when requestReplenish runs, the queue size
        // is 1, so the replenish command gets status ALREADY_IN_PROCESS and is cancelled, and
        // requestReplenish still returns its request id.
        mLogUtils.beginLog("addCommandInQueue");

        // Execute the command if only there is none in progress. The user can only do one thing at
        // a time; if there is a command in progress then reject this one.
        if (mCommandQueue.getSize() > 0) {
            // Used only for the log line; it may be null even when the size is positive, which the
            // log handles.
            final RemoteManagementCommand currentCommand = mCommandQueue.getCurrentCommand();

            mLogUtils.debugLog(
                    "ALREADY_IN_PROCESS " + (currentCommand == null ? "NULL" : currentCommand.getCommandUrl()));
            mCommandQueue.printQueueContents();

            commandToExecute.setCommandStatus(CommandStatus.ALREADY_IN_PROCESS);
            commandToExecute.cancel();
        } else {
            // Enqueue the command
            mCommandQueue.add(commandToExecute);
            // Reached only on the accepting branch.
            mLogUtils.endLog("addCommandInQueue");
        }
    }

    void validateAndCreateSession(final String pushNotificationJson) throws RemoteManagementException {
        // Checks run in order: input present, no command executing, keys registered, notification
        // parses, key set id matches. Only then is the session stored and the queue told.
        mLogUtils.beginLog("validateAndCreateSession");

        // This exception is thrown before the try block, so it keeps its plain message without the
        // "Unable to parse" prefix.
        if (pushNotificationJson == null || pushNotificationJson.length() == 0) {
            mLogUtils.errorLog("Push notification data is null or emptyINVALID_INPUT");

            throw new RemoteManagementException("Push notification data is null or empty",
                    "INVALID_INPUT");
        }

        try {
            // A notification that arrives mid-command is refused rather than replacing the session
            // that the running command may be using.
            if (mCommandQueue.isCommandExecuting()) {
                final RemoteManagementCommand currentCommand = mCommandQueue.getCurrentCommand();

                mLogUtils.debugLog(
                        "ALREADY_IN_PROCESS " + (currentCommand == null ? "NULL" : currentCommand.getCommandUrl()));

                throw new RemoteManagementException(
                        "another request is being processed",
                        "ALREADY_IN_PROCESS");
            }

            // Without stored mobile keys the notification cannot be decrypted, so it fails before
            // any parsing.
            if (!mCommunicationParametersProvider.hasCommunicationParameters()) {
                mLogUtils.debugLog("Failed to decrypt push notification data, Mobile keys are missing",
                        "REGISTRATION_DATA_NOT_AVAILABLE");
                throw new RemoteManagementException("Failed to decrypt push notification data, Mobile keys are missing",
                        "REGISTRATION_DATA_NOT_AVAILABLE");

            }

            // Any non-RemoteManagementException from parsing falls into the generic catch below
            // and is reported as INVALID_INPUT.
            CmsDPushNotification parsedNotification =
                    mPushNotificationHandler.parsePushNotification(pushNotificationJson);

            // If the stored keys or their id are null, the call throws a NullPointerException,
            // which the generic catch also reports as INVALID_INPUT.
            String savedKeySetId = mCommunicationParametersProvider.getEncryptedMobileKeys().getKeySetId();

            // Calls equals on the stored id, so a null id in the notification is a mismatch, not a
            // crash.
            if (!savedKeySetId.equals(parsedNotification.getMobileKeysetId())) {
                mLogUtils.debugLog("Received wrong mobile key set ID in notification",
                        "MOBILE_KEYSET_MISMATCH");
                throw new RemoteManagementException("Received wrong mobile key set ID",
                        "MOBILE_KEYSET_MISMATCH");
            }

            // The session is built from the parsed notification only after the key set id check
            // passes.
            SessionContext sessionContext = mPushNotificationHandler.parseSessionData(parsedNotification);

            // Stored before onSessionArrived so the queue and processPendingAction see the new
            // session.
            mSessionContextProvider.updateSessionContext(sessionContext);

            // Called only after a session is fully stored; none of the failures above reach it.
            mCommandQueue.onSessionArrived();

        } catch (RemoteManagementException remoteEx) {

            // Rethrows with the same error code and a prefixed message. Example: the
            // ALREADY_IN_PROCESS case surfaces as "Unable to parse push notification data: another
            // request is being processed" with code ALREADY_IN_PROCESS.
            mLogUtils.errorLog("Unable to parse push notification data: " + remoteEx.getMessage()
                    + remoteEx.getErrorCode());

            throw new RemoteManagementException("Unable to parse push notification data: " + remoteEx.getMessage(),
                    remoteEx.getErrorCode());
        } catch (final Exception ex) {

            // Every other exception, runtime ones included, is narrowed to INVALID_INPUT; its
            // original stack is not attached as a cause.
            mLogUtils.errorLog("Unable to parse push notification data: " + ex.getMessage()
                    + "INVALID_INPUT");

            throw new RemoteManagementException("Unable to parse push notification data: " + ex.getMessage(),
                    "INVALID_INPUT");
        } finally {
            // Runs on both the success and failure paths, closing the log opened above.
            mLogUtils.endLog("validateAndCreateSession");
        }
    }


    // =================================================================================================================
    // Command Event Listeners
    // =================================================================================================================

    @Override
    public void onDeleteTokenCommandCompleted(final RemoteManagementCommand command, final String cardId) {
        // Notify the client.
        mRemoteCommunicationEventListener.onDeleteCardSuccess(cardId, command.getRequestId());
        // The end label matches the beginLog in requestDeleteCard, closing that trace when the
        // command completes.
        mLogUtils.debugLog("onDeleteCardSuccess");
        mLogUtils.endLog("requestDeleteCard");
    }

    /**
     * The request id comes from the command itself, matching the value requestDeleteCard returned
     * to the caller.
     */
    @Override
    public void onDeleteTokenCommandFailed(final RemoteManagementCommand command,
                                           final String cardId,
                                           final String errorCode,
                                           final String errorMessage,
                                           final Exception exception) {

        // Notify the client.
        mRemoteCommunicationEventListener.onDeleteCardFailed(
                cardId,
                command.getRequestId(),
                errorCode,
                errorMessage,
                exception);
        mLogUtils.debugLog("onDeleteCardFailed");
        mLogUtils.endLog("requestDeleteCard");
    }


    /**
     * The listener gets no payload; the command argument is not read.
     */
    @Override
    public void onGetSystemHealthCommandCompleted(final RemoteManagementCommand command) {


        // Notify the client.
        mRemoteCommunicationEventListener.onSystemHealthCompleted();

        mLogUtils.debugLog("onSystemHealthCompleted");

        mLogUtils.endLog("requestSystemHealth");
    }

    /**
     * Error details are passed on unchanged; no request id is given to the client.
     */
    @Override
    public void onGetSystemHealthCommandFailed(final RemoteManagementCommand command,
                                               final String errorCode,
                                               final String errorMessage,
                                               final Exception exception) {
        mRemoteCommunicationEventListener.onSystemHealthFailure(errorCode, errorMessage, exception);
        mLogUtils.debugLog("onSystemHealthFailure");
        mLogUtils.endLog("requestSystemHealth");
    }

    /**
     * The status string from the command is forwarded as-is; this closes the log opened in
     * requestTaskStatusUpdate.
     */
    @Override
    public void onGetTaskStatusCommandCompleted(final RemoteManagementCommand command,
                                                final String status) {
        // Notify the client.
        mRemoteCommunicationEventListener.onTaskStatusReceived(status);

        mLogUtils.debugLog("onTaskStatusReceived");
        mLogUtils.endLog("requestTaskStatusUpdate");
    }

    /**
     * Failure counterpart that passes on the code, message and exception unchanged.
     */
    @Override
    public void onGetTaskStatusCommandFailed(final RemoteManagementCommand command,
                                             final String errorCode,
                                             final String errorMessage,
                                             final Exception exception) {


        // Notify the client.
        mRemoteCommunicationEventListener.onTaskStatusReceivedFailure(errorCode, errorMessage, exception);


        mLogUtils.debugLog("onTaskStatusReceivedFailure");
        mLogUtils.endLog("requestTaskStatusUpdate");
    }

    /**
     * Second step of provisioning, reached after the notify-result command queued by
     * onProvisionCommandCompleted succeeds.
     */
    @Override
    public void onNotifyProvisioningResultCommandCompleted(final RemoteManagementCommand command) {
        // Success is reported only when both the saved id is non-empty and the profile is
        // non-null; otherwise no callback fires at all.
        if (!TextUtils.isEmpty(mProvisionedCardId) && mProvisionedDigitizedCardProfile != null) {
            mRemoteCommunicationEventListener.onProvisionSucceeded(mProvisionedDigitizedCardProfile,
                    mProvisionedCardId);

            mLogUtils.debugLog("success");
            mLogUtils.debugLog("callback onProvisionSucceeded");
            mLogUtils.endLog("notifyProvisioningResult");
        }
        // Cleared on both branches so a later notify completion cannot report this card again.
        mProvisionedCardId = null;

    }

    /**
     * Uses the cardId passed in, not mProvisionedCardId, and leaves the saved fields in place.
     */
    @Override
    public void onNotifyProvisioningResultCommandFailed(final RemoteManagementCommand command,
                                                        final String cardId,
                                                        final String errorCode,
                                                        final String errorMessage,
                                                        final Exception exception) {
        mRemoteCommunicationEventListener.onProvisionFailure(cardId,
                errorCode,
                errorMessage,
                exception);

        mLogUtils.debugLog("failed");
        mLogUtils.debugLog("callback onProvisionFailure");
        mLogUtils.endLog("notifyProvisioningResult");
    }

    /**
     * Provisioning is not reported yet: the card is saved and a SUCCESS notify-result command is
     * queued, and the client hears of success only from
     * onNotifyProvisioningResultCommandCompleted.
     */
    @Override
    public void onProvisionCommandCompleted(
            final RemoteManagementCommand command,
            final DigitizedCard digitizedCardProfile,
            final String cardId) {

        // save details and wait for confirmation
        mProvisionedDigitizedCardProfile = digitizedCardProfile;
        // The log opened just below is closed by either notify-result callback.
        mProvisionedCardId = cardId;

        // Chain provisioning result success notification.
        mLogUtils.beginLog("notifyProvisioningResult");

        // Build notify provisioning result command
        final NotifyProvisioningResultCommand notifyPostProvisioningCommand =
                mCommandFactory.createNotifyProvisioningResultCommand(mSessionContextProvider,
                        cardId,
                        null,
                        null,
                        "SUCCESS");


        // add the notify provision to the command queue
        mCommandQueue.add(notifyPostProvisioningCommand);

    }

    /**
     * A failed provision command reports failure at once; no notify-result command is queued on
     * this path.
     */
    @Override
    public void onProvisionCommandFailed(final RemoteManagementCommand command,
                                         final String digitizedCardId,
                                         final String errorCode,
                                         final String errorMessage,
                                         final Exception exception) {


        // Notify the client.
        mRemoteCommunicationEventListener.onProvisionFailure(digitizedCardId,
                errorCode,
                errorMessage,
                exception);

        mLogUtils.debugLog("onProvisionFailure");
        mLogUtils.endLog("provision");
    }

    /**
     * The listener gets no data; the session itself arrives later through a push notification.
     */
    @Override
    public void onRequestSessionCommandCompleted(final RemoteManagementCommand command) {
        mRemoteCommunicationEventListener.onRequestSessionSuccess();
        mLogUtils.debugLog("onRequestSessionSuccess");
        mLogUtils.endLog("RequestSession");
    }

    /**
     * Forwards the failure unchanged and closes the RequestSession log.
     */
    @Override
    public void onRequestSessionCommandFailed(final RemoteManagementCommand command,
                                              final String errorCode,
                                              final String errorMessage,
                                              final Exception exception) {
        mRemoteCommunicationEventListener.onRequestSessionFailure(errorCode, errorMessage, exception);
        mLogUtils.debugLog("onRequestSessionFailure");
        mLogUtils.endLog("RequestSession");
    }

    /**
     * Uses the requestId argument supplied by the command, unlike onReplenishCommandFailed, which
     * reads it from the command.
     */
    @Override
    public void onReplenishCommandCompleted(final RemoteManagementCommand command,
                                            final String cardId,
                                            final String requestId,
                                            final ArrayList<SingleUseKey> singleUseKeyList) {

        // Notify the client.
        mRemoteCommunicationEventListener.onReplenishSucceeded(cardId,
                requestId,
                singleUseKeyList);
        mLogUtils.debugLog("onReplenishSucceeded");
        mLogUtils.endLog("RequestReplenish");
    }


    /**
     * The request id taken from the command matches what requestReplenish returned.
     */
    @Override
    public void onReplenishCommandFailed(final RemoteManagementCommand command,
                                         final String cardId,
                                         final String errorCode,
                                         final String message,
                                         final Exception exception) {

        // Notify the client.
        mRemoteCommunicationEventListener.onReplenishFailed(
                cardId,
                command.getRequestId(),
                errorCode,
                message,
                exception);
        mLogUtils.debugLog("onReplenishFailed");
        mLogUtils.endLog("RequestReplenish");
    }


    /**
     * Only the card id reaches the listener; the requestId argument is not forwarded.
     */
    @Override
    public void onChangeCardPinCommandCompleted(RemoteManagementCommand command, String cardId, String requestId) {

        // Notify the client.
        mRemoteCommunicationEventListener.onChangeCardPinSucceeded(cardId);

        mLogUtils.debugLog("onChangeCardPinSucceeded");
        mLogUtils.endLog("RequestChangePin");
    }

    /**
     * remainingTries is passed on so the client can show how many PIN attempts are left.
     */
    @Override
    public void onChangeCardPinCommandFailed(String cardId, int remainingTries, RemoteManagementCommand command, String errorCode, String message, Exception exception) {
        // Notify the client.
        mRemoteCommunicationEventListener.onChangeCardPinFailed(
                cardId,
                remainingTries,
                errorCode,
                message,
                exception);

        mLogUtils.debugLog("onChangeCardPinFailed");
        mLogUtils.endLog("RequestChangePin");
    }

    /**
     * Notifies the listener only; this callback writes no log entries.
     */
    @Override
    public void onSetCardPinCommandCompleted(RemoteManagementCommand command, String cardId, String requestId) {
        // Notify the client.
        mRemoteCommunicationEventListener.onSetCardPinSucceeded(cardId);
    }

    /**
     * Card-level failure, carrying remaining tries along with the error details.
     */
    @Override
    public void onSetCardPinCommandFailed(String cardId, final int remainingTries, RemoteManagementCommand command, String errorCode, String message, Exception exception) {

        // Notify the client.
        mRemoteCommunicationEventListener.onSetCardPinFailed(
                cardId,
                remainingTries,
                errorCode,
                message,
                exception);

        mLogUtils.debugLog("onSetCardPinFailed");
        mLogUtils.endLog("RequestSetPin");
    }


    /**
     * Wallet-level success; neither the command nor the requestId argument reaches the listener.
     */
    @Override
    public void onSetWalletPinCommandCompleted(RemoteManagementCommand command, String requestId) {

        // Notify the client.
        mRemoteCommunicationEventListener.onSetWalletPinSucceeded();

        mLogUtils.debugLog("onSetWalletPinSucceeded");
        mLogUtils.endLog("RequestSetWalletPin");

    }


    /**
     * Same shape as the card failure callback, without a card id.
     */
    @Override
    public void onSetWalletPinCommandFailed(final int remainingTries, RemoteManagementCommand command, String errorCode, String message, Exception exception) {
        // Notify the client.
        mRemoteCommunicationEventListener.onSetWalletPinFailed(
                remainingTries,
                errorCode,
                message,
                exception);

        mLogUtils.debugLog("onSetWalletPinFailed");
        mLogUtils.endLog("RequestSetWalletPin");
    }

    /**
     * Completion of the wallet change-PIN command, closing the log opened in
     * requestChangeWalletPin.
     */
    @Override
    public void onChangeWalletPinCommandCompleted(RemoteManagementCommand command, String requestId) {
        // Notify the client.
        mRemoteCommunicationEventListener.onChangeWalletPinSucceeded();

        mLogUtils.debugLog("onChangeWalletPinSucceeded");
        mLogUtils.endLog("RequestChangeWalletPin");
    }

    /**
     * Forwards the remaining tries and error details unchanged.
     */
    @Override
    public void onChangeWalletPinCommandFailed(final int remainingTries, RemoteManagementCommand command, String errorCode, String message, Exception exception) {
        // Notify the client.
        mRemoteCommunicationEventListener.onChangeWalletPinFailed(
                remainingTries,
                errorCode,
                message,
                exception);

        mLogUtils.debugLog("onChangeWalletPinFailed");
        mLogUtils.endLog("RequestChangeWalletPin");
    }

    /**
     * Builds a new command on each call and returns it without queueing it; the caller decides
     * when to run it.
     */
    @Override
    public RequestSessionCommand getRequestSessionCommand() {
        mLogUtils.beginLog("getRequestSessionCommand");

        final RequestSessionCommand requestSessionCommand = mCommandFactory.createRequestSessionCommand();

        mLogUtils.debugLog("creating a requestSessionCommand request ID= " + requestSessionCommand.getRequestId());
        mLogUtils.endLog("getRequestSessionCommand");

        return requestSessionCommand;

    }

    /**
     * An interim event: the PIN change has started and is tracked by taskId, which
     * requestTaskStatusUpdate can poll.
     */
    @Override
    public void onChangeCardMobilePinStarted(String cardId, String taskId) {
        mLogUtils.beginLog("onChangeCardMobilePinStarted");

        mLogUtils.debugLog("cardId = " + cardId);
        mLogUtils.debugLog("taskId = " + taskId);

        mRemoteCommunicationEventListener.onChangeCardMobilePinStarted(
                cardId,
                taskId);

        mLogUtils.endLog("onChangeCardMobilePinStarted");
    }


    /**
     * Wallet variant of the started event, identified only by taskId.
     */
    @Override
    public void onChangeWalletMobilePinStarted(String taskId) {
        mLogUtils.beginLog("onChangeWalletMobilePinStarted");

        mLogUtils.debugLog("taskId = " + taskId);

        mRemoteCommunicationEventListener.onChangeWalletMobilePinStarted(taskId);

        mLogUtils.endLog("onChangeWalletMobilePinStarted");
    }

    /**
     * First half of registration: makes a new RGK, keeps it in mRgk for
     * setRegistrationResponseData, and returns it signed together with an optional RGK-encrypted
     * PIN block.
     */
    @Override
    public RegistrationRequestParameters getRegistrationRequestData(
            final byte[] requestPublicKeyBytes, final PinDataProvider pinDataProvider) throws GeneralSecurityException {
        mLogUtils.beginLog("getRegistrationRequestData");

        // Each call overwrites mRgk, so a response must be handled with the RGK from the most
        // recent request.
        try {
            // Generate the RGK for the user.
            mRgk = mRemoteManagementCrypto.generateEncryptedRgk();

            // Sign the RGK.
            final CmsDPublicKeyEncryptedData signedRgk =
                    mRemoteManagementCrypto.createSignedRgk(mRgk, requestPublicKeyBytes);

            // Get the PIN block.
            final RgkEncryptedData rgkEncryptedPinBlock;
            // With no PIN provider the registration request carries no PIN block, and
            // getNewMobilePin returns null.
            if (pinDataProvider != null) {
                rgkEncryptedPinBlock = mRemoteManagementCrypto.encryptPinBlockWithRgk(mRgk,
                        mWalletIdentificationDataProvider,
                        pinDataProvider.getEncryptedNewPin());
            } else {
                rgkEncryptedPinBlock = null;
            }

            // The anonymous parameters object captures the two local values, so later changes to
            // mRgk do not change what it returns.
            return new RegistrationRequestParameters() {

                @Override
                public CmsDPublicKeyEncryptedData getRandomGeneratedKey() {
                    return signedRgk;
                }

                @Override
                public RgkEncryptedData getNewMobilePin() {
                    return rgkEncryptedPinBlock == null ? null : rgkEncryptedPinBlock;
                }

            };

        } catch (final GeneralSecurityException e) {
            // Only GeneralSecurityException is rewrapped here; runtime exceptions pass through
            // unchanged.
            throw new GeneralSecurityException(
                    "Failed to get registration request parameters SDK_CRYPTO_OPERATION_FAILED", e);

        } finally {
            mLogUtils.endLog("getRegistrationRequestData");
        }
    }

    /**
     * Encrypts the new PIN with the stored DEK, not the RGK, so it needs registration to be
     * complete already.
     */
    @Override
    public DekEncryptedData getSetPinRequestData(final PinDataProvider pinDataProvider) throws GeneralSecurityException {
        mLogUtils.beginLog("getSetPinRequestData");
        // Checked before the try, so this exception is not rewrapped by the catch below.
        if (!mCommunicationParametersProvider.hasCommunicationParameters()) {
            throw new GeneralSecurityException("Communication parameters are missing SDK_CRYPTO_OPERATION_FAILED");
        }

        // The DEK stays in its stored encrypted form; the crypto service takes it as is.
        try {
            // Get the DEK.
            final RMKekEncryptedData encryptedDataEncryptionKey = mCommunicationParametersProvider
                    .getEncryptedMobileKeys().getEncryptedDek();

            // A null pinDataProvider throws a NullPointerException here, which the catch does not
            // wrap.
            return mRemoteManagementCrypto
                    .encryptPinBlockWithDek(
                            encryptedDataEncryptionKey,
                            mWalletIdentificationDataProvider,
                            pinDataProvider.getEncryptedNewPin());

        } catch (final GeneralSecurityException e) {
            // Wraps crypto failures with a fixed message and keeps the cause.
            throw new GeneralSecurityException(
                    "Failed to get registration request parameters SDK_CRYPTO_OPERATION_FAILED", e);

        } finally {
            mLogUtils.endLog("getSetPinRequestData");
        }
    }

    /**
     * Second half of registration: re-encrypts the three received keys from the RGK form to the RM
     * KEK form and stores them, with the URL, as the communication parameters.
     */
    @Override
    public void setRegistrationResponseData(
            final RgkEncryptedMobileKeys encryptedMobileKeys,
            final String smsdUrl) throws GeneralSecurityException {
        mLogUtils.beginLog("setRegistrationResponseData");

        // Read before the RGK check, so a null encryptedMobileKeys fails here with a
        // NullPointerException.
        final String keySetId = encryptedMobileKeys.getKeySetId();

        // Fails when getRegistrationRequestData has not run first on this instance, or when its
        // RGK holds no data.
        if (mRgk == null || mRgk.getEncryptedData() == null) {
            throw new GeneralSecurityException(
                    "Unable to retrieve RGK SDK_CRYPTO_OPERATION_FAILED");
        }

        try {
            // The three exchanges run one after another; if any one throws, nothing is stored and
            // the earlier parameters stay in place.
            final RMKekEncryptedData encryptedDek = mRemoteManagementCrypto.exchangeRgkForRmKek(
                    mRgk,
                    encryptedMobileKeys.getEncryptedDek());

            final RMKekEncryptedData encryptedMac = mRemoteManagementCrypto.exchangeRgkForRmKek(
                    mRgk,
                    encryptedMobileKeys.getEncryptedMacKey());

            final RMKekEncryptedData encryptedTransport = mRemoteManagementCrypto.exchangeRgkForRmKek(
                    mRgk,
                    encryptedMobileKeys.getEncryptedTransportKey());

            // The key set id is passed through unchanged; validateAndCreateSession compares the
            // provider's stored id with each incoming notification's id.
            final RMKekEncryptedMobileKeys rmKekEncryptedMobileKeys = new RMKekEncryptedMobileKeys() {

                @Override
                public RMKekEncryptedData getEncryptedTransportKey() {
                    return encryptedTransport;
                }

                @Override
                public RMKekEncryptedData getEncryptedMacKey() {
                    return encryptedMac;
                }

                @Override
                public RMKekEncryptedData getEncryptedDek() {
                    return encryptedDek;
                }

                @Override
                public String getKeySetId() {
                    return keySetId;
                }
            };

            // The only write in this class to the communication parameters; after it,
            // hasCommunicationParameters gates notification handling and set-PIN data.
            mCommunicationParametersProvider.setCommunicationParameters(rmKekEncryptedMobileKeys,
                    smsdUrl);

        } catch (final GeneralSecurityException e) {
            // Wraps crypto failures with the cause attached; the finally block still ends the log.
            throw new GeneralSecurityException(
                    "Failed to get registration request parameters SDK_CRYPTO_OPERATION_FAILED", e);

        } finally {
            mLogUtils.endLog("setRegistrationResponseData");
        }
        mLogUtils.endLog("setRegistrationResponseData");
    }
}
