/*
 * Fans each remote-management callback out to two ordered lists of listeners, so a single object
 * can stand in for all of them wherever these events are raised. Every overridden method forwards
 * its arguments unchanged, first to each entry of engineListeners and then to each entry of
 * clientListeners, and adds no logic of its own. The two lists are the only shared state. They
 * start empty in the constructor and are filled from outside the class, which has no add or remove
 * method. An event raised while both lists are empty does nothing.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class works as a broadcaster for the sdk. It holds references to all
 * collected instances of remote event listeners and forward events accordingly.
 */
public final class RemoteEventBroadcaster implements RemoteCommunicationEventListener {

    /**
     * Package-private so McbpInitializerImpl can add to it directly. It holds the SDK's card
     * manager. These listeners are always notified before client listeners.
     */
    List<RemoteCommunicationEventListener> engineListeners;
    /**
     * Listeners added through usingOptionalRemoteCommunicationEventListener, kept in registration
     * order. Duplicates are allowed, and nulls are filtered out by the caller.
     */
    List<RemoteCommunicationEventListener> clientListeners;
    private LogUtils logger = LogUtils.getInstance("SDK | " + RemoteEventBroadcaster.class.getName());

    /**
     * Both lists are plain unsynchronized ArrayLists. Registration is expected to finish before
     * events are delivered.
     */
    public RemoteEventBroadcaster(){
        // With an empty list each loop does nothing, so events raised before any listener is added
        // are dropped, not queued for later delivery.
        engineListeners = new ArrayList<>();
        // A separate list keeps the priority fixed: however early a client listener is added, it
        // is still called after every engine listener.
        clientListeners = new ArrayList<>();
    }

    /**
     * Every callback follows the same pattern: engine listeners first, then client listeners, each
     * in list order. There is no try/catch, so an exception from one listener stops delivery to
     * all remaining listeners, including every client listener.
     */
    @Override
    public void onProvisionSucceeded(DigitizedCard digitizedCard, String taskId) {
        // The for-each loop walks the ArrayList iterator, so a listener that adds to or removes
        // from either list while an event is being delivered can make the loop throw
        // ConcurrentModificationException.
        for (RemoteCommunicationEventListener cardManager : engineListeners){
            cardManager.onProvisionSucceeded(digitizedCard, taskId);
        }
        // Example: with engineListeners [E] and clientListeners [A, B], the calls run E, A, B. If
        // A throws, B is never called and the exception reaches whoever called
        // onProvisionSucceeded.
        for (RemoteCommunicationEventListener cardManager : clientListeners){
            cardManager.onProvisionSucceeded(digitizedCard, taskId);
        }
    }

    /**
     * Only the task id is forwarded here, while onSetCardPinFailed also passes the card id as its
     * first argument.
     */
    @Override
    public void onSetCardPinSucceeded(String taskId) {
        for (RemoteCommunicationEventListener cardManager : engineListeners){
            cardManager.onSetCardPinSucceeded(taskId);
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners){
            cardManager.onSetCardPinSucceeded(taskId);
        }
    }

    /**
     * Arguments are forwarded unchanged, including null messages or exceptions. Every listener
     * receives the same Exception instance.
     */
    @Override
    public void onSetCardPinFailed(String cardId, int code, String taskId, String message, Exception data) {
        for (RemoteCommunicationEventListener cardManager : engineListeners) {
            cardManager.onSetCardPinFailed(cardId, code, taskId, message, data);
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners) {
            cardManager.onSetCardPinFailed(cardId, code, taskId, message, data);
        }
    }

    /**
     * Wallet counterpart of onSetCardPinFailed, with the same int code, task id, message and
     * exception but no card id among the arguments.
     */
    @Override
    public void onSetWalletPinFailed(int code, String taskId, String message, Exception data) {
        for (RemoteCommunicationEventListener cardManager : engineListeners) {
            cardManager.onSetWalletPinFailed(code, taskId, message, data);
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners) {
            cardManager.onSetWalletPinFailed(code, taskId, message, data);
        }
    }

    /**
     * Takes no arguments, so this call alone does not tell listeners which task finished, although
     * the matching failure callback does carry a task id.
     */
    @Override
    public void onSetWalletPinSucceeded() {
        for (RemoteCommunicationEventListener cardManager : engineListeners){
            cardManager.onSetWalletPinSucceeded();
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners){
            cardManager.onSetWalletPinSucceeded();
        }
    }

    /**
     * Same shape as onSetCardPinSucceeded: the task id is the only value listeners receive.
     */
    @Override
    public void onChangeCardPinSucceeded(String taskId) {
        for (RemoteCommunicationEventListener cardManager : engineListeners){
            cardManager.onChangeCardPinSucceeded(taskId);
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners){
            cardManager.onChangeCardPinSucceeded(taskId);
        }
    }

    /**
     * The code is a primitive int, so it can never be null, while message and data are forwarded
     * without any null check.
     */
    @Override
    public void onChangeCardPinFailed(String cardId, int code, String taskId, String message, Exception data) {
        for (RemoteCommunicationEventListener cardManager : engineListeners) {
            cardManager.onChangeCardPinFailed(cardId, code, taskId, message, data);
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners) {
            cardManager.onChangeCardPinFailed(cardId, code, taskId, message, data);
        }
    }

    /**
     * Argument order matches onSetWalletPinFailed: code, task id, message, exception, with no card
     * id.
     */
    @Override
    public void onChangeWalletPinFailed(int code, String taskId, String message, Exception data) {
        for (RemoteCommunicationEventListener cardManager : engineListeners) {
            cardManager.onChangeWalletPinFailed(code, taskId, message, data);
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners) {
            cardManager.onChangeWalletPinFailed(code, taskId, message, data);
        }
    }

    /**
     * Like onSetWalletPinSucceeded, this passes nothing, so listeners cannot tell one completion
     * from another by its arguments.
     */
    @Override
    public void onChangeWalletPinSucceeded() {
        for (RemoteCommunicationEventListener cardManager : engineListeners) {
            cardManager.onChangeWalletPinSucceeded();
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners) {
            cardManager.onChangeWalletPinSucceeded();
        }
    }

    /**
     * Every listener receives the same list instance, so a listener that modifies it changes what
     * later listeners see.
     */
    @Override
    public void onReplenishSucceeded(String cardId, String taskId, List<SingleUseKey> singleUseKeys) {
        for (RemoteCommunicationEventListener cardManager : engineListeners){
            cardManager.onReplenishSucceeded(cardId, taskId, singleUseKeys);
        }
        // Client listeners get the list only after every engine listener has returned, so any
        // change an engine listener made to it is already visible here.
        for (RemoteCommunicationEventListener cardManager : clientListeners){
            cardManager.onReplenishSucceeded(cardId, taskId, singleUseKeys);
        }
    }

    /**
     * Error code and description are strings here, unlike the PIN callbacks, which carry an int
     * code.
     */
    @Override
    public void onReplenishFailed(String digitizedCardId, String taskId, String errorCode, String errorDescription, Exception data) {
        // A null errorCode or errorDescription is passed on as is. No default is put in its place
        // before delivery.
        for (RemoteCommunicationEventListener cardManager : engineListeners){
            cardManager.onReplenishFailed(digitizedCardId, taskId, errorCode, errorDescription, data);
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners){
            cardManager.onReplenishFailed(digitizedCardId, taskId, errorCode, errorDescription, data);
        }
    }

    /**
     * Same argument layout as onReplenishFailed: card id, task id, string code, string
     * description, then the exception.
     */
    @Override
    public void onDeleteCardFailed(String cardId, String taskId, String errorCode, String errorDescription, Exception data) {
        for (RemoteCommunicationEventListener cardManager : engineListeners){
            cardManager.onDeleteCardFailed(cardId, taskId, errorCode, errorDescription, data);
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners){
            cardManager.onDeleteCardFailed(cardId, taskId, errorCode, errorDescription, data);
        }
    }
    /**
     * The broadcaster keeps no card state of its own, so any response to the deletion happens only
     * inside the listeners called below.
     */
    @Override
    public void onDeleteCardSuccess(String digitizedCardId, String taskId) {
        for (RemoteCommunicationEventListener cardManager : engineListeners){
            cardManager.onDeleteCardSuccess(digitizedCardId, taskId);
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners){
            cardManager.onDeleteCardSuccess(digitizedCardId, taskId);
        }
    }

    /**
     * The task status JSON is forwarded as raw text. Any parsing is left to each listener.
     */
    @Override
    public void onTaskStatusReceived(String taskJson) {
        // All listeners receive the same String. Java Strings are immutable, so unlike the key
        // list in onReplenishSucceeded, no listener can change what later listeners see.
        for (RemoteCommunicationEventListener cardManager : engineListeners){
            cardManager.onTaskStatusReceived(taskJson);
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners){
            cardManager.onTaskStatusReceived(taskJson);
        }
    }

    /**
     * Neither a task id nor a card id comes with this failure. Only the code, description and
     * exception reach listeners.
     */
    @Override
    public void onTaskStatusReceivedFailure(String errorCode, String errorDescription, Exception data) {
        for (RemoteCommunicationEventListener cardManager : engineListeners){
            cardManager.onTaskStatusReceivedFailure(errorCode, errorDescription, data);
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners){
            cardManager.onTaskStatusReceivedFailure(errorCode, errorDescription, data);
        }
    }

    /**
     * Like onRequestSessionFailure, this forwards a card id, a description and an exception, with
     * no error code and no task id.
     */
    @Override
    public void onSystemHealthFailure(String digitizedCardId, String errorDescription, Exception data) {
        for (RemoteCommunicationEventListener cardManager : engineListeners){
            cardManager.onSystemHealthFailure(digitizedCardId, errorDescription, data);
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners){
            cardManager.onSystemHealthFailure(digitizedCardId, errorDescription, data);
        }
    }

    /**
     * No arguments. Every listener entry is called once per event, in list order.
     */
    @Override
    public void onSystemHealthCompleted() {
        for (RemoteCommunicationEventListener cardManager : engineListeners){
            cardManager.onSystemHealthCompleted();
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners){
            cardManager.onSystemHealthCompleted();
        }
    }

    /**
     * A listener object added twice to a list, or added to both lists, is called once for each
     * entry, so it sees this reset more than once.
     */
    @Override
    public void onCardPinReset(String digitizedCardId) {
        for (RemoteCommunicationEventListener cardManager : engineListeners){
            cardManager.onCardPinReset(digitizedCardId);
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners){
            cardManager.onCardPinReset(digitizedCardId);
        }
    }

    /**
     * Wallet-level reset with no arguments. Delivery order is the same engine-then-client order as
     * for onCardPinReset.
     */
    @Override
    public void onWalletPinReset() {
        for (RemoteCommunicationEventListener cardManager : engineListeners){
            cardManager.onWalletPinReset();
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners){
            cardManager.onWalletPinReset();
        }
    }

    /**
     * Unlike the other failure callbacks, this one carries no description text, only the error
     * code and exception.
     */
    @Override
    public void onProvisionFailure(String digitizedCardId, String taskId, 
    String errorCode, Exception data) {
        // Engine listeners have finished handling the failure before any client listener is told,
        // the same order as onProvisionSucceeded.
        for (RemoteCommunicationEventListener cardManager : engineListeners){
            cardManager.onProvisionFailure(digitizedCardId, taskId, errorCode, data);
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners){
            cardManager.onProvisionFailure(digitizedCardId, taskId, errorCode, data);
        }
    }

    /**
     * A null entry in either list throws NullPointerException when its turn comes, which ends
     * delivery to every entry after it.
     */
    @Override
    public void onRequestSessionSuccess() {
        for (RemoteCommunicationEventListener cardManager : engineListeners) {
            cardManager.onRequestSessionSuccess();
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners) {
            cardManager.onRequestSessionSuccess();
        }
    }

    /**
     * The card id may refer to the card whose session request failed. It is passed through exactly
     * as received.
     */
    @Override
    public void onRequestSessionFailure(String digitizedCardId, String errorDescription, Exception data) {
        for (RemoteCommunicationEventListener cardManager : engineListeners) {
            cardManager.onRequestSessionFailure(digitizedCardId, errorDescription, data);
        }
        // Client listeners get the card id and description exactly as the engine listeners
        // received them, with nothing wrapped or translated.
        for (RemoteCommunicationEventListener cardManager : clientListeners) {
            cardManager.onRequestSessionFailure(digitizedCardId, errorDescription, data);
        }
    }

    /**
     * Delivery is synchronous on the caller's thread, like every callback here, so a slow listener
     * delays all the listeners after it and the caller too.
     */
    @Override
    public void onChangeCardMobilePinStarted(String digitizedCardId, String taskId) {
        for (RemoteCommunicationEventListener cardManager : engineListeners) {
            cardManager.onChangeCardMobilePinStarted(digitizedCardId, taskId);
        }
        for (RemoteCommunicationEventListener cardManager : clientListeners) {
            cardManager.onChangeCardMobilePinStarted(digitizedCardId, taskId);
        }
    }

    /**
     * Wallet counterpart of onChangeCardMobilePinStarted: only the task id is forwarded, with no
     * card id.
     */
    @Override
    public void onChangeWalletMobilePinStarted(String taskId) {
        for (RemoteCommunicationEventListener cardManager : engineListeners) {
            cardManager.onChangeWalletMobilePinStarted(taskId);
        }
        // This last loop ends the class's fixed pattern. A new callback added to the interface
        // needs the same two loops in the same order to keep engine listeners first.
        for (RemoteCommunicationEventListener cardManager : clientListeners) {
            cardManager.onChangeWalletMobilePinStarted(taskId);
        }
    }
}
