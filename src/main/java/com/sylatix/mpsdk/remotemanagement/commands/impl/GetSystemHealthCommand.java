/*
 * Sends a health check to the remote management server and reports success or failure to a
 * CommandEventListener. Unlike the other commands here, it uses GET, sends no body, builds no
 * request object, and returns false from isSessionRequired. The overridden hooks set the status
 * and queue action and then call the listener, and the response bytes are never parsed. execute
 * turns each caught exception into a REMOVE_FROM_QUEUE failure.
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
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandFailureAction;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.CommandSuccessAction;
import com.sylatix.mpsdk.remotemanagement.session.SessionContextProvider;

import java.security.GeneralSecurityException;

public class GetSystemHealthCommand extends BaseRemoteManagementCommand {

    private static final String mUrlEndpoint = "/paymentapp/1/0/health";

    public GetSystemHealthCommand(final String requestId,
                                  HttpManager httpManager,
                                  RemoteManagementCrypto remoteManagementCrypto,
                                  SessionContextProvider sessionContextProvider,
                                  WalletIdentificationDataProvider walletIdentificationProvider,
                                  CommandEventListener commandEventListener,
                                  CommunicationParametersProvider communicationParametersProvider,
								  CommunicationRetryParametersProvider communicationRetryParametersProvider) {
        super(requestId,
                httpManager,
                remoteManagementCrypto,
                sessionContextProvider,
                walletIdentificationProvider,
                commandEventListener,
                communicationParametersProvider,
				communicationRetryParametersProvider);
    }

    @Override
    String getUrlEndPoint() {
        return mUrlEndpoint;
    }

    @Override
    CmsDBaseResponse deserializeResponse(byte[] serializedResponse) {
        // No parsing is done: null is returned whatever the bytes contain, and onCommandSuccessful
        // ignores its argument, so the listener gets no payload.
        return null;
    }

    @Override
    void onCommandSuccessful(CmsDBaseResponse response) {
        // SUCCESS is set before the callback, so the listener already sees it; the command is then
        // marked for removal from the queue.
        setCommandStatus(CommandStatus.SUCCESS);
        mCommandSuccessAction =  CommandSuccessAction.REMOVE_FROM_QUEUE;
        mCommandEventListener.onGetSystemHealthCommandCompleted(this);
    }

    @Override
    void onCommandFailed(CommandFailureAction action, String cmsDCode, String description, Exception cause) {
        // The code and FAILED status are recorded for any action, but
        // onGetSystemHealthCommandFailed is called only when the action is REMOVE_FROM_QUEUE.
        mErrorCode = cmsDCode;
        setCommandStatus(CommandStatus.FAILED);
        mCommandFailureAction = action;
        if (mCommandFailureAction == CommandFailureAction.REMOVE_FROM_QUEUE) {
            mCommandEventListener.onGetSystemHealthCommandFailed(this, cmsDCode, description, cause);
        }
    }

    @Override
    public void execute() {
        try {
            // The health check is sent without a request body
            executeRequest(null);
        } catch (HttpException e) {
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "SDK_COMMUNICATION_ERROR",
                    "Failed to execute Get System Health HTTP request",
                    e);
        } catch (GeneralSecurityException e) {
            // Nothing is encrypted in execute, so this branch can only be reached through an
            // exception thrown by executeRequest itself.
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "SDK_CRYPTO_OPERATION_FAILED",
                    "Failed to execute Get System Health command",
                    e);
        } catch (RemoteManagementException e) {
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    e.getErrorCode(),
                    e.getMessage(),
                    e);
        }
    }

    @Override
    public void cancel() {
        // For ALREADY_IN_PROCESS or DUPLICATE, only a CANCELED failure is reported, and the status
        // and action are not changed. Otherwise the status becomes CANCELED, the listener is
        // called, and only then is REMOVE_FROM_QUEUE set.
        if(getStatus() == CommandStatus.ALREADY_IN_PROCESS)
        {
            mCommandEventListener.onGetSystemHealthCommandFailed(this, "CANCELED", "Another request is already in process", null);
        }
        else if (getStatus() == CommandStatus.DUPLICATE)
        {
            mCommandEventListener.onGetSystemHealthCommandFailed(this, "CANCELED", "Duplicate Request", null);
        }
        else {
            setCommandStatus(CommandStatus.CANCELED);
            mCommandEventListener.onGetSystemHealthCommandFailed(this, "CANCELED",
                    "Get System Health command cancelled or Could not get a valid session from CMS-D",
                    null);
            mCommandFailureAction = CommandFailureAction.REMOVE_FROM_QUEUE;
        }
    }

    @Override
    public HttpMethod getHttpMethod() {
        // GET fits the null body passed to executeRequest in execute; the other commands here use
        // POST with an encrypted body.
        return HttpMethod.GET;
    }

    @Override
    public boolean isSessionRequired() {
        // Returning false opts this command out of needing a session; the other three commands
        // here do not override this method and keep the inherited value.
        return false;
    }

    @Override
    public String getTaskId() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // Returns false for every argument, this instance included, so equals-based checks never
        // treat two health commands, or one command and itself, as the same.
        return false;
    }
}
