/*
 * Builds encrypted requests for CMS-D, sends them over HTTP and turns the replies into success or
 * failure callbacks for the command queue. encryptRequest bumps the MPA-to-CMS-D counter in the
 * shared session context, encrypts the JSON with the transport and MAC keys, Base64-encodes it,
 * adds an authentication code over the key set id and marks the session as used. executeRequest
 * posts a body through the HttpManager with JSON headers. It decrypts a 200 body only after
 * checking that the CMS-D-to-MPA counter has increased, and lets the subclass deserialize it. It
 * then calls onCommandSuccessful or onCommandFailed, choosing a queue action from the HTTP code
 * and the remaining retry budget. Subclasses supply the endpoint, the deserialization and both
 * outcome handlers.
 */
package com.sylatix.mpsdk.remotemanagement.commands.impl;

import android.util.Base64;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.crypto.keys.TransportKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.commands.CommandEventListener;
import com.sylatix.mpsdk.remotemanagement.commands.RemoteManagementCommand;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDRequest;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDResponse;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandFailureAction;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.CommandSuccessAction;
import com.sylatix.mpsdk.remotemanagement.session.SessionContext;
import com.sylatix.mpsdk.remotemanagement.session.SessionContextProvider;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * This represents the base functionality for all the specific RemoteManagementCommands for
 * remote management.
 * <p>
 */
abstract class BaseRemoteManagementCommand<T extends CmsDBaseResponse> implements RemoteManagementCommand {

    private static final String MAJOR_VERSION = "1";

    private static final String MINOR_VERSION = "0";

    private static final String API_NAME = "paymentapp";

    private static final String API_VERSION = MAJOR_VERSION + "/" + MINOR_VERSION;

    /**
     * Path prefix built from the constants above, "/paymentapp/1/0"; subclasses can use it to
     * build their endpoints.
     */
    static final String BASE_REQUEST = "/" + API_NAME + "/" + API_VERSION;

    protected final static String sessionError = "Could not get a valid session from CMS-D";

    private final LogUtils mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT | "
        + BaseRemoteManagementCommand.class.getName());

    private HttpManager mHttpManager;

    protected CommandEventListener mCommandEventListener;

    protected final SessionContextProvider mSessionContextProvider;

    protected RemoteManagementCrypto mRemoteManagementCrypto;

    protected final WalletIdentificationDataProvider mWalletIdentificationDataProvider;

    protected CommunicationParametersProvider mCommunicationParametersProvider;

    private final CommunicationRetryParametersProvider mCommunicationRetryParametersProvider;

    /**
     * Fixed at construction; with mCurrentRetriesRemaining it gives how many retries have been
     * used, which indexes the retry interval table.
     */
    private final int mTotalRetriesAllowed;

    /**
     * Decremented once per retryable HTTP failure and never below zero, because a retry is chosen
     * only while it is above zero; setRetriesRemaining can reset it.
     */
    private int mCurrentRetriesRemaining;

    /**
     * In milliseconds; it is updated only when a RETRY action is chosen, so otherwise it keeps the
     * previous value.
     */
    private int mCurrentRetryInterval;

    protected CommandFailureAction mCommandFailureAction;

    protected String mErrorCode;

    private String mRequestId;

    protected CommandStatus mCommandStatus;

    /**
     * Headers sent unchanged with every request of this command.
     */
    private HashMap<String, String> mRequestProperties;

    protected CommandSuccessAction mCommandSuccessAction;

    /**
     * Constructor.
     * 
     * @param requestId - the request id
     * @param httpManager - the HTTP manager
     * @param remoteManagementCrypto - the remote management crypto interface
     * @param sessionContextProvider - the session context provider
     * @param walletIdentificationDataProvider - the wallet identification data provider delegate
     * @param commandListener - the command event listener
     * @param communicationParametersProvider - the communication parameters provider delegate
     * @param communicationRetryParametersProvider - the communication retry parameters provider
     *            delegate
     */
    BaseRemoteManagementCommand(String requestId, HttpManager httpManager,
        RemoteManagementCrypto remoteManagementCrypto,
        SessionContextProvider sessionContextProvider,
        WalletIdentificationDataProvider walletIdentificationDataProvider,
        CommandEventListener commandListener,
        CommunicationParametersProvider communicationParametersProvider,
        CommunicationRetryParametersProvider communicationRetryParametersProvider) {
        // The retry budget is read once, so later changes in the provider do not affect an
        // existing command.
        mTotalRetriesAllowed = communicationRetryParametersProvider.getRetryCount();
        mCurrentRetriesRemaining = mTotalRetriesAllowed;

        this.mRequestId = requestId;
        this.mHttpManager = httpManager;
        this.mRemoteManagementCrypto = remoteManagementCrypto;
        mSessionContextProvider = sessionContextProvider;
        this.mWalletIdentificationDataProvider = walletIdentificationDataProvider;
        this.mCommunicationParametersProvider = communicationParametersProvider;
        mCommunicationRetryParametersProvider = communicationRetryParametersProvider;
        this.mCommandEventListener = commandListener;
        // Starts as UNKNOWN until the queue sets another status through setCommandStatus.
        this.setCommandStatus(CommandStatus.UNKNOWN);

        mRequestProperties = new HashMap<String, String>();
        mRequestProperties.put("Content-Type", "application/json");
        mRequestProperties.put("Accept", "application/json");
    }

    /**
     * Receives the decrypted plaintext of a 200 response; it may return null, which executeRequest
     * treats as having no CMS-D error.
     */
    abstract T deserializeResponse(byte[] decryptedResponse);

    abstract String getUrlEndPoint();

    /**
     * Called with null for a 204 response or for a 200 with an empty body, so implementations must
     * accept null.
     */
    abstract void onCommandSuccessful(T cmsDResponse);

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRequestId() {
        return mRequestId;
    }

    /**
     * The exception is null for HTTP errors and for errors reported inside a decrypted CMS-D
     * reply.
     */
    abstract void onCommandFailed(CommandFailureAction recommendedAction, String errorCode,
        String errorDescription, Exception e);

    /**
     * {@inheritDoc}
     */
    @Override
    public CmsDRequest encryptRequest(String requestJsonData) throws GeneralSecurityException {

        mLogUtils.beginLog("encryptRequest");

        mLogUtils.debugLog("request to encrypt= " + requestJsonData);

        // Checked before the keys are read so that a missing configuration fails as a security
        // error instead of failing later.
        if (!mCommunicationParametersProvider.hasCommunicationParameters()) {
            throw new GeneralSecurityException(
                "Communication parameters are missing SDK_CRYPTO_OPERATION_FAILED");
        }

        RMKekEncryptedMobileKeys mobileKeys =
            mCommunicationParametersProvider.getEncryptedMobileKeys();

        // The counter is incremented before encryption, so each request carries a new value, for
        // example stored 4 becomes 5 and 5 is encrypted into this request.
        int counter = increaseMpaToCmsDRequestCounter();
        String encryptedData = encryptAndBase64EncodeRequest(requestJsonData, mobileKeys, counter);
        CmsDRequest result = buildCmsDRequest(encryptedData, mobileKeys.getKeySetId());

        mLogUtils.endLog("encryptRequest");

        return result;
    }

    /**
     * Increments the counter held in the session context and then reads it back, so the returned
     * value is the one just stored.
     */
    private int increaseMpaToCmsDRequestCounter() {
        mLogUtils.beginLog("increaseMpaToCmsDRequestCounter");
        mSessionContextProvider.getSessionContext().increaseMpaToCmsDRequestCounter();
        mLogUtils.endLog("increaseMpaToCmsDRequestCounter");
        return mSessionContextProvider.getSessionContext().getMpaToCmsDRequestCounter();
    }

    private String encryptAndBase64EncodeRequest(String remoteManagementData,
        RMKekEncryptedMobileKeys mobileKeys, int counter)
        throws GeneralSecurityException {
        mLogUtils.beginLog("encryptAndBase64EncodeRequest");

        // The JSON is turned into bytes with the platform default charset and encrypted together
        // with the session data and the given counter.
        TransportKeyEncryptedData encryptedData =
            mRemoteManagementCrypto.buildRemoteServiceRequest(
                mobileKeys.getEncryptedTransportKey(), mobileKeys.getEncryptedMacKey(),
                remoteManagementData.getBytes(), mWalletIdentificationDataProvider,
                mSessionContextProvider.getSessionContext().getSessionData(), counter);

        // NO_WRAP keeps the Base64 output on one line with no line breaks inside the request body.
        String encryptedBase64Data =
            Base64.encodeToString(encryptedData.getEncryptedData(), Base64.NO_WRAP);

        mLogUtils.endLog("encryptAndBase64EncodeRequest");

        return encryptedBase64Data;
    }

    private CmsDRequest buildCmsDRequest(String encryptedBase64Data, String keySetId)
        throws GeneralSecurityException {
        mLogUtils.beginLog("buildCmsDRequest");

        // The authentication code covers the session data and the key set id bytes, not the
        // encrypted payload.
        byte[] authenticationCode = mRemoteManagementCrypto.calculateAuthenticationCode(
            mSessionContextProvider.getSessionContext().getSessionData(), keySetId.getBytes(),
            mWalletIdentificationDataProvider);

        // The session is marked as used only after the authentication code has been computed
        // without an exception.
        mSessionContextProvider.getSessionContext().markSessionAsUsed();

        CmsDRequest cmsDRequestData = new CmsDRequest();
        cmsDRequestData.setAuthenticationCode(authenticationCode);
        cmsDRequestData.setEncryptedData(encryptedBase64Data);
        cmsDRequestData.setMobileKeysetId(keySetId);

        mLogUtils.endLog("buildCmsDRequest");
        return cmsDRequestData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executeRequest(String encryptedData) throws HttpException,
        GeneralSecurityException, RemoteManagementException {

        mLogUtils.beginLog("executeRequest");

        // Results from an earlier attempt are cleared so the getters report only this execution.
        mErrorCode = null;
        mCommandFailureAction = null;
        mCommandSuccessAction = null;

        // execute HTTP request
        mLogUtils.debugLog("Request URL: " + getCommandUrl());
        HttpResponse httpResponse =
            mHttpManager.execute(getHttpMethod(), getCommandUrl(), encryptedData, mRequestProperties);
        if (httpResponse != null) {
            mLogUtils.debugLog("HTTP response code: " + httpResponse.getResponseCode());
        }
        else {
            mLogUtils.debugLog("HTTP response NULL");
        }

        T cmsDResponse;
        // Only 200 and 204 count as success; a null response, treated as a network error, and
        // every other code go to the failure branch.
        if (httpResponse != null
            && (httpResponse.getResponseCode() == 200 || httpResponse.getResponseCode() == 204)) {
            cmsDResponse = null;

            // process the CmsD Response
            if (httpResponse.getResponseCode() == 200 && httpResponse.getContent() != null
                && httpResponse.getContent().length > 0) {

                // A failed envelope, a counter that did not increase or a decryption error throws
                // out of executeRequest instead of calling onCommandFailed.
                byte[] decryptedResponse = decryptResponse(httpResponse.getContent());
                mLogUtils.debugLog("decrypted CmsD response= "
                    + Utils.fromByteArrayToHexString(decryptedResponse));

                cmsDResponse = deserializeResponse(decryptedResponse);
                mLogUtils.debugLog("cmsDResponse= "
                    + (cmsDResponse != null ? cmsDResponse.toJsonString() : null));

                // CMS-D reported an error
                if (cmsDResponse != null && cmsDResponse.getErrorCode() != null) {
                    mLogUtils.debugLog("CMS-D error code= " + cmsDResponse.getErrorCode());
                    onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                        cmsDResponse.getErrorCode(), cmsDResponse.getErrorDescription(), null);
                    return;
                }
            }

            // process the HTTP Response
            onCommandSuccessful(cmsDResponse);
        }
        else {
            // Invalid http response.
            // check the response code
            // on 401, invalidate the session before retrying the command
            if (httpResponse != null && httpResponse.getResponseCode() == 401) {
                mCommandFailureAction = CommandFailureAction.INVALIDATE_SESSION_AND_TRY_AGAIN;
            }
            else if (httpResponse != null && mCurrentRetriesRemaining > 0
                && isResponseCodeValidForRetry(httpResponse.getResponseCode())) {
                // retry the command
                mCurrentRetryInterval = getRetryInterval(httpResponse);
                mCurrentRetriesRemaining--;
                mCommandFailureAction = CommandFailureAction.RETRY;
            }
            else {
                // Non-retryable codes, an exhausted budget and a null response all end here.
                mCommandFailureAction = CommandFailureAction.REMOVE_FROM_QUEUE;
            }

            // notify queue of failure
            onCommandFailed(mCommandFailureAction,
                httpResponse != null ? String.valueOf(httpResponse.getResponseCode())
                    : "NETWORK_ERROR", "HTTP Error", null);

            mLogUtils.endLog("executeRequest");
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CommandStatus getStatus() {
        return mCommandStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CommandFailureAction getRecommendedCommandFailureAction() {
        return mCommandFailureAction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CommandSuccessAction getRecommendedCommandSuccessAction() {
        return mCommandSuccessAction;
    }

    private byte[] decryptResponse(byte[] data) throws RemoteManagementException,
        GeneralSecurityException {
        mLogUtils.beginLog("decryptResponse");

        // The outer envelope is parsed first; if it reports no success, its own error code and
        // description are thrown as a RemoteManagementException.
        CmsDResponse cmsDResponse = CmsDResponse.valueOf(data);
        if (!cmsDResponse.isSuccess()) {
            mLogUtils.debugLog("decryptResponse failed; Error_Code: %s; Error_Description: %s",
                cmsDResponse.getErrorCode(), cmsDResponse.getErrorDescription());

            throw new RemoteManagementException(cmsDResponse.getErrorDescription(),
                cmsDResponse.getErrorCode());
        }

        String encryptedData = cmsDResponse.getEncryptedData();

        byte[] encryptedDataBytes =
            Utils.decodeBase64(encryptedData.getBytes(Charset.defaultCharset()));
        // The first three bytes of the decoded data hold the CMS-D-to-MPA counter; the full byte
        // array, counter included, is still passed on to decryption.
        int counter = getCmsToMpaCounter(Arrays.copyOfRange(encryptedDataBytes, 0, 3));

        mLogUtils.debugLog("cmsToMpaCounter " + counter);
        // The received counter must pass validation before it is stored, and it is stored only
        // after decryption succeeds.
        validateCmsToMpaCounter(counter);

        if (!mCommunicationParametersProvider.hasCommunicationParameters()) {
            throw new GeneralSecurityException(
                "Communication parameters are missing SDK_CRYPTO_OPERATION_FAILED");
        }

        RMKekEncryptedMobileKeys mobileKeys =
            mCommunicationParametersProvider.getEncryptedMobileKeys();

        byte[] decryptedResponse =
            mRemoteManagementCrypto.decryptRemoteServiceResponse(
                mobileKeys.getEncryptedTransportKey(), mobileKeys.getEncryptedMacKey(),
                new TransportKeyEncryptedData(encryptedDataBytes), mSessionContextProvider
                    .getSessionContext().getSessionData());
        mSessionContextProvider.getSessionContext().setCmsDToMpaRequestCounter(counter);

        mLogUtils.endLog("decryptResponse");
        return decryptedResponse;
    }

    private void validateCmsToMpaCounter(int counter) throws RemoteManagementException {
        mLogUtils.beginLog("validateCmsToMpaCounter");

        int localCounter =
            mSessionContextProvider.getSessionContext().getCmsDToMpaRequestCounter();

        mLogUtils.debugLog("CMS To MPA local Counter= " + localCounter);

        // The received counter must be strictly greater than the stored one; with 5 stored, a
        // received 5 throws COUNTER_MISMATCH and a received 6 passes.
        if (localCounter >= counter) {
            throw new RemoteManagementException("CMS to MPA Counter mismatch",
                "COUNTER_MISMATCH");
        }
        mLogUtils.endLog("validateCmsToMpaCounter");
    }

    /**
     * Reads the CMS-D to MPA counter from its big-endian bytes.
     */
    private int getCmsToMpaCounter(byte[] counterBytes) {
        // Three bytes become six hex digits and are parsed as base 16, for example 00 01 02 gives
        // "000102" and then 258; the largest value, FF FF FF, fits in an int.
        String counterHex = ByteArray.of(counterBytes).toHexString();
        return Integer.parseInt(counterHex, 16);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getErrorCode() {
        return mErrorCode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRetriesRemaining(int retryCount) {
        mCurrentRetriesRemaining = retryCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCurrentRetryInterval() {
        return mCurrentRetryInterval;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCommandStatus(CommandStatus newStatus) {
        mCommandStatus = newStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCommandUrl() {
        // Starts empty so that a missing session context falls through to the configured service
        // URL.
        String responseHost = "";

        // The host returned with the session takes precedence. Without a session or its host, the
        // configured service URL is used.
        SessionContext sContext = mSessionContextProvider.getSessionContext();
        if (sContext != null) {
            responseHost = sContext.getResponseHost();
        }

        if (responseHost == null || responseHost.isEmpty()) {
            return mCommunicationParametersProvider.getRemoteManagementServiceUrl()
                + getUrlEndPoint();
        }

        return responseHost + getUrlEndPoint();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSessionRequired() {
        // Every command built on this base requires a session unless a subclass overrides this
        // method.
        return true;
    }

    private boolean isResponseCodeValidForRetry(int responseCode) {
        // Only these response codes allow a retry; every other non-success code other than 401
        // removes the command from the queue.
        return (responseCode == 302 || responseCode == 500 || responseCode == 408
            || responseCode == 504 || responseCode == 503 || responseCode == 1107);
    }

    /**
     * Returns the interval to wait before the next retry, in milliseconds.
     */
    private int getRetryInterval(HttpResponse httpResponse) {
        mLogUtils.beginLog("getRetryInterval");

        // if server has specified a specific retry after time
        if (httpResponse.getResponseCode() == 503 && httpResponse.getRetryAfterValue() != 0) {
            int retryInterval = httpResponse.getRetryAfterValue() * 1000;
            mLogUtils.debugLog("retry interval= " + retryInterval);
            mLogUtils.endLog("getRetryInterval");
            return retryInterval;
        }

        // index into the retry interval array and take the next value
        int retryInterval =
            mCommunicationRetryParametersProvider.getRetryIntervals()[mTotalRetriesAllowed
                - mCurrentRetriesRemaining];

        retryInterval *= 1000;
        mLogUtils.debugLog("retry interval= " + retryInterval);
        mLogUtils.endLog("getRetryInterval");

        return retryInterval;
    }
}
