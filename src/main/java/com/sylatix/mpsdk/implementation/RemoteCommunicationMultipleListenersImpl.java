/*
 * Fans out each remote-communication callback it receives to two groups of
 * RemoteCommunicationEventListener instances, so one object can be handed to whatever raises these
 * events while several parties receive them. Listeners are registered through addInternalListener
 * or addExternalListener, which append non-null values to one of two ArrayLists held by the
 * instance. Every overridden callback logs its entry and any arguments it chooses to show. It then
 * calls the same method with the same arguments on each internal listener in registration order,
 * then on each external listener, and finally logs its exit. The instance keeps no other state,
 * and no callback returns a value to its caller.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as a composite listener: it implements the same interface it dispatches to, so it can be
 * passed wherever a single RemoteCommunicationEventListener is expected. Registration and dispatch
 * both work on plain ArrayLists with no locking, so a caller that uses them from several threads
 * has to coordinate that itself.
 */
public class RemoteCommunicationMultipleListenersImpl implements RemoteCommunicationEventListener {

    /** The log utils. */
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkSecurityServices.class.getName());

    /** The listener to be invoked for any remote communication features. */
    private List<RemoteCommunicationEventListener> mRemoteCommunicationInternalListenerList;

    /** The listener to be invoked for any remote communication features. */
    private List<RemoteCommunicationEventListener> mRemoteCommunicationExternalListenerList;

    /**
     * Create an instance of the RemoteCommunicationMultipleListenersImpl.
     */
    public RemoteCommunicationMultipleListenersImpl () {
        // Both lists start empty, so a callback that arrives before any listener is added only
        // writes its begin and end log entries and calls no one.
        mRemoteCommunicationInternalListenerList = new ArrayList<>();
        // Kept apart from the internal list; every callback walks the internal list to the end
        // before starting on this one, and that ordering is the only difference in how the two
        // groups are treated.
        mRemoteCommunicationExternalListenerList = new ArrayList<>();
    }

    /**
     * Add an external RemoteCommunicationEventListener to this instance.
     *
     * @param remoteCommunicationEventListener to be added to
     *                                         mRemoteCommunicationExternalListenerList list
     */
    public void addExternalListener (RemoteCommunicationEventListener remoteCommunicationEventListener) {
        // A null argument is dropped silently instead of stored, which lets the dispatch loops
        // call each element without a null check. Duplicates are not detected, so adding the same
        // listener twice makes it receive every event twice.
        if (remoteCommunicationEventListener != null) {
            // Appending preserves registration order, which is the order external listeners are
            // called in. Adding to this list from inside a callback while it is being iterated
            // makes the for-each loop's iterator throw ConcurrentModificationException on its next
            // step.
            mRemoteCommunicationExternalListenerList.add(remoteCommunicationEventListener);
        }
    }

    /**
     * Add an internal RemoteCommunicationEventListener to this instance.
     *
     * @param remoteCommunicationEventListener to be added to
     *                                         mRemoteCommunicationInternalListenerList list
     */
    public void addInternalListener (RemoteCommunicationEventListener remoteCommunicationEventListener) {
        // Same null filtering and duplicate handling as addExternalListener, but the target is the
        // list that each callback serves first.
        if (remoteCommunicationEventListener != null) {
            // Internal listeners are called in the order added, and all of them finish before any
            // external listener sees the event; for example internal [A] with external [B, C]
            // yields the call order A, B, C.
            mRemoteCommunicationInternalListenerList.add(remoteCommunicationEventListener);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.sylatix.mpsdk.componentinterface.
     * remotemanagement.RemoteCommunicationEventListener#onProvisionSucceeded(com.sylatix.mpsdk.componentinterface.
     * DigitizedCard, java.lang.String)
     */
    @Override
    public void onProvisionSucceeded (final DigitizedCard digitizedCardProfile,
                                       final String tokenUniqueReference) {
        // Logging brackets the dispatch. If any listener throws, the exception leaves this method
        // at once, so the remaining listeners are not called and endLog is not reached; the same
        // holds for every callback below.
        mLogUtils.beginLog("onProvisionSucceeded");
        // Only the token reference is written to the log; the card profile object is handed on to
        // listeners without this class reading or changing it.
        mLogUtils.debugLog("tokenUniqueReference= " + tokenUniqueReference);

        // Each internal listener receives the same card profile reference and token string, one
        // after another, before any external listener is reached.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onProvisionSucceeded(digitizedCardProfile, tokenUniqueReference);
        }
        // External listeners run second; with one internal and two external listeners this
        // callback makes three forwarded calls in total.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onProvisionSucceeded(digitizedCardProfile, tokenUniqueReference);
        }

        mLogUtils.endLog("onProvisionSucceeded");
    }

    /*
     * (non-Javadoc)
     * @see com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener#onSetCardPinSucceeded(java.lang.String)
     * */
    @Override
    public void onSetCardPinSucceeded (final String cardId) {
        mLogUtils.beginLog("onSetCardPinSucceeded");
        // A null card id is still logged, because string concatenation turns null into the text
        // null rather than failing.
        mLogUtils.debugLog("cardId= " + cardId);

        // A listener that throws here stops this loop, so later internal listeners and every
        // external listener miss the success event.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onSetCardPinSucceeded(cardId);
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onSetCardPinSucceeded(cardId);
        }
        mLogUtils.endLog("onSetCardPinSucceeded");
    }

    /*
     * (non-Javadoc)
     * @see com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener#onSetCardPinFailed(java.lang.String,
     * int, java.lang.String, java.lang.String, java.lang.Exception)
     */
    @Override
    public void onSetCardPinFailed(final String cardId,
                                   final int pinTriesRemaining,
                                   final String errorCode,
                                   final String errorMessage,
                                   final Exception exception) {
        mLogUtils.beginLog("onSetCardPinSucceeded");
        // The card id and the exception are not logged here; the exception object is only
        // forwarded, so its stack trace reaches listeners but not this class's log.
        mLogUtils.debugLog("pinTriesRemaining= " + pinTriesRemaining);
        mLogUtils.debugLog("errorCode= " + errorCode);
        mLogUtils.debugLog("errorMessage= " + errorMessage);

        // pinTriesRemaining is passed on exactly as received with no range check, so a zero or
        // negative count reaches listeners unchanged and any decision about blocking belongs to
        // them.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onSetCardPinFailed(cardId,
                    pinTriesRemaining,
                    errorCode,
                    errorMessage,
                    exception);
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onSetCardPinFailed(cardId,
                    pinTriesRemaining,
                    errorCode,
                    errorMessage,
                    exception);
        }
        mLogUtils.endLog("onSetCardPinSucceeded");
    }

    /*
     * (non-Javadoc)
     * @see com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener#onSetWalletPinFailed(int, java.lang.String,
     * java.lang.String, java.lang.Exception)
     */
    @Override
    public void onSetWalletPinFailed (final int pinTriesRemaining,
                                       final String errorCode,
                                       final String errorMessage,
                                       final Exception exception) {
        // Wallet-level failures carry no card id, so only the retry count and the error details
        // are logged before forwarding.
        mLogUtils.beginLog("onSetWalletPinFailed");
        mLogUtils.debugLog("pinTriesRemaining= " + pinTriesRemaining);
        mLogUtils.debugLog("errorCode= " + errorCode);
        mLogUtils.debugLog("errorMessage= " + errorMessage);

        // The four arguments are forwarded in their original order; the exception may be null as
        // far as this class is concerned, since it is never dereferenced here.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onSetWalletPinFailed(pinTriesRemaining,
                    errorCode,
                    errorMessage,
                    exception);
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onSetWalletPinFailed(pinTriesRemaining,
                    errorCode,
                    errorMessage,
                    exception);
        }
        mLogUtils.endLog("onSetWalletPinFailed");
    }

    /*
     * (non-Javadoc)
     * @see com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener#onSetWalletPinSucceeded()
     */
    @Override
    public void onSetWalletPinSucceeded () {
        // This callback has no arguments, so only entry and exit are logged around the two
        // dispatch loops.
        mLogUtils.beginLog("onSetWalletPinSucceeded");


        // Internal listeners are notified of the wallet PIN being set before external ones,
        // matching the order used by every other callback.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener: mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onSetWalletPinSucceeded();
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onSetWalletPinSucceeded();
        }
        mLogUtils.endLog("onSetWalletPinFailed");
    }

    /*
     * (non-Javadoc)
     * @see com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener#onChangeCardPinSucceeded(java.lang.String)
     */
    @Override
    public void onChangeCardPinSucceeded (final String cardId) {
        mLogUtils.beginLog("onChangeCardPinSucceeded");
        // Only the card id is logged; it is forwarded as the single argument to each listener.
        mLogUtils.debugLog("cardId= " + cardId);

        // The card id string is shared by reference with all listeners; Java strings are
        // immutable, so no listener can alter what the next one receives.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onChangeCardPinSucceeded(cardId);
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onChangeCardPinSucceeded(cardId);
        }
        mLogUtils.endLog("onChangeCardPinSucceeded");
    }

    /*
     * (non-Javadoc)
     * @see com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener#onChangeCardPinFailed(java.lang.String,
     * int, java.lang.String, java.lang.String, java.lang.Exception)
     */
    @Override
    public void onChangeCardPinFailed (final String cardId,
                                        final int pinTriesRemaining,
                                        final String errorCode,
                                        final String errorMessage,
                                        final Exception exception) {
        mLogUtils.beginLog("onChangeCardPinFailed");
        // Unlike the set-card-PIN failure path, this one logs the card id as well as the retry
        // count and error details.
        mLogUtils.debugLog("cardId= " + cardId);
        mLogUtils.debugLog("pinTriesRemaining= " + pinTriesRemaining);
        mLogUtils.debugLog("errorCode= " + errorCode);
        mLogUtils.debugLog("errorMessage= " + errorMessage);


        // All five arguments go to each internal listener in the same order as received, then to
        // each external listener.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onChangeCardPinFailed(cardId,
                    pinTriesRemaining,
                    errorCode,
                    errorMessage,
                    exception);
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onChangeCardPinFailed(cardId,
                    pinTriesRemaining,
                    errorCode,
                    errorMessage,
                    exception);
        }
        mLogUtils.endLog("onChangeCardPinFailed");
    }

    /*
     * (non-Javadoc)
     * @see com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener#onChangeWalletPinFailed(int, java.lang.String,
     * java.lang.String, java.lang.Exception)
     */
    @Override
    public void onChangeWalletPinFailed (final int pinTriesRemaining,
                                          final String errorCode,
                                          final String errorMessage,
                                          final Exception exception) {
        mLogUtils.beginLog("onChangeCardPinFailed");
        // No card id exists for wallet-level changes, so the retry count, error code and message
        // are the logged details.
        mLogUtils.debugLog("pinTriesRemaining= " + pinTriesRemaining);
        mLogUtils.debugLog("errorCode= " + errorCode);
        mLogUtils.debugLog("errorMessage= " + errorMessage);


        // The retry count is forwarded without interpretation; this class does not act on a count
        // of zero.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onChangeWalletPinFailed(pinTriesRemaining,
                    errorCode,
                    errorMessage,
                    exception);
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onChangeWalletPinFailed(pinTriesRemaining,
                    errorCode,
                    errorMessage,
                    exception);
        }
        mLogUtils.endLog("onChangeCardPinFailed");
    }

    /*
     * (non-Javadoc)
     * @see com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener#onChangeWalletPinSucceeded()
     */
    @Override
    public void onChangeWalletPinSucceeded () {
        // Takes no arguments, so the begin and end log entries are the only trace of the event in
        // this class.
        mLogUtils.beginLog("onChangeCardPinFailed");


        // Every registered listener is called even though there is no payload, which lets each one
        // update its own wallet state.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onChangeWalletPinSucceeded();
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onChangeWalletPinSucceeded();
        }
        mLogUtils.endLog("onChangeCardPinFailed");
    }


    /*
     * (non-Javadoc)
     * @see com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener#onReplenishSucceeded(java.lang.String,
     * java.lang.String, java.util.List)
     */
    @Override
    public void onReplenishSucceeded (final String cardId,
                                       final String requestId,
                                       final List<SingleUseKey> singleUseKeys) {
        mLogUtils.beginLog("onReplenishSucceeded");
        mLogUtils.debugLog("cardId= " + cardId);
        // The key list is neither logged nor inspected here; its size, its contents and whether it
        // is empty or null are left entirely to the listeners.
        mLogUtils.debugLog("requestId= " + requestId);


        // Every listener, internal and external, receives the same List reference, so a listener
        // that adds, removes or reorders keys changes what every later listener sees.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onReplenishSucceeded(cardId,
                    requestId,
                    singleUseKeys);
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onReplenishSucceeded(cardId,
                    requestId,
                    singleUseKeys);
        }
        mLogUtils.endLog("onReplenishSucceeded");
    }

    /*
     * (non-Javadoc)
     * @see com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener#onReplenishFailed(java.lang.String,
     * java.lang.String, java.lang.String, java.lang.String, java.lang.Exception)
     */
    @Override
    public void onReplenishFailed(final String cardId,
                                  final String requestId,
                                  final String errorCode,
                                  final String errorMessage,
                                  final Exception exception) {
        mLogUtils.beginLog("onReplenishFailed");
        // The card id and request id are logged before the error details, so a failure entry in
        // the log carries enough context to pair it with the request it answers.
        mLogUtils.debugLog("cardId= " + cardId);
        mLogUtils.debugLog("requestId= " + requestId);
        mLogUtils.debugLog("errorCode= " + errorCode);
        mLogUtils.debugLog("errorMessage= " + errorMessage);


        // The exception is forwarded even when null and is never thrown again by this class, so
        // the failure stays a notification rather than an error raised to the caller.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onReplenishFailed(cardId,
                    requestId,
                    errorCode,
                    errorMessage,
                    exception);
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onReplenishFailed(cardId,
                    requestId,
                    errorCode,
                    errorMessage,
                    exception);
        }
        mLogUtils.endLog("onReplenishFailed");
    }

    /*
     * (non-Javadoc)
     * @see com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener#onDeleteCardFailed(java.lang.String,
     * java.lang.String, java.lang.String, java.lang.String, java.lang.Exception)
     */
    @Override
    public void onDeleteCardFailed (final String cardId,
                                     final String requestId,
                                     final String errorCode,
                                     final String errorMessage,
                                     final Exception exception) {
        mLogUtils.beginLog("onDeleteCardFailed");
        // Delete failures are logged with the same four details as replenish failures: card id,
        // request id, error code and message.
        mLogUtils.debugLog("cardId= " + cardId);
        mLogUtils.debugLog("requestId= " + requestId);
        mLogUtils.debugLog("errorCode= " + errorCode);
        mLogUtils.debugLog("errorMessage= " + errorMessage);


        // Internal listeners hear about the failed deletion first; an exception from one of them
        // prevents the external listeners from hearing it at all.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onDeleteCardFailed(cardId,
                    requestId,
                    errorCode,
                    errorMessage,
                    exception);
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onDeleteCardFailed(cardId,
                    requestId,
                    errorCode,
                    errorMessage,
                    exception);
        }
        mLogUtils.endLog("onDeleteCardFailed");
    }

    /*
     * (non-Javadoc)
     * @see com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener#onDeleteCardSuccess(java.lang.String,
     * java.lang.String)
     */
    @Override
    public void onDeleteCardSuccess (final String cardId,
                                      final String requestId) {
        mLogUtils.beginLog("onDeleteCardSuccess");
        // Both identifiers are logged so the success entry can be matched with any earlier delete
        // failure for the same card and request.
        mLogUtils.debugLog("cardId= " + cardId);
        mLogUtils.debugLog("requestId= " + requestId);


        // The card id and request id are forwarded in that order to each internal listener, then
        // to each external one.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onDeleteCardSuccess(cardId,
                    requestId);
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onDeleteCardSuccess(cardId,
                    requestId);
        }
        mLogUtils.endLog("onDeleteCardSuccess");
    }

    /*
     * (non-Javadoc)
     * @see com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener#onTaskStatusReceived(java.lang.String)
     */
    @Override
    public void onTaskStatusReceived (final String taskStatus) {
        mLogUtils.beginLog("onTaskStatusReceived");
        // The task status is treated as opaque text: it is logged and forwarded without parsing,
        // so any value, including an empty string or null, passes straight through.
        mLogUtils.debugLog("taskStatus= " + taskStatus);


        // No filtering by status value happens here, so every listener receives every status
        // update and decides for itself which ones matter.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onTaskStatusReceived(taskStatus);
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onTaskStatusReceived(taskStatus);
        }
        mLogUtils.endLog("onTaskStatusReceived");
    }

    /*
     * (non-Javadoc)
     * @see com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener#onTaskStatusReceivedFailure(java.lang.String,
     *      java.lang.String, java.lang.Exception)
     */
    @Override
    public void onTaskStatusReceivedFailure (final String errorCode,
                                              final String errorMessage,
                                              final Exception exception) {
        mLogUtils.beginLog("onTaskStatusReceivedFailure");
        // The error code and message are written through the logger before dispatch; the exception
        // itself is only forwarded.
        mLogUtils.beginLog("errorCode= " + errorCode);
        mLogUtils.beginLog("errorMessage= " + errorMessage);


        // The three failure arguments reach each listener unchanged; no retry or recovery is
        // attempted by this class.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onTaskStatusReceivedFailure(errorCode,
                    errorMessage,
                    exception);
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onTaskStatusReceivedFailure(errorCode,
                    errorMessage,
                    exception);
        }
        mLogUtils.endLog("onTaskStatusReceivedFailure");
    }

    /*
     * (non-Javadoc)
     * @see com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener#onSystemHealthFailure(java.lang.String,
     * java.lang.String, java.lang.Exception)
     */
    @Override
    public void onSystemHealthFailure(final String errorCode, final String errorMessage, final Exception exception) {

        mLogUtils.beginLog("onSystemHealthFailure");
        // Error code and message are logged ahead of dispatch so they are recorded even if a
        // listener later throws.
        mLogUtils.beginLog("errorCode= " + errorCode);
        mLogUtils.beginLog("errorMessage= " + errorMessage);


        // Internal listeners are told of the health failure before external ones, in registration
        // order within each list.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onSystemHealthFailure(errorCode,
                    errorMessage,
                    exception);
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onSystemHealthFailure(errorCode,
                    errorMessage,
                    exception);
        }
        mLogUtils.endLog("onSystemHealthFailure");
    }

    /**
     * Signals completion with no payload; only entry and exit are logged, around the same
     * two-stage dispatch as the other callbacks.
     */
    @Override
    public void onSystemHealthCompleted () {
        mLogUtils.beginLog("onSystemHealthCompleted");


        // Every internal listener runs to completion before the first external listener is called.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onSystemHealthCompleted();
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onSystemHealthCompleted();
        }
        mLogUtils.endLog("onSystemHealthCompleted");
    }

    /* (non-Javadoc)
     * @see com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener#onCardPinReset(java.lang.String)
     */
    @Override
    public void onCardPinReset (final String cardId) {
        mLogUtils.beginLog("onCardPinReset");
        // The card id is logged before dispatch, so the reset is recorded even if a listener
        // throws.
        mLogUtils.beginLog("cardId= " + cardId);


        // The card id is the only argument and is forwarded unchanged to each listener in turn.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onCardPinReset(cardId);
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onCardPinReset(cardId);
        }
        mLogUtils.endLog("onCardPinReset");
    }

    /*
     * (non-Javadoc)
     * @see com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener#onWalletPinReset()
     */

    @Override
    public void onWalletPinReset () {
        // No card is involved in a wallet PIN reset, so nothing but entry and exit is logged.
        mLogUtils.beginLog("onWalletPinReset");


        // Listeners are called with no arguments, internal ones first, then external ones.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onWalletPinReset();
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onWalletPinReset();
        }
        mLogUtils.endLog("onWalletPinReset");
    }

    /**
     * Unlike onProvisionSucceeded, which carries a card profile object and a token reference, this
     * failure path carries only a card id plus error details.
     */
    @Override
    public void onProvisionFailure (final String cardId,
                                     final String errorCode,
                                     final String errorMessage,
                                     final Exception exception) {
        mLogUtils.beginLog("onProvisionFailure");
        // The card id, error code and message are each logged before any listener is called.
        mLogUtils.beginLog("cardId= " + cardId);
        mLogUtils.beginLog("errorCode= " + errorCode);
        mLogUtils.beginLog("errorMessage= " + errorMessage);


        // The four failure arguments are forwarded in their original order to each internal
        // listener, then to each external listener.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onProvisionFailure(cardId,
                    errorCode,
                    errorMessage,
                    exception);
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onProvisionFailure(cardId,
                    errorCode,
                    errorMessage,
                    exception);
        }
        mLogUtils.endLog("onProvisionFailure");
    }

    /**
     * Request Session was successful
     */
    @Override
    public void onRequestSessionSuccess () {
        // A successful session request carries no data, so this method only logs and forwards the
        // bare notification.
        mLogUtils.beginLog("onRequestSessionSuccess");


        // Internal listeners learn of the new session before external ones, so work they do in
        // response is finished before external listeners are told.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onRequestSessionSuccess();
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onRequestSessionSuccess();
        }
        mLogUtils.endLog("onRequestSessionSuccess");
    }

    /**
     * Request Session failed
     *
     * @param errorCode
     * @param errorMessage
     * @param exception
     */
    @Override
    public void onRequestSessionFailure (String errorCode,
                                          String errorMessage,
                                          Exception exception) {
        mLogUtils.beginLog("onRequestSessionFailure");
        // Error code and message are recorded before dispatch; the exception is not logged, only
        // passed on.
        mLogUtils.beginLog("errorCode= " + errorCode);
        mLogUtils.beginLog("errorMessage= " + errorMessage);


        // Unlike the other overrides, these parameters are not final, but nothing in this method
        // reassigns them, so listeners receive exactly what was passed in.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onRequestSessionFailure(errorCode,
                    errorMessage,
                    exception);
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onRequestSessionFailure(errorCode,
                    errorMessage,
                    exception);
        }
        mLogUtils.endLog("onRequestSessionFailure");
    }

    /**
     * Reports that a card mobile PIN change has begun; the card id and the task id are logged,
     * then both are forwarded unchanged.
     */
    @Override
    public void onChangeCardMobilePinStarted(String cardId, String taskId) {
        mLogUtils.beginLog("onChangeCardMobilePinStarted");
        mLogUtils.beginLog("cardId= " + cardId);
        mLogUtils.beginLog("taskId= " + taskId);

        // Each listener receives the card id and task id in the same order as received, internal
        // listeners first.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onChangeCardMobilePinStarted(cardId, taskId);
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onChangeCardMobilePinStarted(cardId, taskId);
        }
        mLogUtils.endLog("onChangeCardMobilePinStarted");
    }

    /**
     * The wallet variant of the started callback carries only a task id, since no single card is
     * involved.
     */
    @Override
    public void onChangeWalletMobilePinStarted(String taskId) {
        mLogUtils.beginLog("onChangeWalletMobilePinStarted");
        mLogUtils.beginLog("taskId= " + taskId);

        // The task id is passed through without validation, so a null or empty value reaches every
        // listener unchanged.
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationInternalListenerList) {
            remoteCommunicationEventListener.onChangeWalletMobilePinStarted(taskId);
        }
        for (RemoteCommunicationEventListener remoteCommunicationEventListener : mRemoteCommunicationExternalListenerList) {
            remoteCommunicationEventListener.onChangeWalletMobilePinStarted(taskId);
        }
        mLogUtils.endLog("onChangeWalletMobilePinStarted");
    }
}
