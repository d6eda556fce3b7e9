/*
 * Builds and sends a request to delete one token, named by its unique reference, along with the
 * statuses of its transaction credentials, and reports the outcome through a CommandEventListener.
 * execute assembles the request, encrypts its JSON and passes the encrypted wrapper to the
 * inherited executeRequest. The overridden success and failure hooks record the command status and
 * the queue action before calling the listener. Every exception that execute catches becomes a
 * REMOVE_FROM_QUEUE failure, and each branch of cancel reports a CANCELED code to the listener.
 */
package com.sylatix.mpsdk.remotemanagement.commands.impl;

import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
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
import com.sylatix.mpsdk.remotemanagement.json.request.DeleteTokenRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandFailureAction;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.CommandSuccessAction;
import com.sylatix.mpsdk.remotemanagement.session.SessionContextProvider;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;

public class DeleteTokenCommand extends BaseRemoteManagementCommand {
    private static final String mUrlEndpoint = "/paymentapp/1/0/delete";
    private final String mTokenUniqueReference;
    private final SingleUseKeyStatus[] mTransactionCredentialStatuses;
    /**
     * Copy of the request id that is also handed to the superclass; execute puts this copy, not
     * getRequestId(), into the request body.
     */
    private final String mRequestId;

    public DeleteTokenCommand(final String requestId,
                              HttpManager httpManager,
                              RemoteManagementCrypto remoteManagementCrypto,
                              SessionContextProvider sessionContextProvider,
                              WalletIdentificationDataProvider walletIdentificationProvider,
                              CommandEventListener commandEventListener,
                              CommunicationParametersProvider communicationParametersProvider,
                              String tokenUniqueReference,
                              SingleUseKeyStatus[] transactionCredentialStatuses,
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
        mTransactionCredentialStatuses = transactionCredentialStatuses;
        mRequestId = requestId;
    }

    @Override
    String getUrlEndPoint() {
        return mUrlEndpoint;
    }

    @Override
    CmsDBaseResponse deserializeResponse(byte[] serializedResponse) {
        // Raw bytes are parsed only as the common CmsDBaseResponse, and onCommandSuccessful reads
        // no field of it, so the listener learns only that the delete finished.
        return CmsDBaseResponse.valueOf(serializedResponse);
    }

    @Override
    void onCommandSuccessful(CmsDBaseResponse response) {
        // Status is set before the callback, so a listener that calls getStatus() already sees
        // SUCCESS; the success action then marks the finished command for removal from the queue.
        setCommandStatus(CommandStatus.SUCCESS);
        mCommandSuccessAction =  CommandSuccessAction.REMOVE_FROM_QUEUE;
        mCommandEventListener.onDeleteTokenCommandCompleted(this, mTokenUniqueReference);
    }

    @Override
    void onCommandFailed(CommandFailureAction action, String cmsDCode, String description, Exception cause) {
        // The error code and FAILED status are recorded for every action, but the listener is told
        // only when the action is REMOVE_FROM_QUEUE; with any other action this method returns
        // without a callback.
        mErrorCode = cmsDCode;
        setCommandStatus(CommandStatus.FAILED);
        mCommandFailureAction = action;
        if (mCommandFailureAction == CommandFailureAction.REMOVE_FROM_QUEUE) {
            mCommandEventListener.onDeleteTokenCommandFailed(this, mTokenUniqueReference, cmsDCode, description, cause);
        }
    }

    @Override
    public void execute() {
        try {
			// The request is built from the constructor arguments unchanged; the same token
			// reference later identifies the command to the listener and in equals.
			DeleteTokenRequest deleteTokenRequest = new DeleteTokenRequest(
					mRequestId,
					mTokenUniqueReference,
					mTransactionCredentialStatuses);
			// The plain request, before encryption, is written to the debug log through its
			// toString.
			McbpLoggerInstance.getInstance().d(deleteTokenRequest.toString());
            // Only the encrypted CmsDRequest wrapper is serialized and sent; encryptRequest can
            // throw GeneralSecurityException, which is handled by the second catch.
            CmsDRequest encryptedRequest = encryptRequest(deleteTokenRequest.buildAsJson());
            executeRequest(encryptedRequest.buildAsJson());
        } catch (HttpException e) {
            // Each catch maps its exception to a fixed code (SDK_COMMUNICATION_ERROR or
            // SDK_CRYPTO_OPERATION_FAILED) or, for RemoteManagementException, to the code and
            // message it carries. Each one always passes REMOVE_FROM_QUEUE, so onCommandFailed
            // always calls the listener from here.
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "SDK_COMMUNICATION_ERROR",
                    "Failed to execute Delete Token HTTP request",
                    e);
        } catch (GeneralSecurityException e) {
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "SDK_CRYPTO_OPERATION_FAILED",
                    "Failed to execute set Delete Token command",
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
        // In the ALREADY_IN_PROCESS and DUPLICATE branches the listener gets a CANCELED failure,
        // but the status and failure action are left as they were; only the last branch changes
        // them.
        if(getStatus() == CommandStatus.ALREADY_IN_PROCESS)
        {
            mCommandEventListener.onDeleteTokenCommandFailed(this, mTokenUniqueReference, "CANCELED", "Another request is already in process", null);
        }
        else if (getStatus() == CommandStatus.DUPLICATE)
        {
            mCommandEventListener.onDeleteTokenCommandFailed(this, mTokenUniqueReference, "CANCELED", "Duplicate Request", null);
        }
        else {
            setCommandStatus(CommandStatus.CANCELED);
            mCommandEventListener.onDeleteTokenCommandFailed(this, mTokenUniqueReference, "CANCELED",
                    "Delete Token command cancelled or Could not get a valid session from CMS-D",
                    null);
            // The failure action is set only after the listener callback returns, so during the
            // callback it still holds its previous value.
            mCommandFailureAction = CommandFailureAction.REMOVE_FROM_QUEUE;
        }

    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getTaskId() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DeleteTokenCommand) {
            // Two delete commands are equal when their token references match ignoring case, e.g.
            // "ABC123" and "abc123". Request ids and credential statuses are not compared, and an
            // object of any other type is never equal.
            return ((DeleteTokenCommand) obj).mTokenUniqueReference.equalsIgnoreCase(mTokenUniqueReference);
        }
        return false;
    }
}
