/*
 * Obtains a CMS-D session. prepare returns at once when the session store already holds a valid
 * session and fails when mobile keys are missing. Otherwise it POSTs an unencrypted JSON request
 * carrying the payment app instance id, provider id and key set id. A reply completes the command
 * and sets flow to WAIT_FOR_SESSION without parsing anything. Failures and cancellation are
 * reported as non-fatal errors, and a failure that would remove or retry this command asks for the
 * whole queue to be cleared instead.
 */
package com.sylatix.mpsdk.remotemanagement.command;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.json.request.RequestSessionRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.ProcessingStep;
import com.sylatix.mpsdk.remotemanagement.queue.RecommendedAction;
import com.sylatix.mpsdk.remotemanagement.session.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.session2.SessionHolder;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;

/** Request session command. */
public final class RequestSessionCommand extends AbstractCommand {

    @Override
    public String getFullUrl() {
        // The base comes from the communication parameters' remote management service URL, not
        // from the cmsDUrl passed to the constructor. The path appended is the same one getPath
        // returns.
        return communicationParameters.getRemoteManagementServiceUrl() + "/paymentapp/1/0/requestSession";
    }

    /**
     * The response of this command carries nothing to parse.
     */
    @Override
    final CmsDBaseResponse parseResponse(final byte[] data) {
        return null;
    }

    @Override
    final void onResponse(final CmsDBaseResponse cmsDResponse) {
        // The argument is ignored; parseResponse always yields null for this command.
        setState(CommandState.COMPLETED);
        flow = ProcessingStep.WAIT_FOR_SESSION;
        listener.onQueueEmpty();
    }

    @Override
    final void onFailure(final RecommendedAction action,
            final String errorCode, final String detailedMessage, final Exception cause) {
        errorMessage = errorCode;

        setState(CommandState.FAILED);
        result = action;

        // Only these two actions are turned into CLEAR_QUEUE and reported to the listener. Any
        // other action stays in result with no listener call.
        if (result == RecommendedAction.REMOVE_FROM_QUEUE || result == RecommendedAction.INVALIDATE_SESSION_AND_TRY_AGAIN) {
            // Without a session no queued command can run, so the whole queue is cleared
            result = RecommendedAction.CLEAR_QUEUE;
            listener.onNonFatalError(errorCode, detailedMessage, cause);
        }
    }

    public RequestSessionCommand(String cmsDUrl, HttpManager httpManager, RemoteManagementCrypto crypto,
            SessionHolder sessionHolder, WalletIdentificationDataProvider walletIdentificationDataProvider,
            RemoteManagementListener listener, CommunicationParametersProvider communicationParameters,
            CommunicationRetryParametersProvider communicationRetryParameters) {
        super(cmsDUrl, httpManager, crypto, sessionHolder, walletIdentificationDataProvider, listener, communicationParameters, communicationRetryParameters);
    }

    @Override
    public void prepare() {

        // When the session is valid nothing is sent, and state and flow are left as they were.
        if (sessionStore.getSession() != null &&
                sessionStore.getSession().isValid()) {
            // Session still valid
            return;
        }

        if (!communicationParameters.hasCommunicationParameters()) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "MOBILE_KEYS_MISSING", "Failed to execute request session command", null);
            return;
        }

        try {
            //Build and send the request
            RequestSessionRequest request = new RequestSessionRequest(
                    new String(walletIdentificationDataProvider.getPaymentAppInstanceId()),
                    new String(walletIdentificationDataProvider.getPaymentAppProviderId()),
                    communicationParameters.getEncryptedMobileKeys().getKeySetId()
            );
            McbpLoggerInstance.getInstance();
            request.toString();
            // Unlike the provision and replenish commands, this JSON is sent without
            // buildEncryptedRequest.
            String requestJson = request.buildAsJson();

            sendRequest(requestJson);
        } catch (HttpException e) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR", "Failed to execute Session HTTP request", e);
        } catch (GeneralSecurityException e) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED", "Failed to execute request session command", e);
        } catch (RemoteManagementException e) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, e.getErrorCode(),
                      e.getMessage(), e);
        }
    }

    @Override
    public void finish() {
        // Cancels whatever the current state is, reports a non-fatal error and marks the command
        // for removal.
        setState(CommandState.CANCELLED);
        listener.onNonFatalError("CANCELED", "Request Session command cancelled", null);
        result = RecommendedAction.REMOVE_FROM_QUEUE;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public boolean requiresSession() {
        // This command runs without an existing session, because its own prepare is what requests
        // one.
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Every RequestSessionCommand equals every other, regardless of the instance's fields.
        if (obj instanceof RequestSessionCommand) {
            return true;
        }
        return false;
    }

    @Override
    final String getPath() {
        return "/paymentapp/1/0/requestSession";
    }
}
