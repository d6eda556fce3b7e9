/*
 * Reports the result of a token provisioning to the server and tells the listener how the report
 * went. prepare builds a NotifyProvisionRequest from the token reference, the inherited request
 * id, the two failure fields and the provision result, then encrypts it into a CmsDRequest and
 * posts it. A reply is parsed as a plain CmsDBaseResponse, and handleResponse marks the command
 * COMPLETED and calls onRequestQueued. Errors go to onFailure, which reports through onInfo;
 * finish reports a cancellation through the listener's onFailure.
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
import com.sylatix.mpsdk.remotemanagement.json.request.NotifyProvisionRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.ProcessingStep;
import com.sylatix.mpsdk.remotemanagement.queue.RecommendedAction;
import com.sylatix.mpsdk.remotemanagement.session.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.session2.SessionHolder;

import java.security.GeneralSecurityException;

public final class NotifyProvisionCommand extends AbstractCommand {
   /**
    * Token the provisioning result is about. It is passed to onFailure and onInfo so the listener
    * can match the report to a token.
    */
   private String tokenReference;
   /**
    * failureCode and failureDetail are set to null in the constructor, and no code in this class
    * changes them, so every request sends both as null.
    */
   private String failureCode;
   private String failureDetail;
   /**
    * Passed into the request exactly as given to the constructor.
    */
   private String provisionResult;

   public NotifyProvisionCommand(String clientId, HttpManager httpManager, RemoteManagementCrypto crypto,
                                 SessionHolder remoteManagementSessionHolder, WalletIdentificationDataProvider walletIdentificationDataProvider,
                                 RemoteManagementListener listener, CommunicationParametersProvider clientHandler,
                                 String tokenReference, String provisionResult,
                                 CommunicationRetryParametersProvider retryParametersProvider) {
      super(clientId, httpManager, crypto, remoteManagementSessionHolder, walletIdentificationDataProvider, listener, clientHandler, retryParametersProvider);
          this.tokenReference = tokenReference;
          this.failureCode = null;
          this.failureDetail = null;
          this.provisionResult = provisionResult;
   }

   @Override
   public final void prepare() {
      try {
         // The state is left as it was while the request is built and sent; only handleResponse,
         // onFailure or finish sets it.
         NotifyProvisionRequest request = new NotifyProvisionRequest(
                 this.tokenReference, super.getRequestId(), this.failureCode, this
                 .failureDetail, this.provisionResult);
         McbpLoggerInstance.getInstance();
         request.toString();
         CmsDRequest encryptedRequest = super.buildEncryptedRequest(
               request.buildAsJson());
         super.sendRequest(encryptedRequest.buildAsJson());
      } catch (HttpException e) {
         this.onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR",
                        "Failed to execute Notify Provision Result HTTP request", e);
      } catch (GeneralSecurityException e) {
         this.onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED",
                        "Failed to execute Notify Provision Result command", e);
      } catch (RemoteManagementException e) {
         this.onFailure(RecommendedAction.REMOVE_FROM_QUEUE, e.getErrorCode(), e.getMessage(), e);
      }

   }

   @Override
   public final void finish() {
      // There is no special case for earlier refusal states. Whatever the state, it becomes
      // CANCELED, the listener's onFailure receives the token reference, and the result becomes
      // REMOVE_FROM_QUEUE.
      super.setState(CommandState.CANCELED);
      super.listener.onFailure(this.tokenReference, "CANCELED", "Notify Provisioning Result command cancelled or Could not get a valid session from CMS-D", (Exception)null);
      super.result = RecommendedAction.REMOVE_FROM_QUEUE;
   }

   @Override
   public final HttpMethod getHttpMethod() {
      return HttpMethod.POST;
   }

   @Override
   final String getPath() {
      return "/paymentapp/1/0/notifyProvisioningResult";
   }

   @Override
   final CmsDBaseResponse parseResponse(byte[] bytes) {
      return CmsDBaseResponse.valueOf(bytes);
   }

   @Override
   final void handleResponse(CmsDBaseResponse response) {
      // Success sets COMPLETED and the REMOVE_FROM_QUEUE flow before notifying. The listener is
      // told through onRequestQueued, with no token reference or response data.
      super.setState(CommandState.COMPLETED);
      super.flow = ProcessingStep.REMOVE_FROM_QUEUE;
      super.listener.onRequestQueued();
   }

   @Override
   final void onFailure(RecommendedAction recommendedAction, String errorMessage, String errorDescription, Exception e) {
      super.errorMessage = errorMessage;
      super.setState(CommandState.FAILED);
      super.result = recommendedAction;
      if(super.result == RecommendedAction.REMOVE_FROM_QUEUE) {
         super.listener.onInfo(this.tokenReference, errorMessage, errorDescription);
      }

   }

   @Override
   public final boolean equals(Object obj) {
      // Never equal to anything, itself included, so no two notify commands ever compare equal.
      return false;
   }
}
