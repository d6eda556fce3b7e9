package com.sylatix.mpsdk.remotemanagement.commands.impl;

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
import com.sylatix.mpsdk.remotemanagement.commands.CommandEventListener;
import com.sylatix.mpsdk.remotemanagement.json.credentials.TransactionCredentialData;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDRequest;
import com.sylatix.mpsdk.remotemanagement.json.request.ReplenishRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.ReplenishResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandFailureAction;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.CommandSuccessAction;
import com.sylatix.mpsdk.remotemanagement.session.SessionContextProvider;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;
import java.util.ArrayList;

/**
 * Replenish remote management command
 *
 */

public class ReplenishCommand extends BaseRemoteManagementCommand<ReplenishResponse> {

    /**
     * Also the sole key for equals, compared ignoring case.
     */
    private final String mTokenUniqueReference;
    /**
     * Passed to the request unchanged at execute time; this class does not copy the array.
     */
    private final SingleUseKeyStatus[] mSingleUseKeyStatuses;
    private static final String mUrlEndpoint = "/paymentapp/1/0/replenish";

    /**
     * Constructor for replenish command
     * @param requestId the unique identifier for the request
     * @param httpManager reference to the HttpManager implementation
     * @param rmCrypto reference to the RemoteManagementCrypto implementation
     * @param sessionContextProvider reference to the SessionContextProvider implementation
     * @param walletIdentificationDataProvider reference to the WalletIdentificationDataProvider
     *                                         implementation
     * @param cmdEventListener reference to the CommandEventListener implementation
     * @param commProvider provider of the communication parameters
     * @param tokenUniqueReference the unique token reference to be re-plenished
     * @param singleUseKeysStatus list of single use key statuses
     * @param commRetYParametersProvider the communication retry parameters provider
     */
    public ReplenishCommand(String requestId, HttpManager httpManager,
                            RemoteManagementCrypto rmCrypto,
                            SessionContextProvider sessionContextProvider,
                            WalletIdentificationDataProvider walletIdentificationDataProvider,
                            CommandEventListener cmdEventListener, CommunicationParametersProvider commProvider,
                            String tokenUniqueReference, SingleUseKeyStatus[] singleUseKeysStatus,
                            CommunicationRetryParametersProvider
                                    commRetYParametersProvider) {
        super(requestId, httpManager, rmCrypto, sessionContextProvider,
                walletIdentificationDataProvider, cmdEventListener, commProvider, commRetYParametersProvider);
        mTokenUniqueReference = tokenUniqueReference;
        mSingleUseKeyStatuses = singleUseKeysStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    ReplenishResponse deserializeResponse(byte[] serializedResponse) {
        return ReplenishResponse.valueOf(serializedResponse);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void onCommandSuccessful(ReplenishResponse response) {
        if (!mCommunicationParametersProvider.hasCommunicationParameters()) {
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE, "MOBILE_KEYS_MISSING",
                    "Failed to decrypt replenish response", null);
            return;
        }

        try {
            // A null or empty credential array counts as failure, so success is reported only with
            // at least one credential.
            if (response.getTransactionCredentials() != null
                    && response.getTransactionCredentials().length > 0) {
                // Every credential is re-encrypted under the encrypted DEK held in the mobile
                // keys.
                ArrayList<SingleUseKey> credentials = exchangeTransactionCredentialEncryption(
                        response.getTransactionCredentials(),
                        mCommunicationParametersProvider.getEncryptedMobileKeys()
                                .getEncryptedDek());

                // Status and success action are set before the listener runs, so the callback sees
                // the command as succeeded.
                setCommandStatus(CommandStatus.SUCCESS);
                mCommandSuccessAction = CommandSuccessAction.REMOVE_FROM_QUEUE;
                mCommandEventListener
                        .onReplenishCommandCompleted(this, mTokenUniqueReference, getRequestId(),
                                credentials);
            } else {
                onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                        "MISSING_TRANSACTION_CREDENTIALS", "No transaction credentials received from CMS-D", null);
            }
        } catch (GeneralSecurityException ex) {
            // Covers key exchange failures for any credential. One failure drops the whole batch,
            // and no partial list reaches the listener.
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "SDK_CRYPTO_OPERATION_FAILED", "Failed to exchange transaction credential encryption", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void onCommandFailed(CommandFailureAction failureAction,
                         String errorCode,
                         String description,
                         Exception exception) {
        // State is always recorded, but the listener is told only when the action is
        // REMOVE_FROM_QUEUE, which every caller in this class passes.
        mErrorCode = errorCode;
        setCommandStatus(CommandStatus.FAILED);
        mCommandFailureAction = failureAction;

        // If client wants the SDK to remove the failed command from the Remote Management Manager's  queue as well.
        if (mCommandFailureAction == CommandFailureAction.REMOVE_FROM_QUEUE) {
            mCommandEventListener
                    .onReplenishCommandFailed(this, mTokenUniqueReference, errorCode, description, exception);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() {
        try {
            ReplenishRequest replenishRequest =
                    new ReplenishRequest(getRequestId(), mTokenUniqueReference,
                            mSingleUseKeyStatuses);

            McbpLoggerInstance.getInstance().d(replenishRequest.toString());

            CmsDRequest encryptedRequest = encryptRequest(replenishRequest.buildAsJson());
            executeRequest(encryptedRequest.buildAsJson());
        } catch (GeneralSecurityException ex) {
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "SDK_CRYPTO_OPERATION_FAILED", "Failed to execute replenish command", ex);
        } catch (HttpException ex) {
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "SDK_COMMUNICATION_ERROR", "Failed to execute replenish HTTP request", ex);
        } catch (RemoteManagementException ex) {
            // Keeps the exception's own error code and message instead of a fixed code.
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    ex.getErrorCode(), ex.getMessage(), ex);
        }
    }

    /**
     * Re-encrypts the received transaction credentials with the local DEK.
     * The transaction credential contains MD, UMD, session key and IDN data.
     * @param transactionCredentialList  the list of transaction credentials
     * @param localDek the local DEK
     * @return the list of transaction credentials encrypted with the local DEK
     * @throws GeneralSecurityException  some security exception
     */
    protected ArrayList<SingleUseKey> exchangeTransactionCredentialEncryption(
            TransactionCredentialData[] transactionCredentialList, RMKekEncryptedData localDek)
            throws GeneralSecurityException {

        // Output keeps input order, with one SingleUseKey per received credential.
        ArrayList<SingleUseKey> transactionCredentialExchange =
                new ArrayList<>(transactionCredentialList.length);

        // One exchanger serves every credential and both interfaces. Each exchange overwrites the
        // previous results, so the three getters must be read straight after each call, before the
        // next exchange.
        LocalDekExchanger localDekExchanger = getLocalDekExchanger(localDek);
        // Exchange data with local DEK
        for (int i = 0; i < transactionCredentialList.length; i++) {
            // fill in Contactless fields
            localDekExchanger.exchangeDataWithLocalDek(
                    transactionCredentialList[i].getContactlessMdSessionKey(),
                    transactionCredentialList[i].getContactlessUmdSingleUseKey(),
                    transactionCredentialList[i].getContactlessUmdSessionKey());

            // Copied out now because the DSRP exchange below overwrites the exchanger's results.
            final byte[] sukContactlessMd = localDekExchanger.getExchangedMdSessionKey();
            final byte[] sukContactlessUmd = localDekExchanger.getExchangedUmdSingleUseKey();
            final byte[] sessionKeyContactlessUmd = localDekExchanger.getExchangedUmdSessionKey();

            // fill in Remote Payment (DSRP) fields
            localDekExchanger.exchangeDataWithLocalDek(
                    transactionCredentialList[i].getDsrpMdSessionKey(),
                    transactionCredentialList[i].getDsrpUmdSingleUseKey(),
                    transactionCredentialList[i].getDsrpUmdSessionKey());

            // Read before the loop moves on, as the next credential's contactless exchange
            // replaces these values.
            final byte[] sukRemotePaymentMd = localDekExchanger.getExchangedMdSessionKey();
            final byte[] sukRemotePaymentUmd = localDekExchanger.getExchangedUmdSingleUseKey();
            final byte[] sessionKeyRemotePaymentUmd =
                    localDekExchanger.getExchangedUmdSessionKey();

            // IDN is re-encrypted with the local DEK
            byte[] localDekEncryptedIdnArr;
            // A failed IDN re-encryption is rethrown as a GeneralSecurityException with the cause
            // attached, so the handler in onCommandSuccessful reports it.
            try {
                localDekEncryptedIdnArr = mRemoteManagementCrypto.getLocalDekEncryptedIdn(localDek,
                        new DekEncryptedData(transactionCredentialList[i].getIdn()))
                        .getEncryptedData();
            } catch (GeneralSecurityException e) {
                throw new GeneralSecurityException("Invalid IDN", e);
            }

            // Effectively final copies, so the anonymous credential below can capture this
            // iteration's values.
            final byte[] idn = localDekEncryptedIdnArr;
            final int atc = transactionCredentialList[i].getAtc();

            // Holds the arrays produced in this iteration by reference. Only the key, IDN and ATC
            // accessors return data; the rest return null or do nothing.
            SingleUseKey credential = new SingleUseKey() {

                @Override
                public String getId() {
                    return null;
                }

                @Override
                public byte[] getInfo() {
                    return null;
                }

                @Override
                public byte[] getSukContactlessUmd() {
                    return sukContactlessUmd;
                }

                @Override
                public byte[] getSukRemotePaymentUmd() {
                    return sukRemotePaymentUmd;
                }

                @Override
                public byte[] getSessionKeyContactlessMd() {
                    return sukContactlessMd;
                }

                @Override
                public byte[] getSessionKeyRemotePaymentMd() {
                    return sukRemotePaymentMd;
                }

                @Override
                public byte[] getSessionKeyContactlessUmd() {
                    return sessionKeyContactlessUmd;
                }

                @Override
                public byte[] getSessionKeyRemotePaymentUmd() {
                    return sessionKeyRemotePaymentUmd;
                }

                @Override
                public byte[] getIdn() {
                    return idn;
                }

                @Override
                public int getAtc() {
                    return atc;
                }

                @Override
                public byte[] getHash() {
                    return null;
                }

                @Override
                public void wipe() {

                }

                @Override
                public void setStatus(int state) {

                }

                @Override
                public String getTimestamp() {
                    return null;
                }
            };

            transactionCredentialExchange.add(credential);
        }
        return transactionCredentialExchange;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel() {
        // Already-in-process and duplicate commands are reported as CANCELED without changing
        // their status or failure action. Any other status becomes CANCELED, and the failure
        // action is set only after the listener has been called.
        if (getStatus() == CommandStatus.ALREADY_IN_PROCESS) {
            mCommandEventListener
                    .onReplenishCommandFailed(this, mTokenUniqueReference, "CANCELED", "Another request is already in process", null);

        } else if (getStatus() == CommandStatus.DUPLICATE) {
            mCommandEventListener
                    .onReplenishCommandFailed(this, mTokenUniqueReference, "CANCELED", "Duplicate Request", null);
        } else {
            setCommandStatus(CommandStatus.CANCELED);
            mCommandEventListener
                    .onReplenishCommandFailed(this, mTokenUniqueReference, "CANCELED", "Replenish command cancelled or Could not get a valid session from CMS-D", null);
            mCommandFailureAction = CommandFailureAction.REMOVE_FROM_QUEUE;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTaskId() {
        return null;
    }

    /**
     * Defines callbacks for retrieving exchanged data, which is done through the provided exchange
     * methods
     */
    protected interface LocalDekExchanger {

        /**
         * Returns the exchanged MD session key data
         * @return the MD session key data encrypted with the local device DEK, an empty array if unavailable
         */
        byte[] getExchangedMdSessionKey();

        /**
         * Returns the exchanged UMD data
         * @return the UMD data encrypted with the local device DEK, an empty array if unavailable
         */
        byte[] getExchangedUmdSingleUseKey();

        /**
         * Returns the exchanged UMD session key
         * @return the UMD session key encrypted with the local device DEK, an empty array if unavailable
         */
        byte[] getExchangedUmdSessionKey();

        /**
         * Performs the exchange of the following data:
         * - MD session key
         * - UMD single use key
         * - UMD session key
         * The data is re-encrypted with the local DEK.
         * Subsequent calls to perform local DEK exchanges will override any data obtained during
         * the previous calls.
         *
         * @param mdSessionKey the session key for MD operations
         * @param umdSingleUseKey the UMD single use key
         * @param umdSessionKey the session key for UMD operations
         * @throws GeneralSecurityException if an error occurs while exchanging data
         */
        void exchangeDataWithLocalDek(byte[] mdSessionKey, byte[]
                                                      umdSingleUseKey, byte[] umdSessionKey)
                throws GeneralSecurityException;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // Two replenish commands are equal when their token references match ignoring case,
        // whatever their request ids or key statuses. A null reference on the other command throws
        // NullPointerException, and any non-replenish object is unequal.
        if (obj instanceof ReplenishCommand) {
            return ((ReplenishCommand) obj).mTokenUniqueReference
                    .equalsIgnoreCase(mTokenUniqueReference);
        }
        return false;
    }

    @Override
    String getUrlEndPoint() {
        return mUrlEndpoint;
    }

    /**
     * Returns an object which is responsible for performing all local DEK exchanges
     * during the transaction credential encryption exchange process.
     * @param localDek the local DEK
     * @return an object to perform all exchanges
     */
    protected LocalDekExchanger getLocalDekExchanger(final RMKekEncryptedData localDek) {
        // Each exchanger keeps only the latest call's results in its own fields. Separate
        // instances share the crypto and DEK but no state.
        return new LocalDekExchanger() {

            private byte[] exchangedMdSessionKey;
            private byte[] exchangedUmdSingleUseKey;
            private byte[] exchangedUmdSessionKey;

            // The three keys are exchanged in order. If a later one throws, the earlier fields
            // already hold this call's values while the later ones keep the previous call's.
            @Override
            public void exchangeDataWithLocalDek(byte[] mdSessionKey, byte[] umdSingleUseKey,
                                                 byte[] umdSessionKey)
                    throws GeneralSecurityException {

                // A missing key yields an empty array rather than an error, so absent data shows
                // up as zero length.
                if (mdSessionKey == null) {
                    exchangedMdSessionKey = new byte[0];
                } else {
                    final DekEncryptedData sukContactlessMd =
                            new DekEncryptedData(mdSessionKey);
                    exchangedMdSessionKey = mRemoteManagementCrypto
                            .exchangeDekForLocalDek(sukContactlessMd, localDek).getEncryptedData();
                }

                if (umdSingleUseKey == null) {
                    exchangedUmdSingleUseKey = new byte[0];
                } else {
                    final DekEncryptedData sukContactlessUmd =
                            new DekEncryptedData(umdSingleUseKey);
                    exchangedUmdSingleUseKey = mRemoteManagementCrypto
                            .exchangeDekForLocalDek(sukContactlessUmd, localDek).getEncryptedData();
                }

                if (umdSessionKey == null) {
                    exchangedUmdSessionKey = new byte[0];
                } else {
                    final DekEncryptedData sessionKeyContactlessUmd =
                            new DekEncryptedData(umdSessionKey);
                    exchangedUmdSessionKey = mRemoteManagementCrypto
                            .exchangeDekForLocalDek(sessionKeyContactlessUmd,
                                    localDek).getEncryptedData();
                }
            }

            @Override
            public byte[] getExchangedMdSessionKey() {
                // Before any exchange the field is null, so an empty array is returned in its
                // place.
                return exchangedMdSessionKey == null ? new byte[0] : exchangedMdSessionKey;
            }

            @Override
            public byte[] getExchangedUmdSingleUseKey() {
                return exchangedUmdSingleUseKey == null ? new byte[0] : exchangedUmdSingleUseKey;
            }


            @Override
            public byte[] getExchangedUmdSessionKey() {
                return exchangedUmdSessionKey == null ? new byte[0] : exchangedUmdSessionKey;
            }
        };
    }
}
