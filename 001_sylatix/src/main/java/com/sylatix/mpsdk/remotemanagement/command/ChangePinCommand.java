/*
 * Change-PIN command that adds the DEK-encrypted current mobile PIN to the change request
 * inherited from ChangeMobilePinCommand, and only then lets the parent prepare it. Whether
 * mobileKeyReference is set decides which listener callbacks fire on start, on failure and on
 * success. Two instances are equal when their mobileKeyReference values match ignoring case, or
 * when both are null.
 */
package com.sylatix.mpsdk.remotemanagement.command;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.remotemanagement.session.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.session2.SessionHolder;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.RecommendedAction;

import java.security.GeneralSecurityException;

/**
 * Change PIN command that also sends the encrypted current mobile PIN.
 *
 */
public final class ChangePinCommand extends ChangeMobilePinCommand {

	/**
	 * Set after the first start notification, so calling prepare again does not notify the
	 * listener a second time.
	 */
	private boolean submitted;

    public ChangePinCommand(String requestId,
					 HttpManager httpManager,
					 RemoteManagementCrypto crypto,
					 SessionHolder sessionStore,
					 WalletIdentificationDataProvider walletDataProvider,
					 RemoteManagementListener cardEventListener,
					 CommunicationParametersProvider communicationParameters,
					 String mobileKeyReference,
					 PinDataProvider pinDataProvider,
					 CommunicationRetryParametersProvider retryParameters) {
		  super( requestId,
		   		 httpManager, 
		   		 crypto, 
		   		 sessionStore, 
		   		 walletDataProvider, 
		   		 cardEventListener, 
                 communicationParameters,
		   		 mobileKeyReference, 
		   		 pinDataProvider, 
		   		 retryParameters);
	}

    @Override
    public final void prepare() {
        try {
            setState(CommandState.IN_PROGRESS);
            RMKekEncryptedMobileKeys encryptedMobileKeys = communicationParameters.getEncryptedMobileKeys();
            // Without mobile keys there is no DEK to encrypt with, so the command is dropped from
            // the queue and super.prepare is never reached.
            if(encryptedMobileKeys == null) {
                onFailure(RecommendedAction.REMOVE_FROM_QUEUE, 
                          "MOBILE_KEYS_MISSING", 
                          "Failed to execute change PIN command",
                          null);
                return;
            }

            // The current PIN is encrypted under the DEK carried in the mobile keys and stored in
            // the inherited changeRequest before the parent prepares the request.
            DekEncryptedData pinBlockEnc = crypto.encryptPinBlockWithDek(encryptedMobileKeys.getEncryptedDek(), walletDataProvider, pinDataProvider.getEncryptedCurrentPin());
            changeRequest.setCurrentMobilePin(pinBlockEnc);

            // Notify the listener only once per command
            if (!submitted) {
                // With a key reference the listener gets onAlert(reference, requestId); without
                // one it gets onPinChanged(requestId).
                if (mobileKeyReference != null) {
                    listener.onAlert(mobileKeyReference, requestId);
                } else {
                    listener.onPinChanged(requestId);
                }
                submitted = true;
            }
            // Runs only after the current PIN is set, so the request the parent builds includes
            // it.
            super.prepare();
        } catch (GeneralSecurityException e) {
            // A crypto failure removes the command from the queue instead of retrying it.
            onFailure(RecommendedAction.REMOVE_FROM_QUEUE, 
                      "SDK_CRYPTO_OPERATION_FAILED", 
                      "Failed to execute change PIN command",
                      e);
        } 
    }

	@Override
    protected final void reportFailure(int httpResponseCode, String errorCode, String description, Exception exception) {
        // errorCode must be non-null because equals is called on it. A "CANCELED" code gets a
        // prefix added to its description.
        if (errorCode.equals("CANCELED")) {
            description = "Change Pin request is cancelled or " + description;
        }
        // With a key reference the error goes to onHttpError with that reference; without one it
        // goes to onCmsError.
        if (mobileKeyReference != null) {
            listener.onHttpError(mobileKeyReference, httpResponseCode, errorCode, description, exception);
        } else {
            listener.onCmsError(httpResponseCode, errorCode, description, exception);
        }
    }

	@Override
    protected final void notifySuccess() {
		  // With no key reference success is reported through onCancelled; otherwise
		  // onStatusChanged receives the reference.
		  if (mobileKeyReference == null) {
	            listener.onCancelled();
	        } else {
	            listener.onStatusChanged(mobileKeyReference);
	        }
    }
    
    @Override
	public final boolean equals(Object o) {
    	 if (o instanceof ChangePinCommand) {
             String otherReference = ((ChangePinCommand) o).mobileKeyReference;
             // Matching ignores case, so references "ab1" and "AB1" are equal, and two null
             // references are equal. Any object that is not a ChangePinCommand is not equal.
             return otherReference == null ? mobileKeyReference == null : otherReference.equalsIgnoreCase(mobileKeyReference);
         }
		return false;
    }
}
