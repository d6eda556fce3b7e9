/*
 * Sends an encrypted change-PIN request for the wallet PIN, when there is no token reference, or
 * for a card PIN, when there is one, and routes the result to the matching listener callbacks. The
 * constructor builds the request model once, with the request id, the token reference and a fresh
 * random task id. execute encrypts the new PIN block under the DEK from the encrypted mobile keys,
 * stores it in the model, encrypts the whole JSON with encryptRequest and sends it. The server's
 * bytes are parsed by deserializeResponse, and onCommandSuccessful classifies the result.
 * notifyCommandCompleted and notifyCommandFailed choose wallet or card callbacks by whether
 * mTokenUniqueReference is null.
 */
package com.sylatix.mpsdk.remotemanagement.commands.impl;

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
import com.sylatix.mpsdk.remotemanagement.commands.CommandEventListener;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDRequest;
import com.sylatix.mpsdk.remotemanagement.json.request.ChangeMobilePinRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.ChangeMobilePinResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandFailureAction;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.CommandSuccessAction;
import com.sylatix.mpsdk.remotemanagement.session.SessionContextProvider;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;
import java.util.UUID;

/**
 * Command that should be executed for setting a wallet PIN or a mobile PIN
 *
 */
public class SetPinCommand extends BaseRemoteManagementCommand<ChangeMobilePinResponse> {

    private final String PIN_CHANGE_SUCCESS = "SUCCESS";
    private final String PIN_CHANGE_INCORRECT_PIN = "INCORRECT_PIN";
    private final String INVALID_INPUT = "INVALID_INPUT";
    private static final String mUrlEndpoint = "/paymentapp/1/0/changeMobilePin";
    /**
     * This model is created once in the constructor; each execute call adds the encrypted new PIN
     * to it before sending.
     */
    protected ChangeMobilePinRequest mRequestModel;
    /**
     * Null selects the wallet-PIN callbacks and wallet equality; a non-null value selects the
     * card-PIN callbacks.
     */
    protected String mTokenUniqueReference;
    protected final PinDataProvider mPinDataProvider;
    /**
     * The task id is a random UUID per instance, so two commands for the same token have different
     * task ids yet still compare equal in equals.
     */
    protected String mTaskId;

    public SetPinCommand(final String requestId,
                         final HttpManager httpManager,
                         final RemoteManagementCrypto remoteManagementCrypto,
                         final SessionContextProvider sessionContextProvider,
                         final WalletIdentificationDataProvider walletIdentificationDataProvider,
                         final CommandEventListener commandEventListener,
                         final CommunicationParametersProvider communicationParametersProvider,
                         final String tokenUniqueReference,
                         final PinDataProvider pinDataProvider,
                         final CommunicationRetryParametersProvider communicationRetryParametersProvider) {
        super(requestId,
                httpManager,
                remoteManagementCrypto,
                sessionContextProvider,
                walletIdentificationDataProvider,
                commandEventListener,
                communicationParametersProvider,
                communicationRetryParametersProvider);

        mTokenUniqueReference = tokenUniqueReference;
        mTaskId = UUID.randomUUID().toString();
        mPinDataProvider = pinDataProvider;
        // The request id and task id are fixed here for the life of the command, so repeated
        // execute calls reuse them.
        mRequestModel = new ChangeMobilePinRequest(getRequestId(),mTokenUniqueReference, mTaskId);
        // The model is logged before setNewMobilePin is called, so the new PIN has not yet been
        // set on it.
        McbpLoggerInstance.getInstance().d(mRequestModel.toString());
    }

    @Override
    ChangeMobilePinResponse deserializeResponse(final byte[] serializedResponse) {
        // Parsing is left to ChangeMobilePinResponse.valueOf; a null result is handled at the top
        // of onCommandSuccessful.
        return ChangeMobilePinResponse.valueOf(serializedResponse);
    }

    @Override
    void onCommandSuccessful(final ChangeMobilePinResponse response) {
        // Results are compared case-insensitively. A result that is neither SUCCESS nor
        // INCORRECT_PIN fails the command and is reported with its result as the error code.
        // No response at all (a 204 or an empty 200) fails it as a communication error.
        if (response == null) {
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR",
                    "Set/change PIN request was not successful", null);
            return;
        }
        if (response.getResult().equalsIgnoreCase(PIN_CHANGE_SUCCESS)) {
            setCommandStatus(CommandStatus.SUCCESS);
            mCommandSuccessAction = CommandSuccessAction.REMOVE_FROM_QUEUE;
            notifyCommandCompleted();
        } else if (response.getResult().equalsIgnoreCase(PIN_CHANGE_INCORRECT_PIN)) {
            setCommandStatus(CommandStatus.FAILED);
            mCommandFailureAction = CommandFailureAction.REMOVE_FROM_QUEUE;
            // Only this path passes the server's remaining tries; every other failure passes -1.
            // It calls notifyCommandFailed directly rather than onCommandFailed, so mErrorCode is
            // left unchanged.
            notifyCommandFailed(response.getMobilePinTriesRemaining(), "INCORRECT_MOBILE_PIN",
                    "Incorrect current PIN supplied to set/change PIN request", null);
        } else {
            // For example, a result of "INVALID_INPUT" is reported with "INVALID_INPUT" as the
            // error code, tries remaining -1 and REMOVE_FROM_QUEUE as the action.
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE, response.getResult(),
                    "Set/change PIN request was not successful", null);
        }
    }

    /**
     * Notifies the command failure to the PIN management instance.
     *
     * @param pinTriesRemaining
     *     number of pin tries remaining
     * @param errorCode
     *     If available
     * @param errorDescription
     *     description of the error.
     * @param ex
     *     Exception
     */
    protected void notifyCommandFailed(final int pinTriesRemaining,
                                       final String errorCode,
                                       String errorDescription, final Exception ex) {

        // equals is called on errorCode, so it must not be null. For cancellations the description
        // is prefixed; for example, "Duplicate Request" becomes "Change Pin request is cancelled
        // or Duplicate Request".
        if (errorCode.equals(CommandStatus.CANCELED.name())) {
            errorDescription = "Change Pin request is cancelled or " + errorDescription;
        }
        // A token reference means a card PIN, so the card callback also receives that reference.
        if (mTokenUniqueReference != null) {
            mCommandEventListener.onSetCardPinCommandFailed(mTokenUniqueReference,
                    pinTriesRemaining, this, errorCode, errorDescription, ex);
        } else {
            mCommandEventListener.onSetWalletPinCommandFailed(pinTriesRemaining, this, errorCode, errorDescription, ex);
        }

    }

    /**
     * Notifies the command completion to the pin management instance.
     */
    protected void notifyCommandCompleted() {
        if (mTokenUniqueReference == null) {
            mCommandEventListener.onSetWalletPinCommandCompleted(this,getRequestId());
        } else {
            mCommandEventListener.onSetCardPinCommandCompleted(this, mTokenUniqueReference, getRequestId());
        }
    }

    @Override
    void onCommandFailed(CommandFailureAction action, String errorCode, String errorDescription, Exception exception) {
        mErrorCode = errorCode;
        setCommandStatus(CommandStatus.FAILED);
        mCommandFailureAction = action;
        // Only REMOVE_FROM_QUEUE reaches the listener, with -1 for tries remaining. Any other
        // action only records the error code, the FAILED status and the action.
        if (mCommandFailureAction == CommandFailureAction.REMOVE_FROM_QUEUE) {
            notifyCommandFailed(-1,errorCode,errorDescription,exception);
        }
    }

    @Override
    String getUrlEndPoint() {
        return mUrlEndpoint;
    }

    @Override
    public void execute() {
        // This is the same guard as in RequestSessionCommand: without mobile keys, the DEK used
        // for the PIN block cannot be read.
        if (!mCommunicationParametersProvider.hasCommunicationParameters()) {
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "MOBILE_KEYS_MISSING",
                    "Failed to execute set pin command",
                    null);
            return;
        }

        try {
            // The PIN block must be encrypted and stored in the model before buildAsJson runs,
            // because encryptRequest then encrypts JSON that already contains the new PIN.
            final DekEncryptedData encryptedNewPin =
                    mRemoteManagementCrypto.encryptPinBlockWithDek(mCommunicationParametersProvider.getEncryptedMobileKeys().getEncryptedDek(),
                            mWalletIdentificationDataProvider,
                            mPinDataProvider.getEncryptedNewPin());
            mRequestModel.setNewMobilePin(encryptedNewPin);
            final CmsDRequest mEncryptedRequest = encryptRequest(mRequestModel.buildAsJson());
            executeRequest(mEncryptedRequest.buildAsJson());

        } catch(HttpException ex) {
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "SDK_COMMUNICATION_ERROR",
                    "Failed to execute Set PIN HTTP request",
                    ex);
        } catch(GeneralSecurityException ex) {
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "SDK_CRYPTO_OPERATION_FAILED",
                    "Failed to execute set PIN command",
                    ex);
        }catch(RemoteManagementException ex) {
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE, ex.getErrorCode(), ex.getMessage() , ex);
        }
    }

    @Override
    public void cancel() {
        // ALREADY_IN_PROCESS and DUPLICATE are reported to the listener but keep their status and
        // failure action. Any other status becomes CANCELED, and REMOVE_FROM_QUEUE is set only
        // after the listener has been called.
        if (getStatus() == CommandStatus.ALREADY_IN_PROCESS) {
            notifyCommandFailed(-1, CommandStatus.CANCELED.name(), "Another request is already in process", null);
        } else if (getStatus() == CommandStatus.DUPLICATE) {
            notifyCommandFailed(-1, CommandStatus.CANCELED.name(), "Duplicate Request", null);
        } else {
            setCommandStatus(CommandStatus.CANCELED);
            notifyCommandFailed(-1,
                    CommandStatus.CANCELED.name(), "Could not get a valid session from CMS-D", null);
            mCommandFailureAction = CommandFailureAction.REMOVE_FROM_QUEUE;
        }
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getTaskId() {
        // This returns the UUID fixed in the constructor, which is also sent in the request model.
        return mTaskId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SetPinCommand) {
            final String otherTokenUniqueReference = ((SetPinCommand) obj).mTokenUniqueReference;
            // Wallet PIN commands carry no token reference
            if (otherTokenUniqueReference == null) {
                return this.mTokenUniqueReference == null;
            }
            // The comparison ignores case, so "ABC" equals "abc". If this command has no token but
            // the other does, equalsIgnoreCase(null) returns false.
            return otherTokenUniqueReference.equalsIgnoreCase(this.mTokenUniqueReference);
        } else {
            return false;
        }
    }

}
