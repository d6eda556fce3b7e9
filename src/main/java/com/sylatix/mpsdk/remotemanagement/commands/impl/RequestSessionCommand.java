/*
 * Asks the remote-management server to open a session and reports the outcome to the command event
 * listener. execute first checks that communication parameters exist. It then builds a request
 * from the wallet's payment app instance id, provider id and the mobile key set id, and passes its
 * JSON to executeRequest without wrapping it through encryptRequest. A successful outcome sets the
 * success action to WAIT_FOR_SESSION. Failures go through onCommandFailed, which widens a removal
 * or session-retry action to CLEAR_QUEUE before telling the listener.
 */
package com.sylatix.mpsdk.remotemanagement.commands.impl;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.commands.CommandEventListener;
import com.sylatix.mpsdk.remotemanagement.json.request.RequestSessionRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandFailureAction;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.CommandSuccessAction;
import com.sylatix.mpsdk.remotemanagement.session.SessionContextProvider;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;

/**
 * An implementation for a session request command.
 *
 */
public class RequestSessionCommand extends BaseRemoteManagementCommand {

    /**
     * The path is appended to the service URL in getCommandUrl and is also returned on its own by
     * getUrlEndPoint.
     */
    private static final String mUrlEndpoint = "/paymentapp/1/0/requestSession";

    public RequestSessionCommand(final String requestId,
                                 final HttpManager httpManager,
                                 final RemoteManagementCrypto remoteManagementCrypto,
                                 final SessionContextProvider sessionContextProvider,
                                 final WalletIdentificationDataProvider walletIdentificationDataProvider,
                                 final CommandEventListener commandEventListener,
                                 final CommunicationParametersProvider communicationParametersProvider,
                                 final CommunicationRetryParametersProvider communicationRetryParametersProvider) {
        super(requestId,
                httpManager,
                remoteManagementCrypto,
                sessionContextProvider,
                walletIdentificationDataProvider,
                commandEventListener,
                communicationParametersProvider,
                communicationRetryParametersProvider);
    }

    /**
     * Get command URL
     * @return Session URL
     */
    @Override
    public String getCommandUrl() {
        // The two strings are joined with no separator, and the path starts with '/', so a service
        // URL that ends in '/' produces a double slash.
        return mCommunicationParametersProvider.getRemoteManagementServiceUrl() + mUrlEndpoint;
    }

    @Override
    String getUrlEndPoint() {
        return mUrlEndpoint;
    }

    @Override
    CmsDBaseResponse deserializeResponse(final byte[] serializedResponse) {
        //session request command does not use the function its just implemented in the base command therefore we just need to return a null here
        return null;
    }

    @Override
    void onCommandSuccessful(final CmsDBaseResponse response) {
        setCommandStatus(CommandStatus.SUCCESS);
        // WAIT_FOR_SESSION is set instead of REMOVE_FROM_QUEUE, which SetPinCommand uses on
        // success.
        mCommandSuccessAction = CommandSuccessAction.WAIT_FOR_SESSION;
        mCommandEventListener.onRequestSessionCommandCompleted(this);
    }

    @Override
    void onCommandFailed(CommandFailureAction action, String errorCode, String errorDescription, Exception exception) {
        mErrorCode = errorCode;
        setCommandStatus(CommandStatus.FAILED);
        mCommandFailureAction = action;

        // Only these two actions are escalated to CLEAR_QUEUE and reported to the listener; for
        // example, INVALIDATE_SESSION_AND_TRY_AGAIN becomes CLEAR_QUEUE. Any other action is
        // stored as given, the status becomes FAILED and the listener is not called.
        if (mCommandFailureAction == CommandFailureAction.REMOVE_FROM_QUEUE || mCommandFailureAction == CommandFailureAction.INVALIDATE_SESSION_AND_TRY_AGAIN) {
            mCommandFailureAction = CommandFailureAction.CLEAR_QUEUE;
            mCommandEventListener.onRequestSessionCommandFailed(this, errorCode, errorDescription, exception);
        }
    }

    @Override
    public void execute() {
        // Without communication parameters the key set id cannot be read. The command fails as
        // MOBILE_KEYS_MISSING, and because the action is REMOVE_FROM_QUEUE, onCommandFailed turns
        // it into CLEAR_QUEUE.
        if (!mCommunicationParametersProvider.hasCommunicationParameters()) {
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "MOBILE_KEYS_MISSING",
                    "Failed to execute request session command",
                    null);
            return;
        }

        try {
            // The identifier byte arrays are turned into strings with the platform default
            // charset.
            final RequestSessionRequest requestSessionRequest = new RequestSessionRequest(
                    new String(mWalletIdentificationDataProvider.getPaymentAppInstanceId()),
                    new String(mWalletIdentificationDataProvider.getPaymentAppProviderId()),
                    mCommunicationParametersProvider.getEncryptedMobileKeys().getKeySetId());
            McbpLoggerInstance.getInstance().d(requestSessionRequest.toString());
            // The JSON is sent as built, with no encryptRequest step, because this request runs
            // before any session exists.
            executeRequest(requestSessionRequest.buildAsJson());

        } catch(HttpException ex){
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "SDK_COMMUNICATION_ERROR",
                    "Failed to execute Session HTTP request",
                    ex);

        } catch(GeneralSecurityException ex){
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "SDK_CRYPTO_OPERATION_FAILED",
                    "Failed to execute request session command",
                    ex);
        } catch (RemoteManagementException ex) {
            // The exception's own error code and message are passed through unchanged.
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    ex.getErrorCode(),ex.getMessage(),ex);
        }
    }

    @Override
    public void cancel() {
        // The listener is called while mCommandFailureAction still holds its earlier value; it
        // becomes REMOVE_FROM_QUEUE only after the callback returns.
        setCommandStatus(CommandStatus.CANCELED);
        mCommandEventListener.onRequestSessionCommandFailed(this, CommandStatus.CANCELED.name(),"Request Session command cancelled", null);
        mCommandFailureAction = CommandFailureAction.REMOVE_FROM_QUEUE;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getTaskId() {
        // This command never has a task id, so callers always get null.
        String taskId = null;
        return taskId;
    }

    @Override
    public boolean isSessionRequired() {
        // The command is sent without an existing session.
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Every RequestSessionCommand equals every other one, whatever its request id, so
        // equality-based lookups cannot tell two instances apart.
        if(obj instanceof RequestSessionCommand ) {
            return true;
        } else {
            return false;
        }
    }
}
