/*
 * Answers every card manager callback by ignoring its arguments and returning false. This covers
 * wallet and card PIN changes and sets, card provisioning, replenishment, deletion, system health,
 * mobile PIN change starts and resets, task status and session requests. None of the ids, error
 * codes, messages or exceptions it receives are read or logged, unlike the logging implementations
 * elsewhere in this package.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.interfaces.CardManagerEventListener;

public class MPSdkCardManagerEventListener implements CardManagerEventListener {

    @Override
    public boolean onWalletPinChangeCompleted() {
        return false;
    }

    /**
     * The retry count, error code, message and exception describing a failed wallet PIN change are
     * dropped here, so nothing in this listener records the failure.
     */
    @Override
    public boolean onWalletPinChangeFailed(final int retriesCount
            , final String errorCode
            , final String errorMessage
            , final Exception sdkException)
    {
        return false;
    }

    @Override
    public boolean onSetWalletPinCompleted() {
        return false;
    }

    @Override
    public boolean onSetWalletPinFailed(final int retriesCount
            , final String errorCode
            , final String errorMessage
            , final Exception sdkException)
    {
        return false;
    }

    @Override
    public boolean onCardProvisionCompleted(final String pCardId) {
        return false;
    }

    @Override
    public boolean onCardProvisionFailure(final String pErrorCode
            , final String pErrorMessage
            , final Exception pSdkException)
    {
        return false;
    }

    /**
     * The number of transaction credentials a replenish produced is discarded along with the card
     * id.
     */
    @Override
    public boolean onReplenishCompleted(final String pCardId, final int pNumberOfTransactionCredentials) {
        return false;
    }

    @Override
    public boolean onReplenishFailed(final String pCardId
            , final String pErrorCode
            , final String pErrorMessage
            , final Exception pSdkException)
    {
        return false;
    }

    @Override
    public boolean onDeleteCardCompleted(final String pCardId) {
        return false;
    }

    @Override
    public boolean onDeleteCardFailed(final String pCardId, final String pErrorCode, final String pErrorMessage, final Exception pSdkException) {
        return false;
    }

    @Override
    public boolean onCardPinChangeCompleted(String cardId) {
        return false;
    }

    /**
     * attemptsRemaining is not consulted, so this listener responds the same way however few
     * attempts are left.
     */
    @Override
    public boolean onCardPinChangeFailed(String cardId,
                                         int attemptsRemaining,
                                         String errorCode,
                                         String message,
                                         Exception sdkException) {
        return false;
    }

    @Override
    public boolean onCardPinSetCompleted(String cardId) {
        return false;
    }

    @Override
    public boolean onCardPinSetFailed(String cardId,
                                      int attemptsRemaining,
                                      String errorCode,
                                      String message,
                                      Exception sdkException) {
        return false;
    }

    @Override
    public boolean onSystemHealthCompleted() {
        return false;
    }

    @Override
    public boolean onSystemHealthFailure(String errorCode, String message, Exception sdkException) {
        return false;
    }

    @Override
    public boolean onChangeCardMobilePinStarted(String cardId, String taskId) {
        return false;
    }

    @Override
    public boolean onChangeWalletMobilePinStarted(String taskId) {
        return false;
    }

    @Override
    public boolean onCardMobilePinResetCompleted(String cardId) {
        return false;
    }

    @Override
    public boolean onWalletMobilePinResetCompleted() {
        return false;
    }

    /**
     * The task status string is not examined; completed and failed task queries both end in false.
     */
    @Override
    public boolean onTaskStatusCompleted(String taskStatus) {
        return false;
    }

    @Override
    public boolean onTaskStatusFailed(String errorCode, String errorMessage, Exception sdkException) {
        return false;
    }

    /**
     * A session request gives the same false result whether it succeeded or failed.
     */
    @Override
    public boolean onRequestSessionCompleted() {
        return false;
    }

    @Override
    public boolean onRequestSessionFailed(String errorCode, String errorMessage, Exception sdkException) {
        return false;
    }
}
