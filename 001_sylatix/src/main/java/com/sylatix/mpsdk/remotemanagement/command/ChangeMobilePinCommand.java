/*
 * Sends one encrypted request to change the mobile PIN and turns the reply into state and listener
 * callbacks. prepare encrypts the new PIN block under the DEK from the communication parameters,
 * stores it in the request, wraps the request JSON in an encrypted envelope and posts it.
 * parseResponse turns the reply bytes into a ChangeMobilePinResponse, which handleResponse reads.
 * Outcomes are left in state, flow and result for the queue to read. They are also reported
 * through reportFailure or notifySuccess, whose listener callback depends on whether
 * mobileKeyReference is set. equals compares that reference ignoring case, and the queue's
 * duplicate check relies on it.
 */
package com.sylatix.mpsdk.remotemanagement.command;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.session.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDRequest;
import com.sylatix.mpsdk.remotemanagement.json.request.ChangeMobilePinRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.ChangeMobilePinResponse;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.ProcessingStep;
import com.sylatix.mpsdk.remotemanagement.queue.RecommendedAction;
import com.sylatix.mpsdk.remotemanagement.session2.SessionHolder;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;
import java.util.UUID;

public class ChangeMobilePinCommand extends BaseCommand {
    /**
     * Compared ignoring case against the response's result field in handleResponse.
     */
    private final String resultSuccess = "SUCCESS";
    private final String resultIncorrectPin = "INCORRECT_PIN";
    private final String resultInvalidInput = "INVALID_INPUT";
    protected final PinDataProvider pinDataProvider;
    protected ChangeMobilePinRequest changePinRequest;
    /**
     * Also picks the listener callbacks: a non-null reference routes success to onTokenChanged and
     * failures to onHttpRetry, while null routes them to onCommandFinished and onCmsError.
     */
    protected String mobileKeyReference;
    protected String requestId;

    public ChangeMobilePinCommand(String operationName, HttpManager httpManager, RemoteManagementCrypto crypto, SessionHolder sessionHolder, WalletIdentificationDataProvider walletDataProvider, RemoteManagementListener listener, CommunicationParametersProvider communicationParameters, String mobileKeyReference, PinDataProvider pinDataProvider, CommunicationRetryParametersProvider retryParameters) {
        super(operationName, httpManager, crypto, sessionHolder, walletDataProvider, listener, communicationParameters, retryParameters);
        this.mobileKeyReference = mobileKeyReference;
        // A fresh random UUID for each instance, sent in the request next to the base request id;
        // getRequestId still returns the base id, not this one.
        this.requestId = UUID.randomUUID().toString();
        this.pinDataProvider = pinDataProvider;
        this.changePinRequest = new ChangeMobilePinRequest(super.getRequestId(), mobileKeyReference, this.requestId);
        McbpLoggerInstance.getInstance();
        this.changePinRequest.toString();
    }

    /**
     * A CANCELED code gets a fixed prefix, so "Duplicate Request" reaches the listener as "Change
     * Pin request is cancelled or Duplicate Request". errorCode must not be null because equals is
     * called on it. remainingTries is -1 for every failure here except an incorrect PIN, which
     * passes the count from the server.
     */
    protected void reportFailure(int remainingTries, String errorCode, String message, Exception exception) {
        if (errorCode.equals("CANCELED")) {
            StringBuilder sb = new StringBuilder("Change Pin request is cancelled or ");
            sb.append(message);
            message = sb.toString();
        }
        if (this.mobileKeyReference != null) {
            this.listener.onHttpRetry(this.mobileKeyReference, remainingTries, errorCode, message, exception);
        } else {
            this.listener.onCmsError(remainingTries, errorCode, message, exception);
        }
    }

    protected void notifySuccess() {
        if (this.mobileKeyReference == null) {
            this.listener.onCommandFinished();
        } else {
            this.listener.onTokenChanged(this.mobileKeyReference);
        }
    }

    @Override
    final void onFailure(RecommendedAction recommendedAction, String errorCode, String message, Exception exception) {
        this.errorMessage = errorCode;
        super.setState(CommandState.FAILED);
        this.result = recommendedAction;
        if (this.result == RecommendedAction.REMOVE_FROM_QUEUE) {
            reportFailure(-1, errorCode, message, exception);
        }
    }

    @Override
    final String getPath() {
        return "/paymentapp/1/0/changeMobilePin";
    }

    @Override
    public void prepare() {
        // Checked before the state moves to PREPARING, so without mobile keys the command fails
        // straight from its earlier state.
        if (!this.communicationParameters.hasCommunicationParameters()) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "MOBILE_KEYS_MISSING", "Failed to execute set pin command", null);
            return;
        }
        try {
            super.setState(CommandState.PREPARING);
            // The new PIN comes already encrypted from pinDataProvider and is encrypted again
            // under the DEK, with the wallet identification data provider passed in as well.
            DekEncryptedData newMobilePin = this.crypto.encryptPinBlockWithDek(this.communicationParameters.getEncryptedMobileKeys().getEncryptedDek(), this.walletDataProvider, this.pinDataProvider.getEncryptedNewPin());
            this.changePinRequest.setNewMobilePin(newMobilePin);
            // The request JSON is built only after the PIN is set; it is then wrapped by
            // buildEncryptedRequest, and the envelope is serialized again as the HTTP body.
            super.sendRequest(super.buildEncryptedRequest(this.changePinRequest.buildAsJson()).buildAsJson());
        } catch (HttpException e) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR", "Failed to execute Set PIN HTTP request", e);
        } catch (GeneralSecurityException e) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED", "Failed to execute set PIN command", e);
        } catch (RemoteManagementException e) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, e.getErrorCode(), e.getMessage(), e);
        }
    }

    @Override
    public final void finish() {
        if (super.getState() == CommandState.IN_PROGRESS) {
            reportFailure(-1, "CANCELED", "Another request is already in process", null);
        } else if (super.getState() == CommandState.DUPLICATE) {
            reportFailure(-1, "CANCELED", "Duplicate Request", null);
        } else {
            super.setState(CommandState.SESSION_UNAVAILABLE);
            reportFailure(-1, "CANCELED", "Could not get a valid session from CMS-D", null);
            this.result = RecommendedAction.REMOVE_FROM_QUEUE;
        }
    }

    @Override
    public final HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChangeMobilePinCommand)) {
            return false;
        }
        String otherReference = ((ChangeMobilePinCommand) obj).mobileKeyReference;
        if (otherReference == null) {
            return this.mobileKeyReference == null;
        }
        return otherReference.equalsIgnoreCase(this.mobileKeyReference);
    }

    /**
     * From here to getRequestId each override only calls BaseCommand's version; marking them final
     * stops subclasses from replacing them.
     */
    @Override
    public final boolean requiresSession() {
        return super.requiresSession();
    }

    @Override
    public final String getFullUrl() {
        return super.getFullUrl();
    }

    @Override
    public final void setState(int state) {
        super.setState(state);
    }

    @Override
    public final int getRetryDelay() {
        return super.getRetryDelay();
    }

    @Override
    public final void setRetriesLeft(int retriesLeft) {
        super.setRetriesLeft(retriesLeft);
    }

    @Override
    public final String getErrorMessage() {
        return super.getErrorMessage();
    }

    @Override
    public final ProcessingStep getFlow() {
        return super.getFlow();
    }

    @Override
    public final RecommendedAction getAction() {
        return super.getAction();
    }

    @Override
    public final int getState() {
        return super.getState();
    }

    @Override
    public final void sendRequest(String body) throws HttpException, GeneralSecurityException, RemoteManagementException {
        super.sendRequest(body);
    }

    @Override
    public final CmsDRequest buildEncryptedRequest(String json) throws GeneralSecurityException {
        return super.buildEncryptedRequest(json);
    }

    @Override
    public final String getRequestId() {
        return super.getRequestId();
    }

    @Override
    final void handleResponse(CmsDBaseResponse response) {
        // The cast relies on parseResponse always returning a ChangeMobilePinResponse. SUCCESS
        // and INCORRECT_PIN are compared ignoring case; any other result, or no response at all
        // (a 204 or an empty 200), fails the command.
        ChangeMobilePinResponse changePinResponse = (ChangeMobilePinResponse) response;
        if (changePinResponse == null) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR", "Failed to execute set PIN command", null);
            return;
        }
        if (changePinResponse.getResult().equalsIgnoreCase(this.resultSuccess)) {
            super.setState(CommandState.COMPLETED);
            // COMPLETED with flow REMOVE_FROM_QUEUE is what the queue treats as finished, so it
            // moves the command to its finished list.
            this.flow = ProcessingStep.REMOVE_FROM_QUEUE;
            notifySuccess();
        } else if (changePinResponse.getResult().equalsIgnoreCase(this.resultIncorrectPin)) {
            // Sets state and result directly instead of calling onFailure, so the listener gets
            // the server's remaining tries rather than -1, and errorMessage is left unchanged.
            super.setState(CommandState.FAILED);
            this.result = RecommendedAction.REMOVE_FROM_QUEUE;
            reportFailure(changePinResponse.getMobilePinTriesRemaining(), "INCORRECT_MOBILE_PIN", "Incorrect current PIN supplied to set/change PIN request", null);
        } else {
            // Any other result string is passed on as the error code itself.
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, changePinResponse.getResult(), "Failed to execute set PIN command", null);
        }
    }

    @Override
    final CmsDBaseResponse parseResponse(byte[] bytes) {
        return ChangeMobilePinResponse.valueOf(bytes);
    }
}
