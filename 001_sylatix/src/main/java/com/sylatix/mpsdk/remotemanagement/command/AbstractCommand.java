/*
 * Base for remote-management commands that send an encrypted JSON request over HTTP and turn the
 * reply into a queue decision. buildEncryptedRequest wraps a plain request with the session's
 * request counter and an authentication code. sendRequest executes it, maps HTTP failures to a
 * RecommendedAction and a retry delay, checks and decrypts successful bodies, and hands the result
 * to the subclass through parseResponse, handleResponse or onFailure. The outcome of each send is
 * exposed through the RemoteCommand getters, and the session in sessionStore carries both counters
 * and the expiry from one request to the next.
 */
package com.sylatix.mpsdk.remotemanagement.command;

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
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDRequest;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDResponse;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.session.RemoteCommand;
import com.sylatix.mpsdk.remotemanagement.session.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.session2.RemoteSession;
import com.sylatix.mpsdk.remotemanagement.session2.SessionHolder;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.ProcessingStep;
import com.sylatix.mpsdk.remotemanagement.queue.RecommendedAction;
import com.sylatix.mpsdk.utils.TimeUtils;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Abstract command implementation.
 *
 */
abstract class AbstractCommand<T extends CmsDBaseResponse> implements RemoteCommand {

  private final LogUtils logger = LogUtils.getInstance("REMOTE MANAGEMENT | " + AbstractCommand.class.getName());

  protected RemoteManagementListener listener;
  private HttpManager httpManager;
  private String operationName;
  protected final WalletIdentificationDataProvider walletDataProvider;
  protected RemoteManagementCrypto crypto;
  protected final SessionHolder sessionStore;
  protected CommunicationParametersProvider communicationParameters;
  private final CommunicationRetryParametersProvider retryParameters;
  
  protected int state;
  protected RecommendedAction result;
  protected ProcessingStep flow;
  protected String errorMessage;

  private final int maxRetries;
  /**
   * Drops by one for each retried HTTP failure. maxRetries - retriesLeft picks the next interval,
   * so with 3 retries the delays come from intervals[0], [1] and [2] in turn.
   */
  private int retriesLeft;
  /**
   * Milliseconds to wait before the next attempt; it is only set when RETRY is chosen.
   */
  private int retryDelay;

  /**
   * JSON content headers sent with every request this command executes.
   */
  private HashMap<String, String> headers;

  AbstractCommand(String requestId, HttpManager httpManager,
                  RemoteManagementCrypto crypto,
                  SessionHolder sessionStore,
                  WalletIdentificationDataProvider walletDataProvider,
                  RemoteManagementListener cardEventListener,
                  CommunicationParametersProvider communicationParameters,
                  CommunicationRetryParametersProvider retryParameters) {
    this.maxRetries = retryParameters.getRetryCount();
    this.retriesLeft= maxRetries;
    this.operationName = requestId;
    this.httpManager = httpManager;
    this.crypto = crypto;
    this.sessionStore = sessionStore;
    this.walletDataProvider = walletDataProvider;
    this.communicationParameters = communicationParameters;
    this.retryParameters = retryParameters;
    
    
    this.listener = cardEventListener;
    // Every new command starts in CREATED; sendRequest moves it to IN_PROGRESS.
    setState(CommandState.CREATED);

    headers = new HashMap<String, String>();
    headers.put("Content-Type", "application/json");
    headers.put("Accept", "application/json");
  }

  @Override
  public String getRequestId() {
    return operationName;
  }

  /**
   * Turns the decrypted payload into the response type. A non-null result carrying an error code
   * is routed to onFailure instead of handleResponse.
   */
  abstract T parseResponse(byte[] content);

  /**
   * Receives the parsed response on success, or null when the reply is a 204 or a 200 with an
   * empty body.
   */
  abstract void handleResponse(T cmsDBaseResponse);

  /**
   * Receives each failure that sendRequest handles itself, together with the chosen action.
   * Problems that sendRequest throws as exceptions do not reach this method.
   */
  abstract void onFailure(RecommendedAction result, String errorCode, String errorMessage, Exception exception);

  /**
   * Precondition: communication parameters must be present, or a GeneralSecurityException is
   * thrown before the counter is touched.
   */
  public CmsDRequest buildEncryptedRequest(String plainRequest) throws GeneralSecurityException {

    if (!communicationParameters.hasCommunicationParameters()) {
      throw new GeneralSecurityException(
        "Communication parameters are missing SDK_CRYPTO_OPERATION_FAILED");
    }

    RMKekEncryptedMobileKeys encryptedMobileKeys = communicationParameters.getEncryptedMobileKeys();

    // Increase the MPA to CMS counter for every request
    RemoteSession session = sessionStore.getSession();
    // The increment happens before encryption, so each request is built with a new MPA-to-CMS
    // counter; the value after the increment goes to buildRemoteServiceRequest.
    session.attemptCount++;

    session = sessionStore.getSession();

    // The ciphertext is Base64-encoded with NO_WRAP so the JSON field holds a single line with no
    // line breaks.
    String encodedData = Base64.encodeToString(crypto.buildRemoteServiceRequest(encryptedMobileKeys.getEncryptedTransportKey(),
            encryptedMobileKeys.getEncryptedMacKey(),
            plainRequest.getBytes(),
            walletDataProvider,
            sessionStore.getSession().sessionData,
            session.attemptCount).getEncryptedData(), Base64.NO_WRAP);

    CmsDRequest fullRequest = new CmsDRequest();
    fullRequest.setMobileKeysetId(encryptedMobileKeys.getKeySetId());
    fullRequest.setEncryptedData(encodedData);

    // The code is computed over the key set id bytes with the current session data, and it is
    // attached to the request below.
    byte[] authCode = crypto.calculateAuthenticationCode(
            sessionStore.getSession().sessionData,
            encryptedMobileKeys.getKeySetId().getBytes(),
            walletDataProvider);

    // Start the session expiry on its first use
    session = sessionStore.getSession();
    // The expiry is set only on the first request of a session. For example, validForSeconds 300
    // makes lastUpdate now plus 300 000 ms, and later requests leave it unchanged.
    if (!session.lastUpdateChecked) {
    long miliseconds = new Date().getTime() + session.sessionData.getValidForSeconds() * 1000;
      session.lastUpdate = TimeUtils.getFormattedDate(new Date(miliseconds));
      session.lastUpdateChecked = true;
    }

    fullRequest.setAuthenticationCode(authCode);
    return fullRequest;
  }

  public void sendRequest(String request) throws HttpException, GeneralSecurityException, RemoteManagementException {
    // Clears the previous send's outcome so that the getters only reflect this attempt.
    errorMessage = null;
    setState(CommandState.IN_PROGRESS);
    result = null;
    flow = null;

    HttpResponse response;
    final T cmsDResponse;

    response = httpManager.execute(getHttpMethod(), getFullUrl(), request, headers);

    if (response == null || (response.getResponseCode() != 200 && response.getResponseCode() != 204)) {
      if (response != null && response.getResponseCode() == 401) {
        // 401 always asks for a new session and another try, whether or not any retries are left.
        result = RecommendedAction.INVALIDATE_SESSION_AND_TRY_AGAIN;
      } else if (response != null && retriesLeft > 0 && Arrays.asList(302, 500, 408, 504, 503, 1107).contains(response.getResponseCode())) {
        // A 503 with a non-zero Retry-After uses that value, so 5 gives 5000 ms. Otherwise the
        // configured interval is used: with maxRetries 3 and retriesLeft 3 it reads intervals[0],
        // and an interval of 2 gives 2000 ms.
        retryDelay = 1000 * (response.getResponseCode() == 503 && response.getRetryAfterValue() != 0
                ? response.getRetryAfterValue()
                : retryParameters.getRetryIntervals()[maxRetries - retriesLeft]);
        retriesLeft--;
        result = RecommendedAction.RETRY;
      } else {
        result = RecommendedAction.REMOVE_FROM_QUEUE;
      }
      onFailure(result, response != null ? String.valueOf(response.getResponseCode()) : "NETWORK_ERROR", "HTTP Error", null);
      return;
    } else {
      // Only a 200 with a non-empty body is decoded. A 204, or a 200 with an empty body, goes
      // straight to handleResponse(null).
      if (response.getResponseCode() == 200 && response.getContent() != null && response.getContent().length > 0) {
        CmsDResponse response2 = CmsDResponse.valueOf(response.getContent());
        if (!response2.isSuccess()) {
          // An envelope-level error is thrown to the caller rather than passed to onFailure.
          throw new RemoteManagementException(response2.getErrorDescription(), response2.getErrorCode());
        }

        byte[] rawData = Utils.decodeBase64(response2.getEncryptedData().getBytes(Charset.defaultCharset()));
        // The first three bytes hold the CMS-to-MPA counter as hex digits. Bytes 00 00 05 give
        // "000005", which parses to 5.
        byte[] receivedCounter = Arrays.copyOfRange(rawData, 0, 3);
        int cmsToMpaCounter = Integer.parseInt(ByteArray.of(receivedCounter).toHexString(), 16);

        RemoteSession session = sessionStore.getSession();

        // The CMS to MPA counter must strictly increase between responses
        if (session.failureCount >= cmsToMpaCounter) {
          throw new RemoteManagementException("CMS to MPA Counter mismatch", "COUNTER_MISMATCH");
        }

        if (!communicationParameters.hasCommunicationParameters()) {
          throw new GeneralSecurityException(
              "Communication parameters are missing SDK_CRYPTO_OPERATION_FAILED");
        }


        RMKekEncryptedMobileKeys rmKekEncryptedMobileKeys = communicationParameters.getEncryptedMobileKeys();

        byte[] cmsDCompletePayload = crypto.decryptRemoteServiceResponse(
                rmKekEncryptedMobileKeys.getEncryptedTransportKey(),
                rmKekEncryptedMobileKeys.getEncryptedMacKey(),
                new TransportKeyEncryptedData(rawData),
                sessionStore.getSession().sessionData);
        // The counter is stored only after decryption succeeds.
        session = sessionStore.getSession();
        // The counter is written only after decryption returns, so a body that fails to decrypt
        // does not advance it.
        session.failureCount = cmsToMpaCounter;

        cmsDResponse = parseResponse(cmsDCompletePayload);

        // An error code inside the decrypted payload drops the command from the queue, and
        // handleResponse is skipped.
        if (cmsDResponse != null && cmsDResponse.getErrorCode() != null) {
          onFailure(
                  RecommendedAction.REMOVE_FROM_QUEUE,
                  cmsDResponse.getErrorCode(),
                  cmsDResponse.getErrorDescription(),
                  null);
          return;
        }
      } else {
        cmsDResponse = null;
      }
      handleResponse(cmsDResponse);
    }
  }

  @Override
  public int getState() {
    return state;
  }

  @Override
  public RecommendedAction getAction() {
    return result;
  }

  @Override
  public ProcessingStep getFlow() {
    return flow;
  }

  @Override
  public String getErrorMessage() {
    return errorMessage;
  }

  /**
   * Lets a caller reset the retry budget that sendRequest counts down.
   */
  public void setRetriesLeft(int value) {
    this.retriesLeft = value;
  }

  public int getRetryDelay() {
    return retryDelay;
  }

  @Override
  public void setState(int value) {
    state = value;
  }

  /**
   * The base URL is the session token when it is non-empty, and otherwise the configured service
   * URL. With no session the base is "", so only getPath() is returned.
   */
  public String getFullUrl() {
    String url="";
    RemoteSession session = sessionStore.getSession();
    if(session != null){
      url=session.token;
      if(url == null || url.isEmpty()){
        url=communicationParameters.getRemoteManagementServiceUrl();
      }
    }
    return url + getPath();
  }

  /**
   * Appended directly to the base URL with no separator added.
   */
  abstract String getPath();

  /**
   * Returns true here; subclasses can override it.
   */
  public boolean requiresSession() {
    return true;
  }
}
