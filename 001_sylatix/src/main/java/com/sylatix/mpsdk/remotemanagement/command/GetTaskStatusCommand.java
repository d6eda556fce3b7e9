/*
 * Asks the server for the status of one task and passes the returned status to the listener as a
 * message. prepare marks the command IN_PROGRESS, builds a GetTaskStatusRequest from the inherited
 * request id and the task id, encrypts it into a CmsDRequest and posts it. parseResponse turns the
 * reply bytes into a GetTaskStatusResponse, whose status handleResponse hands to onMessage once
 * the command is COMPLETED. Failures and cancellations are reported through the listener's
 * onWarning. The remaining overrides call the inherited methods unchanged and only make them
 * final.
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
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDRequest;
import com.sylatix.mpsdk.remotemanagement.json.request.GetTaskStatusRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.json.response.GetTaskStatusResponse;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.ProcessingStep;
import com.sylatix.mpsdk.remotemanagement.queue.RecommendedAction;
import com.sylatix.mpsdk.remotemanagement.session.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.session2.SessionHolder;

import java.security.GeneralSecurityException;

public final class GetTaskStatusCommand extends AbstractCommand {
   /**
    * The task whose status is requested. It is not considered by equals.
    */
   private final String taskId;

   public GetTaskStatusCommand(String clientId, HttpManager httpManager, RemoteManagementCrypto crypto,
                               SessionHolder remoteManagementSessionHolder, WalletIdentificationDataProvider walletIdentificationDataProvider,
                               RemoteManagementListener listener, CommunicationParametersProvider clientHandler,
                               String taskId, CommunicationRetryParametersProvider retryParametersProvider) {
      super(clientId, httpManager, crypto, remoteManagementSessionHolder, walletIdentificationDataProvider, listener, clientHandler, retryParametersProvider);
      this.taskId = taskId;
   }

   @Override
   final String getPath() {
      return "/paymentapp/1/0/getTaskStatus";
   }

   @Override
   final void handleResponse(CmsDBaseResponse response) {
      // The cast holds because parseResponse builds a GetTaskStatusResponse. A response of any
      // other type would throw ClassCastException here.
      GetTaskStatusResponse taskStatusResponse = (GetTaskStatusResponse)response;
      super.setState(CommandState.COMPLETED);
      super.flow = ProcessingStep.REMOVE_FROM_QUEUE;
      // Only the status string reaches the listener; the rest of the response is dropped.
      super.listener.onMessage(taskStatusResponse.getStatus());
   }

   @Override
   final CmsDBaseResponse parseResponse(byte[] bytes) {
      return GetTaskStatusResponse.valueOf(bytes);
   }

   @Override
   final void onFailure(RecommendedAction recommendedAction, String errorMessage, String errorDescription, Exception e) {
      super.errorMessage = errorMessage;
      super.setState(CommandState.FAILED);
      super.result = recommendedAction;
      if(super.result == RecommendedAction.REMOVE_FROM_QUEUE) {
         super.listener.onWarning(errorMessage, errorDescription, e);
      }

   }

   @Override
   public final void prepare() {
      try {
         // IN_PROGRESS comes first, so the state has already changed even when building or sending
         // throws.
         super.setState(CommandState.IN_PROGRESS);
         // The body pairs the inherited request id with the task id; unlike the delete command, no
         // client id is put in it.
         GetTaskStatusRequest request = new GetTaskStatusRequest(super.getRequestId(), this.taskId);
         McbpLoggerInstance.getInstance();
         request.toString();
         // The plain JSON is wrapped in an encrypted CmsDRequest, and that envelope's JSON is what
         // gets posted.
         CmsDRequest encryptedRequest = super.buildEncryptedRequest(request.buildAsJson());
         super.sendRequest(encryptedRequest.buildAsJson());
      } catch (HttpException e) {
         this.onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR",
                        "Failed to execute Get Task Status HTTP request", e);
      } catch (GeneralSecurityException e) {
         this.onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED",
                        "Failed to execute set  Get Task Status command", e);
      } catch (RemoteManagementException e) {
         this.onFailure(RecommendedAction.REMOVE_FROM_QUEUE, e.getErrorCode(), e.getMessage(), e);
      }

   }

   @Override
   public final void finish() {
      // The two early-refusal states only warn and keep their state and result. Any other state is
      // changed to CANCELED, and the result to REMOVE_FROM_QUEUE.
      if(super.getState() == CommandState.ANOTHER_REQUEST_IN_PROCESS) {
         super.listener.onWarning("CANCELED", "Another request is already in process", (Exception)null);
      } else if(super.getState() == CommandState.DUPLICATE_REQUEST) {
         super.listener.onWarning("CANCELED", "Duplicate Request", (Exception)null);
      } else {
         super.setState(CommandState.CANCELED);
         super.listener.onWarning("CANCELED", "Get Task Status command cancelled or Could not get a valid session from CMS-D", (Exception)null);
         super.result = RecommendedAction.REMOVE_FROM_QUEUE;
      }
   }

   @Override
   public final HttpMethod getHttpMethod() {
      return HttpMethod.POST;
   }

   @Override
   public final boolean equals(Object obj) {
      // Any two task status commands are equal whatever their task ids, so equality here says only
      // that both objects are of this type.
      return obj instanceof GetTaskStatusCommand;
   }

   /**
    * From here on, each override calls the AbstractCommand version and returns its result. None
    * adds behaviour; each only fixes the method as final.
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
   public final void sendRequest(String body)
      throws HttpException, GeneralSecurityException, RemoteManagementException {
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
}
