/*
 * Runs payment transactions for a wallet. The constructor checks the callbacks and the profile,
 * then builds a CardProfile and a TransactionEngineFactory. processApdu, processDsrp and
 * processQrcTransaction each get a transaction engine from that factory. A contactless transaction
 * spans many processApdu calls, so mState and mCurrentTransactionEngine carry it from call to call
 * until onTransactionComplete returns to IDLE, while DSRP and QRC finish inside one call.
 * Contactless failures become response APDUs plus abort or incident events sent to the wallet
 * listener on new threads, while DSRP and QRC failures are rethrown as wallet exceptions. A
 * countdown timer limits how long a WALLET_ACTION_REQUIRED outcome stays pending.
 */
package com.sylatix.mchipengine;

import com.sylatix.mchipengine.apduprocessing.ResponseApduFactory;
import com.sylatix.mchipengine.apduprocessing.commands.ComputeCryptographicChecksumCommandHandler;
import com.sylatix.mchipengine.apduprocessing.commands.GenerateACCommandHandler;
import com.sylatix.mchipengine.apduprocessing.commands.GetProcessingOptionsCommandHandler;
import com.sylatix.mchipengine.apduprocessing.commands.ReadRecordCommandHandler;
import com.sylatix.mchipengine.apduprocessing.commands.SelectCommandHandler;
import com.sylatix.mchipengine.cardprofile.CardProfile;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionErrorException;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.exceptionmanagement.MChipDsrpTransactionException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.exceptionmanagement.MChipInputException;
import com.sylatix.mchipengine.exceptionmanagement.MChipQrcTransactionException;
import com.sylatix.mchipengine.exceptionmanagement.MchipEngineBusyException;
import com.sylatix.mchipengine.transactionmanagement.WalletCallbackWrapper;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.QrcTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.engine.ContactlessTransactionEngine;
import com.sylatix.mchipengine.transactionmanagement.engine.DsrpTransactionEngine;
import com.sylatix.mchipengine.transactionmanagement.engine.QrcTransactionEngine;
import com.sylatix.mchipengine.transactionmanagement.engine.TransactionEngine;
import com.sylatix.mchipengine.transactionmanagement.engine.TransactionEngineFactory;
import com.sylatix.mchipengine.transactionmanagement.models.MChipContactlessLog;
import com.sylatix.mchipengine.transactionmanagement.models.PreviousTapContext;
import com.sylatix.mchipengine.utils.EmptyTransactionCredentialsManager;
import com.sylatix.mchipengine.utils.EmptyWalletAdviceManager;
import com.sylatix.mchipengine.utils.EmptyWalletContactlessTransactionListener;
import com.sylatix.mchipengine.utils.MChipCountdownTimer;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletContactlessTransactionListener;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcOutputData;
import com.sylatix.mchipengine.walletinterface.walletexceptions.InvalidProfileException;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;

import java.util.List;

/**
 * Implements the wallet-facing MChipEngineServices and also MChipEngineCallback; the engine passes
 * itself to TransactionEngineFactory as the last constructor argument.
 */
public class MChipEngine implements MChipEngineServices, MChipEngineCallback {

    public enum State {
        IDLE,
        PERFORMING_CONTACTLESS_TRANSACTION,
        PERFORMING_DSRP_TRANSACTION,
        PERFORMING_QRC_TRANSACTION
    }

    /**
     * Decides whether processApdu starts a new contactless engine or keeps feeding the current
     * one, and whether DSRP and QRC requests are refused as busy.
     */
    private State mState = State.IDLE;

    private WalletContactlessTransactionListener mWalletTransactionListener;
    private TransactionEngineFactory mTransactionEngineFactory;
    /**
     * Engine of the transaction in progress, or null when none is. Callers cast it to the concrete
     * engine type that matches mState.
     */
    private TransactionEngine mCurrentTransactionEngine;
    /**
     * Created by this engine's constructor, so its timeout callback always targets this engine
     * instance.
     */
    private MChipCountdownTimer mWaitingForAuthenticationTimer;

    private MChipLogger mChipLogger;

    /**
     * Read once from the CardProfile capabilities in the constructor. Each process method checks
     * its flag before touching mState.
     */
    private boolean mIsContactlessSupported;
    private boolean mIsDsrpSupported;
    private boolean mIsQrcSupported;

    public MChipEngine(MChipEngineProfile walletProfile,
                       McbpCrypto2D mMcbpCrypto2D,
                       TransactionCredentialsManager transactionCredentialsManager,
                       WalletConsentManager walletConsentManager,
                       WalletCdCvmManager walletCdCvmManager,
                       WalletContactlessTransactionListener walletContactlessTransactionListener,
                       WalletAdviceManager walletAdviceManager,
                       List<DolEntry> optionalAdditionalPDolList,
                       List<DolEntry> optionalAdditionalUDolList,
                       MChipLogger mchipLogger) throws InvalidProfileException {
        // The logger is registered globally first, so that the catch block at the end of the
        // constructor and every later component can log through it.
        MChipLoggerInstance.setInstance(mchipLogger);
        mChipLogger = MChipLoggerInstance.getInstance();

        mWalletTransactionListener = walletContactlessTransactionListener;

        // MChipEngine will not expose the inner interfaces exceptions to the Wallet, so only MChip exceptions will be caught
        try {

            // Optional callbacks fall back to empty implementations, so later code never has to
            // test them for null. The listener was assigned to its field before the try, which is
            // why the field itself is checked here.
            if (transactionCredentialsManager == null) transactionCredentialsManager = new EmptyTransactionCredentialsManager();
            if (walletAdviceManager == null) walletAdviceManager = new EmptyWalletAdviceManager();
            if (mWalletTransactionListener == null) mWalletTransactionListener = new EmptyWalletContactlessTransactionListener();

            // Required inputs fail fast with MChipInputException, before any profile parsing
            // starts.
            if (walletProfile == null) {
                throw new MChipInputException(ExtendedReasonCode.ERROR_NULL_PROFILE_SUPPLIED);
            }

            if (mMcbpCrypto2D == null) {
                throw new MChipInputException(ExtendedReasonCode.ERROR_NULL_DATA_SUPPLIED);
            }

            if (walletConsentManager == null) {
                throw new MChipInputException(ExtendedReasonCode.ERROR_NULL_DATA_SUPPLIED);
            }
            if (walletCdCvmManager == null) {
                throw new MChipInputException(ExtendedReasonCode.ERROR_NULL_DATA_SUPPLIED);
                }

            // Profile parsing and the additional PDOL/UDOL lists are handled by CardProfile;
            // errors there surface as MChipEngineException and reach the catch below.
            CardProfile cardProfile = new CardProfile(walletProfile, optionalAdditionalPDolList, optionalAdditionalUDolList);

            this.mIsContactlessSupported = cardProfile.getCapabilities().isContactlessSupported();
            this.mIsDsrpSupported = cardProfile.getCapabilities().isDsrpSupported();
            this.mIsQrcSupported = cardProfile.getCapabilities().isQrcSupported();

            WalletCallbackWrapper walletCallbackWrapper = new WalletCallbackWrapper(
                    walletAdviceManager,
                    walletCdCvmManager,
                    walletConsentManager,
                    transactionCredentialsManager);

            // The factory receives this engine as its callback, so
            // onNotReceivedApduWithinTimeLimit and onTransactionProcessingFinished can be invoked
            // on it.
            this.mState = State.IDLE;
            this.mTransactionEngineFactory = new TransactionEngineFactory(mMcbpCrypto2D, walletCallbackWrapper, cardProfile, this);

            // Must run before the first APDU so each handler's class is initialized up front.
            initCommandHandlers();

            // 300_000 ms is five minutes of waiting after a WALLET_ACTION_REQUIRED outcome,
            // counted down in 1000 ms ticks; only onComplete is acted on.
            int authenticationTimeoutMs = 300_000;
            long authenticationIntervalMs = 1000;

            mWaitingForAuthenticationTimer = new MChipCountdownTimer("AuthenticationTimer", authenticationTimeoutMs, authenticationIntervalMs, new MChipCountdownTimer.CountdownTimerCallback() {

                @Override
                public void onComplete() {
                    onWaitingForAuthenticationTimedOut();
                }
            });
        } catch(MChipEngineException mChipEngineException) {
            // Initialization Exceptions (InvalidProfileException)
            mChipLogger.e("Problem with MChipEngine Construction: %s", mChipEngineException.getMessage());
            // Converts the internal exception into the wallet-facing initialization exception, so
            // MChip internals never leak out of the constructor.
            mChipEngineException.throwInitializationException();
        }
    }

    @Override
    public byte[] processApdu(byte[] command) {
        // The whole APDU exchange runs under the engine's monitor, the same lock the synchronized
        // DSRP, QRC and timeout methods take, so an APDU never interleaves with them.
        synchronized (this) {
            try {
                if (!mIsContactlessSupported) {
                    mChipLogger.e("Contactless not supported");
                    throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.ERROR_PROFILE_DOES_NOT_SUPPORT_CONTACTLESS_TRANSACTIONS);
                }

                // Any incoming APDU stops a pending authentication wait. A second tap therefore
                // arrives before the timer can clear the previous tap context.
                mWaitingForAuthenticationTimer.cancel();

                // If idle, by default use contactless transaction
                if (mState == State.IDLE) {
                    // mState changes only after checkPreConditions returns. If it throws, the
                    // catch blocks below still reset to IDLE through onTransactionComplete.
                    mCurrentTransactionEngine = mTransactionEngineFactory.getEngine(TransactionEngineFactory.EngineType.CONTACTLESS);
                    mCurrentTransactionEngine.checkPreConditions();
                    mState = State.PERFORMING_CONTACTLESS_TRANSACTION;

                    // The cast holds because the factory was asked for the CONTACTLESS type just
                    // above.
                    return ((ContactlessTransactionEngine) mCurrentTransactionEngine).processApdu(command);
                } else if (mState == State.PERFORMING_CONTACTLESS_TRANSACTION) {
                    // Later APDUs of the same tap go to the engine created by the first one.
                    return ((ContactlessTransactionEngine) mCurrentTransactionEngine).processApdu(command);
                } else {
                    // Any other state is busy. The handler below answers with an error APDU but
                    // leaves mState and the current engine untouched.
                    throw new MchipEngineBusyException(ExtendedReasonCode.TRANSACTION_MANAGER_IS_BUSY);
                }
            } catch (MchipEngineBusyException mchipEngineBusyException) {
                // Do not stop the current transaction if the engine is busy
                onTransactionErrorAsync(mchipEngineBusyException.getAbortReason(), mchipEngineBusyException);
                mChipLogger.e("Error during process APDU: %s", mchipEngineBusyException.getMessage());
                mChipLogger.e("Error Reason Code: %s", mchipEngineBusyException.getReasonCode());
                // The response bytes come from the reason code, so the terminal gets a status
                // reply even when the engine refuses the command.
                return ResponseApduFactory.forReasonCode(mchipEngineBusyException.getReasonCode()).getBytes();
            } catch (MChipContactlessTransactionErrorException mChipContactlessTransactionErrorException) {
                // A contactless error ends the tap completely: the saved previous tap context is
                // dropped, the engine is told it is ending via onTransactionComplete, and the
                // wallet then gets an abort event.
                ContactlessTransactionContext.clearPreviousTapContext();
                onTransactionComplete(null);
                onTransactionErrorAsync(mChipContactlessTransactionErrorException.getAbortReason(), mChipContactlessTransactionErrorException);
                mChipLogger.e("Error during process APDU: %s", mChipContactlessTransactionErrorException.getMessage());
                mChipLogger.e("Error Reason Code: %s", mChipContactlessTransactionErrorException.getReasonCode());
                return ResponseApduFactory.forReasonCode(mChipContactlessTransactionErrorException.getReasonCode()).getBytes();
            } catch (MChipContactlessTransactionIncidentException mChipContactlessTransactionIncidentException) {
                // Incidents do not reset mState or the engine, so the next APDU continues the same
                // transaction; the wallet only gets an incident event.
                onTransactionIncidentAsync(mChipContactlessTransactionIncidentException);
                mChipLogger.e("Error during process APDU: %s", mChipContactlessTransactionIncidentException.getMessage());
                mChipLogger.e("Error Reason Code: %s", mChipContactlessTransactionIncidentException.getReasonCode());
                return ResponseApduFactory.forReasonCode(mChipContactlessTransactionIncidentException.getReasonCode()).getBytes();
            } catch (MChipEngineException mChipEngineException) {
                // Any other MChipEngineException is handled exactly like a contactless error.
                ContactlessTransactionContext.clearPreviousTapContext();
                onTransactionComplete(null);
                onTransactionErrorAsync(mChipEngineException.getAbortReason(), mChipEngineException);
                mChipLogger.e("Error during process APDU: %s", mChipEngineException.getMessage());
                mChipLogger.e("Error Reason Code: %s", mChipEngineException.getReasonCode());
                return ResponseApduFactory.forReasonCode(mChipEngineException.getReasonCode()).getBytes();
            }
        }
    }

    @Override
    public synchronized DsrpOutputData processDsrp(DsrpInputData dsrpInputData) throws TransactionDeclinedException, InvalidProfileException {
        // Stays null unless process() returns normally.
        DsrpOutputData dsrpOutputData = null;
        try {
            if (!mIsDsrpSupported) throw new MChipDsrpTransactionException(ExtendedReasonCode.ERROR_PROFILE_DOES_NOT_SUPPORT_DSRP_TRANSACTIONS);

            // mState is never changed by this method, so the busy branch is taken while a
            // contactless transaction is in progress.
            if (mState == State.IDLE) {
                // The input data is placed in the DSRP context before checkPreConditions and
                // process run on that context.
                mCurrentTransactionEngine = mTransactionEngineFactory.getEngine(TransactionEngineFactory.EngineType.DSRP);
                ((DsrpTransactionContext) mCurrentTransactionEngine.getTransactionContext()).setMchipDsrpInputData(dsrpInputData);
                // A false precondition becomes an IllegalArgumentException. It is not an
                // MChipEngineException, so it reaches the generic catch, which logs it and
                // rethrows it unchanged.
                if (!mCurrentTransactionEngine.checkPreConditions()) throw new IllegalArgumentException();

                dsrpOutputData = ((DsrpTransactionEngine) mCurrentTransactionEngine).process();
                // The DSRP engine is dropped after one use. The next DSRP call gets a fresh engine
                // from the factory.
                mCurrentTransactionEngine = null;

                return dsrpOutputData;
            } else {
                throw new MchipEngineBusyException(ExtendedReasonCode.TRANSACTION_MANAGER_IS_BUSY);
            }
        } catch (MchipEngineBusyException mchipEngineBusyException) {
            // Do not stop the current transaction if the engine is busy
            mChipLogger.e("Error during process DSRP: %s", mchipEngineBusyException.getMessage());
            mChipLogger.e("Error Reason Code: %s", mchipEngineBusyException.getReasonCode());
            // Unlike the general handler, this path keeps mCurrentTransactionEngine, which at this
            // point belongs to the running contactless transaction.
            mchipEngineBusyException.throwTransactionException();
        } catch (MChipEngineException mChipEngineException) {
            // DSRP failures send no listener events; the wallet learns of them only through the
            // exception thrown by throwTransactionException.
            mCurrentTransactionEngine = null;
            mChipLogger.e("Error during process DSRP: %s", mChipEngineException.getMessage());
            mChipLogger.e("Error Reason Code: %s", mChipEngineException.getReasonCode());
            mChipEngineException.throwTransactionException();
        } catch (Exception e) {
            mChipLogger.e("Unexpected Error: " + e.getMessage());
            // Java's precise rethrow lets e be rethrown here even though the method declares only
            // the two wallet exceptions.
            throw e;
        }
        // Java still requires a return after the catch blocks, because those blocks end in method
        // calls rather than throw statements.
        return dsrpOutputData; // Never reached
    }

    /**
     * Like processDsrp, this method is synchronized and takes the engine lock for the whole call.
     */
    @Override
    public synchronized QrcOutputData processQrcTransaction(QrcInputData qrcInputData) throws TransactionDeclinedException, InvalidProfileException
    {
        QrcOutputData qrcOutputData = null;

        try
        {
            if (!mIsQrcSupported)
            {
                throw new MChipQrcTransactionException(ExtendedReasonCode.ERROR_PROFILE_DOES_NOT_SUPPORT_QRC_TRANSACTIONS);
            }

            if (mState == State.IDLE)
            {
                // Follows the same steps as processDsrp: take a fresh QRC engine, put the input on
                // its context, check preconditions, process, then drop the engine.
                mCurrentTransactionEngine = mTransactionEngineFactory.getEngine(TransactionEngineFactory.EngineType.QRC);

                ((QrcTransactionContext) mCurrentTransactionEngine.getTransactionContext()).setQrcInputData(qrcInputData);

                if (!mCurrentTransactionEngine.checkPreConditions())
                {
                    throw new IllegalArgumentException();
                }

                qrcOutputData = ((QrcTransactionEngine) mCurrentTransactionEngine).process();
                mCurrentTransactionEngine = null;

                return qrcOutputData;
            }

            // Reached only when mState is not IDLE, for example during a contactless tap.
            throw new MchipEngineBusyException(ExtendedReasonCode.TRANSACTION_MANAGER_IS_BUSY);
        }
        catch (MchipEngineBusyException mchipEngineBusyException)
        {
            // Do not stop the current transaction if the engine is busy

            mChipLogger.e("Error during process QRC: %s", mchipEngineBusyException.getMessage());
            mChipLogger.e("Error Reason Code: %s", mchipEngineBusyException.getReasonCode());

            mchipEngineBusyException.throwTransactionException();
        }
        catch (MChipEngineException mChipEngineException)
        {
            // As in processDsrp, the QRC engine is discarded and the failure goes to the wallet
            // only as the thrown exception.
            mCurrentTransactionEngine = null;

            mChipLogger.e("Error during process QRC: %s", mChipEngineException.getMessage());
            mChipLogger.e("Error Reason Code: %s", mChipEngineException.getReasonCode());

            mChipEngineException.throwTransactionException();
        }
        catch (Exception e)
        {
            mChipLogger.e("Unexpected Error: " + e.getMessage());

            throw e;
        }

        // Never reached

        return qrcOutputData;
    }

    @Override
    public void stopContactlessTransaction() {
        synchronized (this) {
            mChipLogger.i("StopContactless called");

            // Cancelling a live tap resets to IDLE and reports WALLET_CANCEL_REQUEST, but it keeps
            // the previous tap context. The IDLE branch below clears that context.
            if (mState == State.PERFORMING_CONTACTLESS_TRANSACTION) {
                onTransactionComplete(null);
                onTransactionErrorAsync(AbortReason.WALLET_CANCEL_REQUEST, new MChipContactlessTransactionErrorException(ExtendedReasonCode.TRANSACTION_STOPPED_BY_WALLET));
                mWaitingForAuthenticationTimer.cancel();
            } else if (mState == State.IDLE) {
                ContactlessTransactionContext.clearPreviousTapContext();
                onTransactionComplete(null);
                mWaitingForAuthenticationTimer.cancel();
            }
        }
    }

    /**
     * Single exit point for a contactless transaction. The engine gets onTransactionEnding before
     * it is released, and mState returns to IDLE so the next APDU starts a new engine.
     */
    private void onTransactionComplete(MChipContactlessLog mChipContactlessLog) {
        mState = State.IDLE;
        if (mCurrentTransactionEngine != null) {
            mCurrentTransactionEngine.onTransactionEnding();
        }
        mCurrentTransactionEngine = null;

        // Error paths pass null, so the wallet sees only their abort event and never a completion
        // event.
        if (mChipContactlessLog != null) {
            onTransactionCompleteAsync(mChipContactlessLog);
        }
    }

    /**
     * Timer callback fired five minutes after a WALLET_ACTION_REQUIRED outcome with no new APDU.
     * It runs on the engine's lock, then clears the previous tap context and reports CARD_ERROR.
     */
    private synchronized void onWaitingForAuthenticationTimedOut() {
        mChipLogger.i("*** onWaitingForAuthenticationTimedOut called ***");
        ContactlessTransactionContext.clearPreviousTapContext();
        onTransactionComplete(null);
        onTransactionErrorAsync(AbortReason.CARD_ERROR, new MChipContactlessTransactionErrorException(ExtendedReasonCode.TRANSACTION_STOPPED_BY_WALLET));
    }

    /**
     * Terminal inactivity ends the transaction with TERMINAL_ERROR, but unlike the authentication
     * timeout it leaves the previous tap context in place.
     */
    @Override
    public synchronized void onNotReceivedApduWithinTimeLimit() {
        mChipLogger.i("*** onNotReceivedApduWithinTimeLimit called ***");
        onTransactionComplete(null);
        onTransactionErrorAsync(AbortReason.TERMINAL_ERROR, new MChipContactlessTransactionErrorException(ExtendedReasonCode.TERMINAL_INACTIVITY_TIMEOUT));
    }

    /**
     * The log must be non-null, since its outcome is read at once. WALLET_ACTION_REQUIRED starts
     * the five-minute wait that the next processApdu or stopContactlessTransaction cancels; any
     * other outcome cancels the timer.
     */
    @Override
    public void onTransactionProcessingFinished(MChipContactlessLog mChipContactlessLog) {
        if (mChipContactlessLog.getTransactionOutcome() == TransactionOutcome.WALLET_ACTION_REQUIRED) {
            mWaitingForAuthenticationTimer.start();
        } else {
            mWaitingForAuthenticationTimer.cancel();
        }
        onTransactionComplete(mChipContactlessLog);
    }

    // Force commandHandler Static Initialization
    private void initCommandHandlers() {
        // Creating an instance forces Java to initialize each handler class and run its static
        // setup. The instances themselves are discarded.
        new SelectCommandHandler();
        new GetProcessingOptionsCommandHandler();
        new ReadRecordCommandHandler();
        new GenerateACCommandHandler();
        new ComputeCryptographicChecksumCommandHandler();
    }

    private void onTransactionIncidentAsync(Exception exception) {
        // Each event gets its own new thread, so the listener never runs under the engine's lock
        // or delays the APDU response. Events sent close together may reach the listener in any
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mChipLogger.i("Raised contactless incident event");
                mWalletTransactionListener.onContactlessTransactionIncident(exception);
            }
        }).start();
    }

    /**
     * abortReason and exception are captured by the anonymous Runnable, which is allowed because
     * they are effectively final parameters.
     */
    private void onTransactionErrorAsync(AbortReason abortReason, Exception exception) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mChipLogger.i("Raised contactless aborted event");
                mWalletTransactionListener.onContactlessTransactionAbort(abortReason, exception);
            }
        }).start();
    }

    private void onTransactionCompleteAsync(MChipContactlessLog mChipContactlessLog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mChipLogger.i("Raised contactless completed event");
                mWalletTransactionListener.onContactlessTransactionCompleted(mChipContactlessLog);
            }
        }).start();
    }

    /**
     * Package-private, so only classes in this package can seed the context that the clear calls
     * above reset.
     */
    void setPreviousTapContext(PreviousTapContext previousTapContext) {
        ContactlessTransactionContext.setPreviousTapContext(previousTapContext);
    }
}
