/*
 * Provisions a digitized card through remote management. execute may first install the local
 * session context, then builds a provision request from the token unique reference and request id,
 * encrypts it and sends it. onCommandSuccessful turns the deserialized response's card profile,
 * the optional ICC KEK and the locally stored encrypted DEK into a DigitizedCard and hands it to
 * the listener. Every failure path goes through onCommandFailed, which records the error code,
 * status and failure action before it notifies the listener.
 */
package com.sylatix.mpsdk.remotemanagement.commands.impl;

import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.commands.CommandEventListener;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDRequest;
import com.sylatix.mpsdk.remotemanagement.json.profile.DomainProfileBuilder;
import com.sylatix.mpsdk.remotemanagement.json.request.ProvisionRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.ProvisionResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandFailureAction;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.CommandSuccessAction;
import com.sylatix.mpsdk.remotemanagement.session.SessionContext;
import com.sylatix.mpsdk.remotemanagement.session.SessionContextProvider;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;

/**
 * Provision remote management command
 *
 */

public class ProvisionCommand extends BaseRemoteManagementCommand<ProvisionResponse> {

    /**
     * Log tag is the prefix plus the class name; execute brackets its work with beginLog and
     * endLog on this instance.
     */
    private final LogUtils mLogUtils = LogUtils
            .getInstance("REMOTE MANAGEMENT | " + ProvisionCommand.class.getName());

    /**
     * Optional; execute installs it into the session provider only when it is non-null, has
     * session data and reports a valid session, otherwise the provider's current session is used.
     */
    private SessionContext mLocalSessionContext;
    /**
     * Read once in the constructor from the provider's session, so a later session swap in execute
     * does not change it; it goes into the request and into every listener callback.
     */
    private String mTokenUniqueReference;
    private static final String mUrlEndpoint = "/paymentapp/1/0/provision";

    /**
     * Constructor for Provision Command
     * @param requestId a unique identifier for this request, which can be used for duplicate detection.
     * @param httpMgr interface to the http framework
     * @param rmCrypto interface for all mobile crypto operations
     * @param sessionProvider provider of the session context
     * @param walletIdProvider provider of the wallet identification data
     * @param cmdListener listener that is called back on command events
     * @param commProvider provider of the communication parameters
     * @param commRetYParametersProvider the communication retry parameters provider
     * @param context local session context which this command might have to use.
     */
    public ProvisionCommand(String requestId, HttpManager httpMgr, RemoteManagementCrypto rmCrypto,
                            SessionContextProvider sessionProvider, WalletIdentificationDataProvider walletIdProvider,
                            CommandEventListener cmdListener, CommunicationParametersProvider commProvider,
                            CommunicationRetryParametersProvider commRetYParametersProvider, SessionContext context) {
        super(requestId, httpMgr, rmCrypto, sessionProvider, walletIdProvider, cmdListener, commProvider, commRetYParametersProvider);
        mLocalSessionContext = context;
        // The chained calls mean the provider must already hold a session with session data when
        // the command is built, independent of the local context argument.
        mTokenUniqueReference = sessionProvider.getSessionContext().getSessionData()
                .getTokenUniqueReference();
    }

    /**
     * Getter for url endpoint
     * @return url endpoint
     */
    @Override
    String getUrlEndPoint() {
        return mUrlEndpoint;
    }

    @Override
    public boolean equals(Object obj) {
        // Every comparison returns false, so equality-based lookups never match two provision
        // commands, unlike ReplenishCommand, which compares token references.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    ProvisionResponse deserializeResponse(byte[] serializedResponse) {
        return ProvisionResponse.valueOf(serializedResponse);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void onCommandSuccessful(ProvisionResponse response) {
        // Without communication parameters there is no encrypted DEK to read, so the command fails
        // and leaves the queue before the response is examined.
        if (!mCommunicationParametersProvider.hasCommunicationParameters()) {
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "MOBILE_KEYS_MISSING", "Failed to decrypt provision response", null);
            return;
        }
        try {
            DekEncryptedData iccKek = null;
            // The ICC KEK is optional: a null value or a string such as "  " that trims to empty
            // leaves iccKek null, and null is what the profile builder receives.
            if (response.getIccKek() != null && !response.getIccKek().trim().isEmpty()) {
                iccKek = new DekEncryptedData(ByteArray.of(response.getIccKek()).getBytes());
            }

            // The locally stored encrypted DEK, which the builder gets together with the ICC KEK
            // and the crypto interface.
            RMKekEncryptedData localDek = mCommunicationParametersProvider
                    .getEncryptedMobileKeys().getEncryptedDek();

            // create Digitized Card object
            DigitizedCard digitizedCardProfile = DomainProfileBuilder
                    .build(response.getCardProfile(), iccKek, localDek, mRemoteManagementCrypto);
            // Status and success action are set before the listener is called, so the listener
            // already sees SUCCESS.
            setCommandStatus(CommandStatus.SUCCESS);
            mCommandSuccessAction = CommandSuccessAction.REMOVE_FROM_QUEUE;

            mCommandEventListener.onProvisionCommandCompleted(this,
                    digitizedCardProfile, mTokenUniqueReference);
        } catch (GeneralSecurityException e) {
            // A crypto failure while building the profile ends the command with removal from the
            // queue; the listener gets no card.
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "SDK_CRYPTO_OPERATION_FAILED", "Unable to decrypt mobile keys", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void onCommandFailed(CommandFailureAction failureAction, String errorCode, String description,
                         Exception exception) {
        // State is recorded first, so it is visible even when the listener is not notified.
        mErrorCode = errorCode;
        setCommandStatus(CommandStatus.FAILED);
        mCommandFailureAction = failureAction;

        // If client wants the SDK to remove the failed command from the Remote Management Manager's  queue as well.
        if (mCommandFailureAction == CommandFailureAction.REMOVE_FROM_QUEUE) {
            mCommandEventListener
                    .onProvisionCommandFailed(this, mTokenUniqueReference,
                            errorCode, description, exception);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() {
        try {
            mLogUtils.beginLog("execute");
            // Runs first, so any session swap happens before the request is encrypted and sent.
            replaceGlobalSessionWithLocal();

            ProvisionRequest provisionRequestModel =
                    new ProvisionRequest(mTokenUniqueReference, getRequestId());

            // Logs the plaintext request model before encryption.
            McbpLoggerInstance.getInstance().d(provisionRequestModel.toString());

            CmsDRequest encryptedRequest = encryptRequest(provisionRequestModel.buildAsJson());

            executeRequest(encryptedRequest.buildAsJson());
            // Only reached when no exception was thrown; the catch paths skip endLog.
            mLogUtils.endLog("execute");
        } catch (HttpException ex) {
            // Every catch removes the command from the queue and differs only in the error code; a
            // RemoteManagementException keeps its own code and message.
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR",
                    "Failed to execute Provision HTTP request", ex);
        } catch (GeneralSecurityException ex) {
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED",
                    "Failed to execute provision command", ex);
        } catch (RemoteManagementException ex) {
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE, ex.getErrorCode(),
                    ex.getMessage(), ex);
        }
    }

    private void replaceGlobalSessionWithLocal() {
        // The null checks come before isValidSession, so a missing context or missing session data
        // falls back to the global session instead of throwing.
        if (mLocalSessionContext != null && mLocalSessionContext.getSessionData() != null &&
                mLocalSessionContext.isValidSession()) {
            mSessionContextProvider.updateSessionContext(mLocalSessionContext);
            mLogUtils.debugLog("replaceGlobalSessionWithLocal");
        } else {
            mLogUtils.debugLog("UsingGlobalSession");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel() {
        // ALREADY_IN_PROCESS and DUPLICATE report CANCELED to the listener but leave the status
        // and failure action as they were.
        if (getStatus() == CommandStatus.ALREADY_IN_PROCESS) {
            mCommandEventListener
                    .onProvisionCommandFailed(this, mTokenUniqueReference, "CANCELED", "Another request is already in process", null);

        } else if (getStatus() == CommandStatus.DUPLICATE) {
            mCommandEventListener
                    .onProvisionCommandFailed(this, mTokenUniqueReference, "CANCELED", "Duplicate Request", null);
        } else {
            // For every other status the command becomes CANCELED and the listener is told that it
            // was cancelled or that no valid session could be obtained.
            setCommandStatus(CommandStatus.CANCELED);
            mCommandEventListener
                    .onProvisionCommandFailed(this, mTokenUniqueReference, "CANCELED", "Provision command cancelled or Could not get a valid session from CMS-D", null);
            // Set after the listener call, so during the callback the failure action still holds
            // its earlier value.
            mCommandFailureAction = CommandFailureAction.REMOVE_FROM_QUEUE;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTaskId() {
        // No task id is attached to provision commands.
        return null;
    }
}
