/*
 * Fetches new single-use transaction credentials for one card from CMS-D. prepare marks the
 * command STARTED, builds a request from the request id, the token reference and the caller's key
 * statuses, encrypts it and POSTs it to the replenish path. onResponse checks that mobile keys and
 * at least one credential are present. buildSingleUseKeys then rewraps every session key and IDN
 * from transport-DEK to local-DEK encryption and wraps each credential in a SingleUseKey. The keys
 * go to listener.onKeysReceived; failures go through onFailure, which reports through
 * listener.onCommandAborted together with this command.
 */
package com.sylatix.mpsdk.remotemanagement.command;

import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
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
import com.sylatix.mpsdk.remotemanagement.json.credentials.TransactionCredentialData;
import com.sylatix.mpsdk.remotemanagement.json.request.ReplenishRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.json.response.ReplenishResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.ProcessingStep;
import com.sylatix.mpsdk.remotemanagement.queue.RecommendedAction;
import com.sylatix.mpsdk.remotemanagement.session.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.session2.SessionHolder;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;
import java.util.ArrayList;

/**
 * /replenish.
 * Requests new transaction credentials for a card from CMS-D.
 */
public final class ReplenishCommand extends AbstractCommand {

    /** Token unique reference (id for the card). */
    private final String tokenUniqueReference;

    /**
     * Statuses of the keys already held, sent in the replenish request. The constructor keeps the
     * caller's array reference, so changes made to that array before prepare runs are sent too.
     */
    private final SingleUseKeyStatus[] singleUseKeyStatuses;

    /** Constructor. */
    public ReplenishCommand(final String cmsDUrl, final HttpManager httpManager,
            final RemoteManagementCrypto crypto,
            final SessionHolder sessionHolder,
            final WalletIdentificationDataProvider walletIdentificationDataProvider,
            final RemoteManagementListener listener,
            final CommunicationParametersProvider communicationParameters,
            final String tokenUniqueReference,
            final SingleUseKeyStatus[] singleUseKeyStatuses,
            final CommunicationRetryParametersProvider communicationRetryParameters
    ) {

        super(cmsDUrl, httpManager, crypto, sessionHolder,
                walletIdentificationDataProvider, listener, communicationParameters, communicationRetryParameters);

        this.tokenUniqueReference = tokenUniqueReference;
        this.singleUseKeyStatuses = singleUseKeyStatuses;
    }

    /** Returns the path for replenish command. */
    @Override
    final String getPath() {
        return "/paymentapp/1/0/replenish";
    }

    @Override
    final void onResponse(final CmsDBaseResponse cmsDResponse) {
        // The cast expects the ReplenishResponse that parseResponse returns; any other subtype
        // would throw ClassCastException.
        ReplenishResponse response = (ReplenishResponse) cmsDResponse;

        // Mobile keys are checked first because their encrypted DEK is the key every credential is
        // rewrapped under.
        if (!communicationParameters.hasCommunicationParameters()) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "MOBILE_KEYS_MISSING", "Failed to decrypt replenish response", null);
            return;
        }

        try {
            // A null or empty credential array fails with REMOVE_FROM_QUEUE instead of producing
            // an empty key list, so buildSingleUseKeys always gets at least one entry from here.
            if (response.getTransactionCredentials() == null || response.getTransactionCredentials().length == 0) {
                onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "MISSING_TRANSACTION_CREDENTIALS", "No transaction credentials received from CMS-D", null);
                return;
            }

            ArrayList<SingleUseKey> singleUseKeys = buildSingleUseKeys(response.getTransactionCredentials(),
                    communicationParameters.getEncryptedMobileKeys().getEncryptedDek());

            // State and flow are set before the callback runs. The keys are reported in credential
            // order, together with this command's request id.
            setState(CommandState.COMPLETED);

            flow = ProcessingStep.REMOVE_FROM_QUEUE;
            listener.onKeysReceived(tokenUniqueReference, getRequestId(), singleUseKeys);

        } catch (GeneralSecurityException e) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED", "Failed to exchange transaction credential encryption", e);
        }
    }

    /**
     * Returns one key per credential, in input order. A failed key exchange aborts the whole batch
     * with GeneralSecurityException. A failed IDN rewrap is rethrown as GeneralSecurityException,
     * which the catch in onResponse handles.
     */
    private ArrayList<SingleUseKey> buildSingleUseKeys(
            final TransactionCredentialData[] transactionCredentials, final RMKekEncryptedData kekEncryptedDek
    ) throws GeneralSecurityException {

        // Capacity equals the credential count, since the method either adds exactly one key per
        // credential or throws.
        ArrayList<SingleUseKey> singleUseKeys = new ArrayList<SingleUseKey>(transactionCredentials.length);

        // One exchanger is reused for the contactless triple and then the DSRP triple of every
        // credential. Each exchange overwrites all three fields, so the getters must be read right
        // after each exchange call, as the loop does, before the next call replaces the values.
        SessionKeyExchanger sessionKeyExchanger = new SessionKeyExchanger() {
            private byte[] mdSessionKey;
            private byte[] umdSingleUseKey;
            private byte[] umdSessionKey;

            @Override
            public void exchange(final byte[] dekLocalMdSessionKey,
                                 final byte[] dekLocalUmdSingleUseKey,
                                 final byte[] dekLocalUmdSessionKey) throws GeneralSecurityException {

                // A missing wrapped key becomes a zero-length array rather than null or an error.
                // For example, a credential with no DSRP single-use key yields an empty
                // sukRemotePaymentUmd.
                if (dekLocalMdSessionKey == null) {
                    mdSessionKey = new byte[0];
                } else {
                    // Takes the key encrypted under the transport DEK, plus the KEK-encrypted DEK
                    // from the mobile keys, and keeps the locally encrypted bytes. A
                    // GeneralSecurityException here leaves buildSingleUseKeys at once, so no
                    // partial list is returned.
                    mdSessionKey = crypto.exchangeDekForLocalDek(
                                new DekEncryptedData(dekLocalMdSessionKey), kekEncryptedDek
                        )
                        .getEncryptedData();
                }
                if (dekLocalUmdSingleUseKey == null) {
                    umdSingleUseKey = new byte[0];
                } else {
                    umdSingleUseKey = crypto.exchangeDekForLocalDek(
                                new DekEncryptedData(dekLocalUmdSingleUseKey), kekEncryptedDek
                        )
                        .getEncryptedData();
                }
                if (dekLocalUmdSessionKey == null) {
                    umdSessionKey = new byte[0];
                } else {
                    umdSessionKey = crypto.exchangeDekForLocalDek(
                                new DekEncryptedData(dekLocalUmdSessionKey), kekEncryptedDek
                        )
                        .getEncryptedData();
                }
            }

            @Override
            public byte[] getMdSessionKey() {
                // The null check matters only before the first exchange, since exchange always
                // assigns all three fields.
                if (mdSessionKey == null) {
                    return new byte[0];
                } else {
                    return mdSessionKey;
                }
            }

            @Override
            public byte[] getUmdSingleUseKey() {
                if (umdSingleUseKey == null) {
                    return new byte[0];
                } else {
                    return umdSingleUseKey;
                }
            }

            @Override
            public byte[] getUmdSessionKey() {
                if (umdSessionKey == null) {
                    return new byte[0];
                } else {
                    return umdSessionKey;
                }
            }
        };

        // Each credential costs up to six key exchanges (three contactless, three DSRP) and one
        // IDN rewrap. With two credentials that is at most twelve exchanges and two IDN calls,
        // giving a list of two keys.
        for (int i = 0; i < transactionCredentials.length; i++) {

            sessionKeyExchanger.exchange(transactionCredentials[i].getContactlessMdSessionKey(),
                                         transactionCredentials[i].getContactlessUmdSingleUseKey(),
                                         transactionCredentials[i].getContactlessUmdSessionKey()
                    );

            // The next exchange reassigns the fields instead of writing into these arrays, so
            // these captured references keep the contactless values.
            final byte[] sessionKeyContactlessMd = sessionKeyExchanger.getMdSessionKey();
            final byte[] sukContactlessUmd = sessionKeyExchanger.getUmdSingleUseKey();
            final byte[] sessionKeyContactlessUmd = sessionKeyExchanger.getUmdSessionKey();

            sessionKeyExchanger.exchange(transactionCredentials[i].getDsrpMdSessionKey(),
                                         transactionCredentials[i].getDsrpUmdSingleUseKey(),
                                         transactionCredentials[i].getDsrpUmdSessionKey()
                    );

            final byte[] sessionKeyRemotePaymentMd = sessionKeyExchanger.getMdSessionKey();
            final byte[] sukRemotePaymentUmd = sessionKeyExchanger.getUmdSingleUseKey();
            final byte[] sessionKeyRemotePaymentUmd = sessionKeyExchanger.getUmdSessionKey();

            // The IDN is rewrapped under the same KEK-encrypted DEK. A failure is rethrown with
            // the message "Invalid IDN" and the original exception as cause.
            final byte[] idn;
            try {
                idn = crypto.getLocalDekEncryptedIdn(kekEncryptedDek,
                            new DekEncryptedData(transactionCredentials[i].getIdn())
                        ).getEncryptedData();
            } catch (GeneralSecurityException e) {
                throw new GeneralSecurityException("Invalid IDN", e);
            }

            final int atc = transactionCredentials[i].getAtc();

            // Each key is an anonymous class over the final locals above. It returns the same
            // array references on every call and holds no copies of its own.
            singleUseKeys.add(new SingleUseKey() {

                @Override public byte[] getSessionKeyContactlessMd() {
                    return sessionKeyContactlessMd;
                }

                @Override public byte[] getSukContactlessUmd() {
                    return sukContactlessUmd;
                }

                @Override public byte[] getSessionKeyContactlessUmd() {
                    return sessionKeyContactlessUmd;
                }

                @Override public byte[] getSessionKeyRemotePaymentMd() {
                    return sessionKeyRemotePaymentMd;
                }

                @Override public byte[] getSukRemotePaymentUmd() {
                    return sukRemotePaymentUmd;
                }

                @Override public byte[] getSessionKeyRemotePaymentUmd() {
                    return sessionKeyRemotePaymentUmd;
                }

                @Override public byte[] getHash() {
                    // Not supported
                    return null;
                }

                @Override public String getId() {
                    // Not supported
                    return null;
                }

                @Override public byte[] getIdn() {
                    return idn;
                }

                @Override public int getAtc() {
                    return atc;
                }

                // Leaves the captured key arrays unchanged.
                @Override public void wipe() {
                    // Not supported
                }

                @Override public byte[] getInfo() {
                    // Not supported
                    return null;
                }

                @Override public String getTimestamp() {
                    // Not supported
                    return null;
                }

                @Override public void setStatus(final int status) {
                    // Not supported
                }
            });
        }

        return singleUseKeys;
    }

    @Override
    final CmsDBaseResponse parseResponse(final byte[] data) {
        return ReplenishResponse.valueOf(data);
    }

    @Override
    final void onFailure(final RecommendedAction action,
            final String errorCode, final String detailedMessage, final Exception cause) {
        // Stores the code as errorMessage, sets FAILED and keeps the action in result. Only
        // REMOVE_FROM_QUEUE reaches the listener, which receives this command together with the
        // token reference.
        errorMessage = errorCode;

        setState(CommandState.FAILED);
        result = action;

        if (result == RecommendedAction.REMOVE_FROM_QUEUE) {

            listener.onCommandAborted(this, tokenUniqueReference, errorCode, detailedMessage, cause);
        }
    }

    @Override
    public void prepare() {
        try {
            // STARTED is set before the request is built. A failure while building, encrypting or
            // sending then still moves the state on to FAILED through onFailure.
            setState(CommandState.STARTED);

            //Build and send the request
            ReplenishRequest request = new ReplenishRequest(getRequestId(), tokenUniqueReference, singleUseKeyStatuses);
            McbpLoggerInstance.getInstance();
            request.toString();
            String requestJson = buildEncryptedRequest(request.buildAsJson()).buildAsJson();

            sendRequest(requestJson);
        } catch (GeneralSecurityException e) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED", "Failed to execute replenish command", e);
        } catch (HttpException e) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR", "Failed to execute replenish HTTP request", e);
        } catch (RemoteManagementException e) {
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, e.getErrorCode(),
                      e.getMessage(), e);
        }
    }

    @Override
    public void finish() {
        // REQUEST_IN_PROCESS and DUPLICATE are reported through onCommandAborted without changing
        // state or result. Any other state becomes CANCELLED and is marked for removal.
        if (getState() == CommandState.REQUEST_IN_PROCESS) {
            listener.onCommandAborted(this, tokenUniqueReference, "CANCELED", "Another request is already in process", null);
        } else if (getState() == CommandState.DUPLICATE) {
            listener.onCommandAborted(this, tokenUniqueReference, "CANCELED", "Duplicate Request", null);
        } else {
            setState(CommandState.CANCELLED);
            listener.onCommandAborted(this, tokenUniqueReference, "CANCELED",
                                      "Replenish command cancelled or Could not get a valid session from CMS-D", null);
            result = RecommendedAction.REMOVE_FROM_QUEUE;
        }
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public boolean equals(Object obj) {
        // Two replenish commands are equal when their token references match ignoring case, for
        // example "ab12" and "AB12", whatever their key statuses or request ids.
        if (obj instanceof ReplenishCommand) {
            return ((ReplenishCommand) obj).tokenUniqueReference.equalsIgnoreCase(this.tokenUniqueReference);
        }
        return false;
    }

    /**
     * Contract of the exchanger in buildSingleUseKeys: call exchange with three
     * transport-encrypted keys, any of which may be null, then read the three locally encrypted
     * results through the getters.
     */
    protected interface SessionKeyExchanger {

        void exchange(byte[] dekLocalMdSessionKey,
                      byte[] dekLocalUmdSingleUseKey,
                      byte[] dekLocalUmdSessionKey) throws GeneralSecurityException;

        byte[] getMdSessionKey();

        byte[] getUmdSingleUseKey();

        byte[] getUmdSessionKey();
    }
}
