/*
 * Callback contract through which remote management commands report their outcomes. Each command
 * type has a Completed and a Failed method, and every one of them takes the
 * RemoteManagementCommand. Two Started callbacks take only ids, with no command, and mark the
 * start of a mobile PIN change. Failures carry an error code, a message and an exception.
 * Completions carry whatever the command produced, such as the provisioned DigitizedCard or the
 * replenished single-use keys.
 */
package com.sylatix.mpsdk.remotemanagement.commands;

import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;

import java.util.ArrayList;

/**
 * Receives the outcome of each remote management command. Card PIN failures carry the card id
 * and the PIN tries left before the command.
 */
public interface CommandEventListener {

    void onDeleteTokenCommandCompleted(RemoteManagementCommand command, String cardId);

    void onDeleteTokenCommandFailed(RemoteManagementCommand command, String cardId, String errorCode,
                                    String errorMessage, Exception exception);

    void onGetSystemHealthCommandCompleted(RemoteManagementCommand command);

    void onGetSystemHealthCommandFailed(RemoteManagementCommand command, String errorCode,
                                        String errorMessage, Exception exception);

    /**
     * The task status arrives as a plain String, with no card id.
     */
    void onGetTaskStatusCommandCompleted(RemoteManagementCommand command, String status);

    void onGetTaskStatusCommandFailed(RemoteManagementCommand command, String errorCode,
                                      String errorMessage, Exception exception);

    void onNotifyProvisioningResultCommandCompleted(RemoteManagementCommand command);

    /**
     * Unlike its completed callback, this failure names the card id.
     */
    void onNotifyProvisioningResultCommandFailed(RemoteManagementCommand command, String cardId,
                                                 String errorCode, String errorMessage,
                                                 Exception exception);

    /**
     * Delivers the new DigitizedCard together with the card id it belongs to.
     */
    void onProvisionCommandCompleted(RemoteManagementCommand command, DigitizedCard digitizedCard,
                                     String cardId);

    void onProvisionCommandFailed(RemoteManagementCommand command, String cardId, String errorCode,
                                  String errorMessage, Exception exception);

    void onRequestSessionCommandCompleted(RemoteManagementCommand command);

    void onRequestSessionCommandFailed(RemoteManagementCommand command, String errorCode,
                                       String errorMessage, Exception exception);

    /**
     * Delivers the new single-use keys as an ArrayList, tied to both the card id and the request
     * id.
     */
    void onReplenishCommandCompleted(RemoteManagementCommand command, String cardId, String requestId,
                                     ArrayList<SingleUseKey> singleUseKeys);

    void onReplenishCommandFailed(RemoteManagementCommand command, String cardId, String errorCode,
                                  String errorMessage, Exception exception);

    void onChangeCardPinCommandCompleted(RemoteManagementCommand command, String cardId, String requestId);

    /**
     * PIN failure callbacks put cardId and remainingTries before the command, the reverse of the
     * other failures, so implementations and callers must keep this argument order.
     */
    void onChangeCardPinCommandFailed(String cardId, int remainingTries, RemoteManagementCommand command,
                                      String errorCode, String errorMessage, Exception exception);

    void onSetCardPinCommandCompleted(RemoteManagementCommand command, String cardId, String requestId);

    void onSetCardPinCommandFailed(String cardId, int remainingTries, RemoteManagementCommand command,
                                   String errorCode, String errorMessage, Exception exception);

    void onSetWalletPinCommandCompleted(RemoteManagementCommand command, String requestId);

    /**
     * Wallet PIN failures report the remaining tries without any card id.
     */
    void onSetWalletPinCommandFailed(int remainingTries, RemoteManagementCommand command, String errorCode,
                                     String errorMessage, Exception exception);

    void onChangeWalletPinCommandCompleted(RemoteManagementCommand command, String requestId);

    void onChangeWalletPinCommandFailed(int remainingTries, RemoteManagementCommand command,
                                        String errorCode, String errorMessage, Exception exception);

    /**
     * Started callbacks carry no command: only the task id, plus the card id when a card PIN is
     * changed.
     */
    void onChangeCardMobilePinStarted(String cardId, String taskId);

    void onChangeWalletMobilePinStarted(String taskId);
}
