/*
 * Prepares a PIN-change request before handing off to SetPinCommand's execution. execute encrypts
 * the PIN returned by getEncryptedCurrentPin under the DEK and stores it in the request model. On
 * the first call it tells the listener the change has started, and then it calls the parent's
 * execute. Failure and completion notifications go to the card variant when a token unique
 * reference is set, or to the wallet variant when it is null. Two such commands are equal when
 * their token references match.
 */
package com.sylatix.mpsdk.remotemanagement.commands.impl;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.remotemanagement.commands.CommandEventListener;
import com.sylatix.mpsdk.remotemanagement.queue.CommandFailureAction;
import com.sylatix.mpsdk.remotemanagement.session.SessionContextProvider;

import java.security.GeneralSecurityException;

/**
 * Change the PIN on the device.
 * <p>
 */
public class ChangePinCommand extends SetPinCommand {

    /**
     * Ensures the start notification is sent on the first execute call only, even if execute runs
     * again for the same command.
     */
    private boolean mTaskIdSent;

   
    /**
     * Constructor.
     * 
     * @param requestId - the request id
     * @param httpManager - the HTTP manager
     * @param remoteManagementCrypto - the remote management crypto interface
     * @param sessionContextProvider - the session context provider
     * @param walletIdentificationDataProvider - the wallet identification data provider delegate
     * @param pinEntryDelegate - the command event listener
     * @param communicationParametersProvider - the communication parameters provider delegate
     * @param tokenUniqueReference - the token unique reference
     * @param pinDataProvider - the PIN data provider delegate
     * @param communicationRetryParametersProvider - the communication retry parameters provider
     *            delegate
     */
    public ChangePinCommand(String requestId, HttpManager httpManager,
        RemoteManagementCrypto remoteManagementCrypto,
        SessionContextProvider sessionContextProvider,
        WalletIdentificationDataProvider walletIdentificationDataProvider,
        CommandEventListener pinEntryDelegate,
        CommunicationParametersProvider communicationParametersProvider,
        String tokenUniqueReference, PinDataProvider pinDataProvider,
        CommunicationRetryParametersProvider communicationRetryParametersProvider) {

        super(requestId, httpManager, remoteManagementCrypto, sessionContextProvider,
            walletIdentificationDataProvider, pinEntryDelegate, communicationParametersProvider,
            tokenUniqueReference, pinDataProvider, communicationRetryParametersProvider);
    }

    @Override
    public void execute() {
        try {

            RMKekEncryptedMobileKeys mobileKeys =
                mCommunicationParametersProvider.getEncryptedMobileKeys();
            // Without mobile keys the command is removed from the queue with MOBILE_KEYS_MISSING,
            // and no request is sent.
            if (mobileKeys == null) {
                onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                    "MOBILE_KEYS_MISSING", "Failed to execute change PIN command",
                    null);
                return;
            }

            // The PIN returned by getEncryptedCurrentPin is encrypted again under the DEK and
            // stored as the current mobile PIN in the request model before the parent builds the
            // request.
            DekEncryptedData newPinEncrypted = mRemoteManagementCrypto.encryptPinBlockWithDek(
                mobileKeys.getEncryptedDek(), mWalletIdentificationDataProvider,
                mPinDataProvider.getEncryptedCurrentPin());
            mRequestModel.setCurrentMobilePin(newPinEncrypted);

            // notify listener once that the PIN change has started
            if (!mTaskIdSent) {
                // A non-null token reference selects the card notification with that reference;
                // null selects the wallet notification.
                if (mTokenUniqueReference != null) {
                    mCommandEventListener.onChangeCardMobilePinStarted(mTokenUniqueReference, mTaskId);
                }
                else {
                    mCommandEventListener.onChangeWalletMobilePinStarted(mTaskId);
                }

                mTaskIdSent = true;
            }

            // The parent runs only after the request model has been filled and the listener has
            // been notified.
            super.execute();
        }
        catch (GeneralSecurityException gse) {
            // Any crypto failure in this method or in the parent's execute removes the command
            // from the queue with SDK_CRYPTO_OPERATION_FAILED.
            onCommandFailed(CommandFailureAction.REMOVE_FROM_QUEUE,
                "SDK_CRYPTO_OPERATION_FAILED", "Failed to execute change PIN command",
                gse);
        }
    }

    @Override
    protected void notifyCommandFailed(int attemptsRemaining, String errorCode,
        String errorDescription, Exception ex) {

        // For "CANCELED" the description is prefixed, so "timeout" becomes "Change Pin request is
        // cancelled or timeout".
        if (errorCode.equals("CANCELED")) {
            errorDescription = "Change Pin request is cancelled or "+ errorDescription;
        }

        if (mTokenUniqueReference != null) {
            mCommandEventListener.onChangeCardPinCommandFailed(mTokenUniqueReference,
                attemptsRemaining, this, errorCode, errorDescription, ex);
        }
        else {
            mCommandEventListener.onChangeWalletPinCommandFailed(attemptsRemaining, this, errorCode,
                errorDescription, ex);
        }
    }

    @Override
    protected void notifyCommandCompleted() {
        // A null token reference means a wallet PIN change, so the wallet callback is used;
        // otherwise the card callback gets the reference.
        if (mTokenUniqueReference == null) {
            mCommandEventListener.onChangeWalletPinCommandCompleted(this, getRequestId());
        }
        else {
            mCommandEventListener.onChangeCardPinCommandCompleted(this, mTokenUniqueReference,
                getRequestId());
        }
    }


    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the token reference, compared without regard to case; two
        // commands whose references are both null are equal, and a command is never equal to an
        // object of another type.
        if (obj instanceof ChangePinCommand) {
            String otherTokenUniqueReference = ((ChangePinCommand) obj).mTokenUniqueReference;
            if (otherTokenUniqueReference == null) {
                return mTokenUniqueReference == null;
            }
            return otherTokenUniqueReference.equalsIgnoreCase(mTokenUniqueReference);
        }

        return false;
    }
}
