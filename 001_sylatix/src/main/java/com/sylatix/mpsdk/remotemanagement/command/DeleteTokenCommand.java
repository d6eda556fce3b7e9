/*
 * Builds and sends the request that asks the remote management server to delete one token, then
 * reports the outcome to the listener. prepare marks the command IN_PROGRESS, wraps a
 * DeleteTokenRequest (client id, token reference, key statuses) in an encrypted CmsDRequest and
 * posts it through AbstractCommand.sendRequest to the delete path. A reply reaches handleResponse,
 * which marks the command COMPLETED and sets its flow to REMOVE_FROM_QUEUE. Errors caught in
 * prepare go to onFailure, and finish reports a cancellation. Each listener callback here carries
 * the token reference, so the caller can tell which token a result belongs to.
 */
package com.sylatix.mpsdk.remotemanagement.command;

import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDRequest;
import com.sylatix.mpsdk.remotemanagement.json.request.DeleteTokenRequest;
import com.sylatix.mpsdk.remotemanagement.json.response.CmsDBaseResponse;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.ProcessingStep;
import com.sylatix.mpsdk.remotemanagement.queue.RecommendedAction;
import com.sylatix.mpsdk.remotemanagement.session.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.session2.SessionHolder;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;

public final class DeleteTokenCommand extends AbstractCommand {
   /**
    * Identifies the token being deleted. It is passed back on every listener callback and
    * compared, ignoring case, in equals.
    */
   private final String tokenReference;
   /**
    * Status of each single-use key; it travels inside the delete request body.
    */
   private final SingleUseKeyStatus[] keyStatuses;
   /**
    * Kept here as well as handed to the superclass, so prepare can put the client id into the
    * request body.
    */
   private final String clientId;

   public DeleteTokenCommand(String clientId, HttpManager httpManager, RemoteManagementCrypto crypto,
                             SessionHolder remoteManagementSessionHolder, WalletIdentificationDataProvider walletIdentificationDataProvider,
                             RemoteManagementListener listener, CommunicationParametersProvider clientHandler, String tokenReference,
                             SingleUseKeyStatus[] keyStatuses, CommunicationRetryParametersProvider retryParametersProvider) {
      super(clientId, httpManager, crypto, remoteManagementSessionHolder, walletIdentificationDataProvider, listener, clientHandler, retryParametersProvider);
      this.tokenReference = tokenReference;
      this.keyStatuses = keyStatuses;
      this.clientId = clientId;
   }

   @Override
   final String getPath() {
      return "/paymentapp/1/0/delete";
   }

   @Override
   final CmsDBaseResponse parseResponse(byte[] bytes) {
      return CmsDBaseResponse.valueOf(bytes);
   }

   @Override
   final void handleResponse(CmsDBaseResponse response) {
      // State and flow are set before the listener is notified, so a listener that inspects the
      // command sees it already finished. The parsed response is not read beyond parsing.
      super.setState(CommandState.COMPLETED);
      super.flow = ProcessingStep.REMOVE_FROM_QUEUE;
      super.listener.onCommandCompleted(this, this.tokenReference);
   }

   @Override
   final void onFailure(RecommendedAction recommendedAction, String errorMessage, String errorDescription, Exception e) {
      super.errorMessage = errorMessage;
      super.setState(CommandState.FAILED);
      super.result = recommendedAction;
      if(super.result == RecommendedAction.REMOVE_FROM_QUEUE) {
         super.listener.onCommandFailed(this, this.tokenReference, errorMessage, errorDescription, e);
      }

   }

   @Override
   public final void prepare() {
      try {
         // IN_PROGRESS is set before any work, so the state has already changed if building or
         // sending throws.
         super.setState(CommandState.IN_PROGRESS);
         DeleteTokenRequest request = new DeleteTokenRequest(this.clientId, this.tokenReference,
                                                            this.keyStatuses);
         McbpLoggerInstance.getInstance();
         request.toString();
         // The plain request JSON is encrypted into a CmsDRequest envelope. The envelope's own
         // JSON becomes the HTTP body.
         CmsDRequest encryptedRequest = super.buildEncryptedRequest(
               request.buildAsJson());
         super.sendRequest(encryptedRequest.buildAsJson());
      } catch (HttpException e) {
         this.onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_COMMUNICATION_ERROR",
                        "Failed to execute Delete Token HTTP request", e);
      } catch (GeneralSecurityException e) {
         this.onFailure(RecommendedAction.REMOVE_FROM_QUEUE, "SDK_CRYPTO_OPERATION_FAILED",
                        "Failed to execute set Delete Token command", e);
      } catch (RemoteManagementException e) {
         this.onFailure(RecommendedAction.REMOVE_FROM_QUEUE, e.getErrorCode(),
                        e.getMessage(), e);
      }

   }

   @Override
   public final void finish() {
      // For ANOTHER_REQUEST_IN_PROCESS and DUPLICATE_REQUEST the listener is told, but the state
      // and result are left as they are. Any other state is turned into CANCELED, and the result
      // into REMOVE_FROM_QUEUE.
      if(super.getState() == CommandState.ANOTHER_REQUEST_IN_PROCESS) {
         super.listener.onCommandFailed(this, this.tokenReference, "CANCELED",
                                        "Another request is already in process", (Exception)null);
      } else if(super.getState() == CommandState.DUPLICATE_REQUEST) {
         super.listener.onCommandFailed(this, this.tokenReference, "CANCELED",
                                        "Duplicate Request", (Exception)null);
      } else {
         super.setState(CommandState.CANCELED);
         super.listener.onCommandFailed(this, this.tokenReference, "CANCELED",
                                        "Delete Token command cancelled or Could not get a valid session from CMS-D", (Exception)null);
         super.result = RecommendedAction.REMOVE_FROM_QUEUE;
      }
   }

   @Override
   public final HttpMethod getHttpMethod() {
      return HttpMethod.POST;
   }

   @Override
   public final boolean equals(Object o) {
      // Two delete commands are equal when their token references match ignoring case, for example
      // "tok1" and "TOK1". Any object of another type gives false.
      return o instanceof DeleteTokenCommand?((DeleteTokenCommand)o).tokenReference.equalsIgnoreCase(this.tokenReference):false;
   }
}
