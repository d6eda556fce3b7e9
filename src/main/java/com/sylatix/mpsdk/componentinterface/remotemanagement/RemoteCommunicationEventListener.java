/*
 * Receives the result of each remote management request once it ends, and the actions the server
 * starts. Most requests have a success and a failure callback; failures carry an error code, a
 * message and an exception, and PIN failures also carry the tries remaining. Replenish and delete
 * callbacks give the request id that the sending method returned, so each result can be matched to
 * its call.
 */
package com.sylatix.mpsdk.componentinterface.remotemanagement;

import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;

import java.util.List;

/**
 * Told of the outcome of each remote management request and of each action the server starts.
 */
public interface RemoteCommunicationEventListener {

    /**
     * Gives the new card with its token unique reference, while the failure callback has only the
     * card id.
     */
    void onProvisionSucceeded(DigitizedCard digitizedCard, String tokenUniqueReference);

    void onProvisionFailure(String cardId, String errorCode, String errorMessage, Exception exception);

    void onSetCardPinSucceeded(String cardId);

    void onSetCardPinFailed(String cardId, int pinTriesRemaining, String errorCode, String errorMessage,
                            Exception exception);

    void onSetWalletPinSucceeded();

    void onSetWalletPinFailed(int pinTriesRemaining, String errorCode, String errorMessage, Exception exception);

    void onChangeCardPinSucceeded(String cardId);

    void onChangeCardPinFailed(String cardId, int pinTriesRemaining, String errorCode, String errorMessage,
                               Exception exception);

    void onChangeWalletPinSucceeded();

    void onChangeWalletPinFailed(int pinTriesRemaining, String errorCode, String errorMessage, Exception exception);

    /**
     * Brings the new single-use keys for the card named by the request.
     */
    void onReplenishSucceeded(String cardId, String requestId, List<SingleUseKey> singleUseKeys);

    void onReplenishFailed(String cardId, String requestId, String errorCode, String errorMessage,
                           Exception exception);

    void onDeleteCardSuccess(String cardId, String requestId);

    void onDeleteCardFailed(String cardId, String requestId, String errorCode, String errorMessage,
                            Exception exception);

    void onTaskStatusReceived(String taskStatus);

    void onTaskStatusReceivedFailure(String errorCode, String errorMessage, Exception exception);

    void onSystemHealthCompleted();

    void onSystemHealthFailure(String errorCode, String errorMessage, Exception exception);

    void onCardPinReset(String cardId);

    void onWalletPinReset();

    void onRequestSessionSuccess();

    void onRequestSessionFailure(String errorCode, String errorMessage, Exception exception);

    /**
     * Reports a PIN change the server started, with the task id that requestTaskStatusUpdate takes
     * to follow it up.
     */
    void onChangeCardMobilePinStarted(String cardId, String taskId);

    void onChangeWalletMobilePinStarted(String taskId);
}
