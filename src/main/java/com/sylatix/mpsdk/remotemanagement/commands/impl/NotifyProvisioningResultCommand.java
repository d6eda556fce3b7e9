/*
 * Reports to the remote management server whether provisioning of a token succeeded, with an error
 * code and description for a failure, and tells a CommandEventListener whether that report went
 * through. execute builds the notification, encrypts its JSON and sends it through executeRequest,
 * turning each caught exception into a REMOVE_FROM_QUEUE failure. The success and failure hooks
 * set the status and queue action before calling the listener, and the failure callback carries
 * the token reference. cancel always ends in the CANCELED state, and equals never matches.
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
import com.sylatix.mpsdk.remotemanagement.json.request.NotifyProvisionRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandFailureAction;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.CommandSuccessAction;
import com.sylatix.mpsdk.remotemanagement.session.SessionContextProvider;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;

public class NotifyProvisioningResultCommand extends BaseRemoteManagementCommand {
    /**
     * The two result values declared for callers; the constructor stores whatever string it is
     * given and does not check it against these.
     */
    public static final String RESULT_SUCCESS = "SUCCESS";
    public static final String RESULT_ERROR = "ERROR";
    private static final String mUrlEndpoint = "/paymentapp/1/0/notifyProvisioningResult";
    private String mTokenUniqueReference;
    /**
     * Error code and description that describe the provisioning outcome sent to the server. They
     * are separate from the inherited mErrorCode, which onCommandFailed sets when this command
     * itself fails.
     */
    private String mCmsDErrorCode;
    private String mCmsDErrorDescription;
    private String mResult;

    public NotifyProvisioningResultCommand(final String requestId,
                                           HttpManager httpManager,
                                           RemoteManagementCrypto remoteManagementCrypto,
                                           SessionContextProvider sessionContextProvider,
                                           WalletIdentificationDataProvider walletIdentificationProvider,
                                           CommandEventListener commandEventListener,
                                           CommunicationParametersProvider communicationParametersProvider,
                                           String tokenUniqueReference,
                                           String errorCode,
                                           String errorDescription,
                                           String result,
                                           CommunicationRetryParametersProvider communicationRetryParametersProvider) {
        super(requestId,
                httpManager,
                remoteManagementCrypto,
                sessionContextProvider,
                walletIdentificationProvider,
                commandEventListener,
                communicationParametersProvider,
				communicationRetryParametersProvider);
        mTokenUniqueReference = tokenUniqueReference;
        mCmsDErrorCode = errorCode;
        mCmsDErrorDescription = errorDescription;
        mResult = result;
    }

    @Override
    public void execute() {
        try {
            // The argument order differs from the other commands: the token reference comes before
            // the request id, followed by the error code, description and result.
            NotifyProvisionRequest notifyProvisionRequest = new NotifyProvisionRequest(
                    mTokenUniqueReference,
                    getRequestId(),
                    mCmsDErrorCode,
                    mCmsDErrorDescription,
                    mResult);
			// The plain request is logged at debug level before encryption.
			McbpLoggerInstance.getInstance().d(notifyProvisionRequest.toString());
            // Only the encrypted CmsDRequest wrapper is serialized and sent; a crypto failure is
            // caught as GeneralSecurityException.
            CmsDRequest encryptedRequest = encryptRequest(notifyProvisionRequest.buildAsJson());
            executeRequest(encryptedRequest.buildAsJson());
        } catch (HttpException e) {
            // Each catch passes REMOVE_FROM_QUEUE, so onCommandFailed always calls the listener.
            // RemoteManagementException keeps its own code and message, and the other two
            // exceptions get fixed codes.
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "SDK_COMMUNICATION_ERROR",
                    "Failed to execute Notify Provision Result HTTP request",
                    e);
        } catch (GeneralSecurityException e) {
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "SDK_CRYPTO_OPERATION_FAILED",
                    "Failed to execute Notify Provision Result command",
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
            // This cancel has no ALREADY_IN_PROCESS or DUPLICATE branch. It always marks the
            // command CANCELED, and it reports through onNotifyProvisioningResultCommandFailed.
            setCommandStatus(CommandStatus.CANCELED);
            // The cancel callback carries the token reference; the failure action is set only
            // after this callback returns.
            mCommandEventListener.onNotifyProvisioningResultCommandFailed(this,
                    mTokenUniqueReference,
                    "CANCELED",
                    "Notify Provisioning Result command cancelled or Could not get a valid session from CMS-D",
                    null);
            mCommandFailureAction = CommandFailureAction.REMOVE_FROM_QUEUE;
    }

    @Override
    public HttpMethod getHttpMethod() {
        // POST carries the encrypted notification body.
        return HttpMethod.POST;
    }

    @Override
    String getUrlEndPoint() {
        return mUrlEndpoint;
    }

    @Override
    CmsDBaseResponse deserializeResponse(byte[] serializedResponse) {
        // The response is parsed only as the common CmsDBaseResponse; onCommandSuccessful does not
        // read it.
        return CmsDBaseResponse.valueOf(serializedResponse);
    }

    @Override
    void onCommandSuccessful(CmsDBaseResponse response) {
        // SUCCESS is set before the callback, which receives only the command and not the token
        // reference.
        setCommandStatus(CommandStatus.SUCCESS);
        mCommandSuccessAction =  CommandSuccessAction.REMOVE_FROM_QUEUE;
        mCommandEventListener.onNotifyProvisioningResultCommandCompleted(this);
    }

    @Override
    void onCommandFailed(CommandFailureAction action, String cmsDCode, String description, Exception cause) {
        // The code and FAILED status are stored for any action, but the listener is called, with
        // the token reference, code and description, only for REMOVE_FROM_QUEUE.
        mErrorCode = cmsDCode;
        setCommandStatus(CommandStatus.FAILED);
        mCommandFailureAction = action;
        if (mCommandFailureAction == CommandFailureAction.REMOVE_FROM_QUEUE) {
            mCommandEventListener.onNotifyProvisioningResultCommandFailed(
                    this,
                    mTokenUniqueReference,
                    cmsDCode,
                    description,
                    null);
        }
    }

    @Override
    public String getTaskId() {
        // No task id is reported for this command.
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // Returns false for every argument, this instance included, so no two provisioning
        // notifications ever compare as equal.
        return false;
    }
}
