/*
 * Callbacks through which the SDK reports card management results to the wallet application. Most
 * requests have a completed method and a failed method. The failed ones carry an error code, a
 * message and the exception, and the PIN failures also carry a retry or attempt count. Four
 * further methods report mobile PIN changes and resets, and the two Started ones carry a task id.
 * Every method returns a boolean.
 */
package com.sylatix.mpsdk.interfaces;

/**
 * Implemented by the wallet application: told of the outcome of card management requests and of
 * the actions the remote management server starts.
 */
public interface CardManagerEventListener {

    /**
     * Only the card-level callbacks take a cardId; wallet-level ones such as
     * onSetWalletPinCompleted take none.
     */
    boolean onCardProvisionCompleted(String cardId);

    boolean onCardProvisionFailure(String errorCode, String errorMessage, Exception exception);

    boolean onSetWalletPinCompleted();

    boolean onSetWalletPinFailed(int retriesCount, String errorCode, String errorMessage, Exception exception);

    boolean onWalletPinChangeCompleted();

    boolean onWalletPinChangeFailed(int retriesCount, String errorCode, String errorMessage, Exception exception);

    boolean onCardPinSetCompleted(String cardId);

    boolean onCardPinSetFailed(String cardId, int attemptsRemaining, String errorCode, String errorMessage,
                               Exception exception);

    boolean onCardPinChangeCompleted(String cardId);

    boolean onCardPinChangeFailed(String cardId, int attemptsRemaining, String errorCode, String errorMessage,
                                  Exception exception);

    boolean onReplenishCompleted(String cardId, int numberOfTransactionCredentials);

    boolean onReplenishFailed(String cardId, String errorCode, String errorMessage, Exception exception);

    boolean onDeleteCardCompleted(String cardId);

    boolean onDeleteCardFailed(String cardId, String errorCode, String errorMessage, Exception exception);

    boolean onSystemHealthCompleted();

    boolean onSystemHealthFailure(String errorCode, String errorMessage, Exception exception);

    boolean onChangeCardMobilePinStarted(String cardId, String taskId);

    boolean onChangeWalletMobilePinStarted(String taskId);

    boolean onCardMobilePinResetCompleted(String cardId);

    boolean onWalletMobilePinResetCompleted();

    boolean onTaskStatusCompleted(String taskStatus);

    boolean onTaskStatusFailed(String errorCode, String errorMessage, Exception exception);

    boolean onRequestSessionCompleted();

    boolean onRequestSessionFailed(String errorCode, String errorMessage, Exception exception);
}
