/*
 * Runs the provision call to CMS-D. prepare builds a request for the session's token, encrypts it
 * and POSTs it to the provision path. onResponse takes the decoded ProvisionResponse, rebuilds the
 * card with DomainProfileBuilder using the stored mobile keys, and hands the card to the listener.
 * Failures go through onFailure, which records the error code, marks the command FAILED and, for
 * REMOVE_FROM_QUEUE, reports under the token reference read once in the constructor.
 */
package com.sylatix.mpsdk.remotemanagement.command;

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
import com.sylatix.mpsdk.remotemanagement.json.profile.DomainProfileBuilder;
import com.sylatix.mpsdk.remotemanagement.json.request.ProvisionRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.json.response.ProvisionResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.ProcessingStep;
import com.sylatix.mpsdk.remotemanagement.queue.RecommendedAction;
import com.sylatix.mpsdk.remotemanagement.session.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.session2.SessionHolder;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;

/**
 * /provision.
 * Requests the card profile from CMS-D and builds the digitized card from it.
 */
public final class ProvisionCommand extends AbstractCommand {

    /** Token unique reference. */
    private String tokenUniqueReference;

    /** Constructor. */
    public ProvisionCommand(final String cmsDUrl, final HttpManager httpManager,
            final RemoteManagementCrypto crypto, final SessionHolder sessionHolder,
            final WalletIdentificationDataProvider walletIdentificationDataProvider,
            final RemoteManagementListener listener,
            final CommunicationParametersProvider communicationParameters,
            final CommunicationRetryParametersProvider communicationRetryParameters) {

        super(cmsDUrl, httpManager, crypto, sessionHolder,
                walletIdentificationDataProvider, listener, communicationParameters,
                communicationRetryParameters);

        // Reads the token reference once from the current session, so the session and its
        // tokenData must be non-null when the command is built, or a NullPointerException is
        // thrown.
        tokenUniqueReference = sessionHolder.getSession().tokenData.getTokenUniqueReference();
    }

    @Override
    final String getPath() {
        return "/paymentapp/1/0/provision";
    }

    @Override
    final void onResponse(final CmsDBaseResponse cmsDResponse) {
        // The cast expects the ProvisionResponse that parseResponse below returns; any other
        // subtype would throw ClassCastException.
        ProvisionResponse response = (ProvisionResponse) cmsDResponse;

        // Without mobile keys there is no encrypted DEK to read the profile with, so the command
        // fails before touching the response.
        if (!communicationParameters.hasCommunicationParameters()) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "MOBILE_KEYS_MISSING",
                    "Failed to decrypt provision response", null);
            return;
        }

        try {
            DekEncryptedData dekIccKek = null;

            // The ICC KEK is optional: a null, empty or whitespace-only value such as " " leaves
            // dekIccKek null, and null is what the builder receives.
            String iccKek1 = response.getIccKek();
            if (iccKek1 != null && !iccKek1.trim().isEmpty()) {
                dekIccKek = new DekEncryptedData(ByteArray.of(iccKek1).getBytes());
            }

            // A GeneralSecurityException from reading the mobile keys or from build lands in the
            // catch below as SDK_CRYPTO_OPERATION_FAILED.
            RMKekEncryptedData kekEncryptedDek = communicationParameters.getEncryptedMobileKeys().getEncryptedDek();
            DigitizedCard card = DomainProfileBuilder.build(response.getCardProfile(), dekIccKek, kekEncryptedDek, crypto);

            // State and flow are set before the listener sees the card, so the command is already
            // finished when the callback runs.
            setState(CommandState.COMPLETED);

            flow = ProcessingStep.REMOVE_FROM_QUEUE;
            listener.onCardUpdated(card, tokenUniqueReference);

        } catch (GeneralSecurityException e) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED", "Unable to decrypt mobile keys", e);
        }
    }

    @Override
    final CmsDBaseResponse parseResponse(final byte[] data) {
        return ProvisionResponse.valueOf(data);
    }

    @Override
    final void onFailure(final RecommendedAction action,
            final String errorCode, final String detailedMessage, final Exception cause) {
        // Stores the code, not the detailed message, as errorMessage. Only REMOVE_FROM_QUEUE
        // reaches the listener, and every call in this file passes it; other actions only mark the
        // command FAILED and keep the action in result.
        errorMessage = errorCode;

        setState(CommandState.FAILED);
        result = action;

        if (result == RecommendedAction.REMOVE_FROM_QUEUE) {

            listener.onFailure(tokenUniqueReference, errorCode, detailedMessage, cause);
        }
    }

    @Override
    public void prepare() {
        try {
            //Build and send the request
            ProvisionRequest request = new ProvisionRequest(tokenUniqueReference, getRequestId());
            McbpLoggerInstance.getInstance();
            request.toString();
            // The plain JSON is wrapped by buildEncryptedRequest before sending. Failures from
            // encrypting or sending all end in onFailure with REMOVE_FROM_QUEUE.
            String requestJson = buildEncryptedRequest(request.buildAsJson()).buildAsJson();

            sendRequest(requestJson);
        } catch (HttpException e) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR", "Failed to execute Provision HTTP request", e);
        } catch (GeneralSecurityException e) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED", "Failed to execute provision command", e);
        } catch (RemoteManagementException e) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, e.getErrorCode(),
                      e.getMessage(), e);
        }
    }

    @Override
    public void finish() {
        // REQUEST_IN_PROCESS and DUPLICATE only report a cancellation and leave state and result
        // untouched. Any other state becomes CANCELLED and is marked for removal.
        if (getState() == CommandState.REQUEST_IN_PROCESS) {
            listener.onFailure(tokenUniqueReference, "CANCELED", "Another request is already in process", null);
        } else if (getState() == CommandState.DUPLICATE) {
            listener.onFailure(tokenUniqueReference, "CANCELED", "Duplicate Request", null);
        } else {
            setState(CommandState.CANCELLED);
            listener.onFailure(tokenUniqueReference,
                               "CANCELED",
                               "Provision command cancelled or Could not get a valid session from CMS-D", null);
            result = RecommendedAction.REMOVE_FROM_QUEUE;
        }
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    /** A provision command never equals another command. */
    @Override
    public boolean equals(Object obj) {
        // Returns false for every argument, including this same instance.
        return false;
    }
}
