/*
 * Sends a health check to the server and reports a reply or an error to the listener. prepare
 * calls AbstractCommand.sendRequest with a null body, the method is GET, and requiresSession
 * returns false. A reply reaches handleResponse, which marks the command COMPLETED and calls
 * onCommandStarted. Failures go through onFailure and cancellations through finish; both report
 * through the listener's onError.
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
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.ProcessingStep;
import com.sylatix.mpsdk.remotemanagement.queue.RecommendedAction;
import com.sylatix.mpsdk.remotemanagement.session.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.session2.SessionHolder;

import java.security.GeneralSecurityException;

public final class GetSystemHealthCommand extends AbstractCommand {
   public GetSystemHealthCommand(String clientId, HttpManager httpManager, RemoteManagementCrypto crypto,
                                 SessionHolder remoteManagementSessionHolder, WalletIdentificationDataProvider walletIdentificationDataProvider,
                                 RemoteManagementListener listener, CommunicationParametersProvider clientHandler,
                                 CommunicationRetryParametersProvider retryParametersProvider) {
      super(clientId, httpManager, crypto, remoteManagementSessionHolder, walletIdentificationDataProvider, listener, clientHandler, retryParametersProvider);
   }

   @Override
   final String getPath() {
      return "/paymentapp/1/0/health";
   }

   @Override
   final CmsDBaseResponse parseResponse(byte[] bytes) {
      // The reply body is not parsed. handleResponse in this class never reads its argument, so
      // nothing here depends on the returned value.
      return null;
   }

   @Override
   final void handleResponse(CmsDBaseResponse response) {
      super.setState(CommandState.COMPLETED);
      super.flow = ProcessingStep.REMOVE_FROM_QUEUE;
      // A successful health reply is reported through onCommandStarted; no response data reaches
      // the listener.
      super.listener.onCommandStarted();
   }

   @Override
   final void onFailure(RecommendedAction recommendedAction, String errorMessage, String errorDescription, Exception e) {
      super.errorMessage = errorMessage;
      super.setState(CommandState.FAILED);
      super.result = recommendedAction;
      if(super.result == RecommendedAction.REMOVE_FROM_QUEUE) {
         super.listener.onError(errorMessage, errorDescription, e);
      }

   }

   @Override
   public final void prepare() {
      try {
         // No state change and no request object are built. The call goes straight out with a null
         // body, in line with the GET method.
         super.sendRequest((String)null);
      } catch (HttpException e) {
         this.onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR",
                        "Failed to execute Get System Health HTTP request", e);
      } catch (GeneralSecurityException e) {
         this.onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED",
                        "Failed to execute Get System Health command", e);
      } catch (RemoteManagementException e) {
         this.onFailure(RecommendedAction.REMOVE_FROM_QUEUE, e.getErrorCode(), e.getMessage(), e);
      }

   }

   @Override
   public final void finish() {
      // The two early-refusal states only notify through onError and leave state and result
      // untouched. Every other state becomes CANCELED, with the result set to REMOVE_FROM_QUEUE.
      if(super.getState() == CommandState.ANOTHER_REQUEST_IN_PROCESS) {
         super.listener.onError("CANCELED", "Another request is already in process", (Exception)null);
      } else if(super.getState() == CommandState.DUPLICATE_REQUEST) {
         super.listener.onError("CANCELED", "Duplicate Request", (Exception)null);
      } else {
         super.setState(CommandState.CANCELED);
         super.listener.onError("CANCELED", "Get System Health command cancelled or Could not get a valid session from CMS-D", (Exception)null);
         super.result = RecommendedAction.REMOVE_FROM_QUEUE;
      }
   }

   @Override
   public final HttpMethod getHttpMethod() {
      return HttpMethod.GET;
   }

   @Override
   public final boolean requiresSession() {
      return false;
   }

   @Override
   public final boolean equals(Object obj) {
      // Never equal to anything, itself included, so no two health commands ever compare equal.
      return false;
   }
}
