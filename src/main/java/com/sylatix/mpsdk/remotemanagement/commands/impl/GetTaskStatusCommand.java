/*
 * Asks the remote management server for the status of one task, named by a task id, and hands that
 * status to a CommandEventListener. The class is typed on GetTaskStatusResponse, so
 * deserializeResponse returns the parsed response and onCommandSuccessful reads its status
 * directly. execute builds the request from the inherited request id and the task id, encrypts it
 * and sends it through executeRequest. Caught exceptions become REMOVE_FROM_QUEUE failures, and
 * equals treats every instance of this class as equal.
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
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDRequest;
import com.sylatix.mpsdk.remotemanagement.json.request.GetTaskStatusRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.GetTaskStatusResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandFailureAction;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.CommandSuccessAction;
import com.sylatix.mpsdk.remotemanagement.session.SessionContextProvider;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;

/**
 * The type argument makes the response hooks take GetTaskStatusResponse instead of the common base
 * response.
 */
public class GetTaskStatusCommand
        extends BaseRemoteManagementCommand<GetTaskStatusResponse> {

    private static final String mUrlEndpoint = "/paymentapp/1/0/getTaskStatus";
    /**
     * Id of the task whose status is requested; it is used only when the request body is built.
     */
    private final String mTaskId;

    public GetTaskStatusCommand(final String requestId,
                                HttpManager httpManager,
                                RemoteManagementCrypto remoteManagementCrypto,
                                SessionContextProvider sessionContextProvider,
                                WalletIdentificationDataProvider walletIdentificationProvider,
                                CommandEventListener commandEventListener,
                                CommunicationParametersProvider communicationParametersProvider,
                                String taskId,
								CommunicationRetryParametersProvider communicationRetryParametersProvider) {
        super(requestId,
                httpManager,
                remoteManagementCrypto,
                sessionContextProvider,
                walletIdentificationProvider,
                commandEventListener,
                communicationParametersProvider,
				communicationRetryParametersProvider);
        mTaskId = taskId;
    }

    @Override
    String getUrlEndPoint() {
        return mUrlEndpoint;
    }

    @Override
    GetTaskStatusResponse deserializeResponse(byte[] serializedResponse) {
        // GetTaskStatusResponse.valueOf turns the raw bytes into the typed response that
        // onCommandSuccessful receives.
        return GetTaskStatusResponse.valueOf(serializedResponse);
    }

    @Override
    void onCommandSuccessful(GetTaskStatusResponse getTaskStatusResponse) {
        setCommandStatus(CommandStatus.SUCCESS);
        mCommandSuccessAction =  CommandSuccessAction.REMOVE_FROM_QUEUE;
        // Only the status value from the response reaches the listener, and only after SUCCESS and
        // the removal action have been set.
        mCommandEventListener.onGetTaskStatusCommandCompleted(this, getTaskStatusResponse.getStatus());
    }

    @Override
    void onCommandFailed(CommandFailureAction action, String cmsDCode, String description, Exception cause) {
        // The code and FAILED status are stored for any action, but the listener hears of the
        // failure only when the action is REMOVE_FROM_QUEUE.
        mErrorCode = cmsDCode;
        setCommandStatus(CommandStatus.FAILED);
        mCommandFailureAction = action;
        if (mCommandFailureAction == CommandFailureAction.REMOVE_FROM_QUEUE) {
            mCommandEventListener.onGetTaskStatusCommandFailed(this, cmsDCode, description, cause);
        }
    }

    @Override
    public void execute() {
        try {
			// The request id comes from the inherited getRequestId(), since this class keeps no
			// copy of its own.
			GetTaskStatusRequest getTaskStatusRequest = new GetTaskStatusRequest(
                    getRequestId(),
					mTaskId);
			// The plain request is logged at debug level before it is encrypted.
			McbpLoggerInstance.getInstance().d(getTaskStatusRequest.toString());
            // The JSON is wrapped in an encrypted CmsDRequest, and only that wrapper's JSON is
            // sent; a crypto failure lands in the GeneralSecurityException catch.
            CmsDRequest encryptedRequest = encryptRequest(getTaskStatusRequest.buildAsJson());
            executeRequest(encryptedRequest.buildAsJson());
        } catch (HttpException e) {
            // Every caught exception is reported with REMOVE_FROM_QUEUE, so the listener is always
            // notified; RemoteManagementException keeps its own code and message.
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "SDK_COMMUNICATION_ERROR",
                    "Failed to execute Get Task Status HTTP request",
                    e);
        } catch (GeneralSecurityException e) {
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "SDK_CRYPTO_OPERATION_FAILED",
                    "Failed to execute set  Get Task Status command",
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
        // ALREADY_IN_PROCESS and DUPLICATE only report CANCELED, with no status change. Any other
        // status becomes CANCELED, and the failure action is set to REMOVE_FROM_QUEUE after the
        // callback.
        if(getStatus() == CommandStatus.ALREADY_IN_PROCESS)
        {
            mCommandEventListener.onGetTaskStatusCommandFailed(this, "CANCELED", "Another request is already in process", null);
        }
        else if (getStatus() == CommandStatus.DUPLICATE)
        {
            mCommandEventListener.onGetTaskStatusCommandFailed(this, "CANCELED", "Duplicate Request", null);
        }
        else {
            setCommandStatus(CommandStatus.CANCELED);
            mCommandEventListener.onGetTaskStatusCommandFailed(this, "CANCELED",
                    "Get Task Status command cancelled or Could not get a valid session from CMS-D",
                    null);
            mCommandFailureAction = CommandFailureAction.REMOVE_FROM_QUEUE;
        }
    }

    @Override
    public HttpMethod getHttpMethod() {
        // POST carries the encrypted body that holds the task id.
        return HttpMethod.POST;
    }

    @Override
    public String getTaskId() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // Any two GetTaskStatusCommand instances are equal whatever their task ids, e.g. commands
        // for tasks "T1" and "T2"; comparison with any other type gives false.
        return obj instanceof GetTaskStatusCommand;
    }
}
