/*
 * Builds every remote-management command with the HTTP manager, crypto, listener, wallet data,
 * communication and retry parameters held by this factory, and gives each one a new request id.
 * Most commands are bound to the factory's own session provider.
 * createNotifyProvisioningResultCommand and createGetTaskStatusCommand instead use the provider
 * passed by the caller. Each create method only constructs the command and does not send anything.
 */
package com.sylatix.mpsdk.remotemanagement.commands;

import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.remotemanagement.commands.impl.ChangePinCommand;
import com.sylatix.mpsdk.remotemanagement.commands.impl.DeleteTokenCommand;
import com.sylatix.mpsdk.remotemanagement.commands.impl.GetSystemHealthCommand;
import com.sylatix.mpsdk.remotemanagement.commands.impl.GetTaskStatusCommand;
import com.sylatix.mpsdk.remotemanagement.commands.impl.NotifyProvisioningResultCommand;
import com.sylatix.mpsdk.remotemanagement.commands.impl.ProvisionCommand;
import com.sylatix.mpsdk.remotemanagement.commands.impl.ReplenishCommand;
import com.sylatix.mpsdk.remotemanagement.commands.impl.RequestSessionCommand;
import com.sylatix.mpsdk.remotemanagement.commands.impl.SetPinCommand;
import com.sylatix.mpsdk.remotemanagement.session.SessionContext;
import com.sylatix.mpsdk.remotemanagement.session.SessionContextProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Commands factory implementation. Generates correct request ID for each command. Injects the correct
 * additional components (crypto and listeners). Returns the commands based on type.
 *
 */
public final class CmsDCommandFactory implements CommandFactory {

    /**
     * Shared by all commands created here; each command reads its retry count and intervals from
     * this provider.
     */
    private final CommunicationRetryParametersProvider retryParameters;
    private HttpManager httpManager;
    private RemoteManagementCrypto crypto;
    private CommunicationParametersProvider communicationParameters;
    private final CommandEventListener listener;
    private final WalletIdentificationDataProvider walletDataProvider;
    /**
     * Given to every command except the notify-provisioning-result and task-status commands, which
     * take the caller's provider.
     */
    private final SessionContextProvider sessionStore;
    /**
     * Starts at 0, so the first id ends in 1. Being atomic, concurrent calls still get distinct
     * suffixes.
     */
    private final AtomicLong requestCounter = new AtomicLong();

    /**
     * Ctor.
     *
     * @param httpManager           the HTTP manager
     * @param crypto                the Remote Management cryptography
     * @param listener              the remote Management listener
     * @param sessionStore          the session store
     * @param walletDataProvider    the wallet component data provider
     * @param communicationParameters the communication parameters
     * @param retryParameters the retry parameters
     */
    public CmsDCommandFactory(final HttpManager httpManager, final RemoteManagementCrypto crypto,
                              final CommandEventListener listener, final SessionContextProvider sessionStore,
                              final WalletIdentificationDataProvider walletDataProvider,
                              final CommunicationParametersProvider communicationParameters,
                              final CommunicationRetryParametersProvider retryParameters) {
        // Stores the collaborators without checking them; a null is only noticed once a command
        // uses it.
        this.httpManager = httpManager;
        this.crypto = crypto;
        this.sessionStore = sessionStore;
        this.walletDataProvider = walletDataProvider;
        this.listener = listener;
        this.communicationParameters = communicationParameters;
        this.retryParameters = retryParameters;
    }

    @Override
	  public final RequestSessionCommand createRequestSessionCommand() {
        // Each create method takes a new id first, so two commands from this factory never share
        // one.
        String requestId = generateRequestId();
        return new RequestSessionCommand(
      		  requestId,
      		  httpManager,
      		  crypto,
      		  sessionStore,
      		  walletDataProvider,
      		  listener,
            communicationParameters,
            retryParameters);
    }

    @Override
	public final ProvisionCommand createProvisionCommand(final SessionContext sessionContext) {
		// The argument order differs between command constructors. Here retryParameters comes
		// before sessionContext, while most others take it last.
		String requestId = generateRequestId();
		return new ProvisionCommand(
				  requestId,
				  httpManager,
				  crypto,
				  sessionStore,
				  walletDataProvider,
				  listener,
                  communicationParameters,
				  retryParameters,
				  sessionContext);
	}

    @Override
	public final ReplenishCommand createReplenishCommand(final String tokenUniqueReference,
                                                final SingleUseKeyStatus[] singleUseKeyStatuses) {
		String requestId = generateRequestId();
		// The token reference and key statuses are passed through unchanged to the command.
		return new ReplenishCommand(
				  requestId,
				  httpManager,
				  crypto,
				  sessionStore,
				  walletDataProvider,
				  listener,
                  communicationParameters,
				  tokenUniqueReference,
                  singleUseKeyStatuses,
				  retryParameters);
	}

    @Override
	public final NotifyProvisioningResultCommand createNotifyProvisioningResultCommand(final SessionContextProvider session,
                                             final String tokenReference,
                                             final String errorCode,
                                             final String errorDescription,
                                             final String result) {
		// The caller-supplied session provider takes the place of this factory's sessionStore for
		// this command.
		String requestId = generateRequestId();
		return new NotifyProvisioningResultCommand(
				  requestId,
				  httpManager,
				  crypto,
				  session,
				  walletDataProvider,
				  listener,
                  communicationParameters,
				  tokenReference,
				  errorCode,
				  errorDescription,
				  result,
				  retryParameters);
	}

    @Override
	public final GetTaskStatusCommand createGetTaskStatusCommand(final SessionContextProvider session,
                                             final String taskId) {
		String requestId = generateRequestId();
		// Like the notify command, this command is bound to the caller's session provider rather
		// than this factory's.
		return new GetTaskStatusCommand(
				  requestId,
				  httpManager,
				  crypto,
				  session,
				  walletDataProvider,
				  listener,
                  communicationParameters,
				  taskId,
				  retryParameters);
	}

    @Override
	public final DeleteTokenCommand createDeleteTokenCommand(final String tokenUniqueReference,
                                             final SingleUseKeyStatus[] singleUseKeyStatuses) {
		String requestId = generateRequestId();
		return new DeleteTokenCommand(
				  requestId,
				  httpManager,
				  crypto,
				  sessionStore,
				  walletDataProvider,
				  listener,
                  communicationParameters,
				  tokenUniqueReference,
				  singleUseKeyStatuses,
				  retryParameters);
	}


    @Override
	public final GetSystemHealthCommand createGetSystemHealthCommand() {
		String requestId = generateRequestId();
		return new GetSystemHealthCommand(
				  requestId,
				  httpManager,
				  crypto,
				  sessionStore,
				  walletDataProvider,
				  listener,
                  communicationParameters,
				  retryParameters);
	}

    @Override
	public final SetPinCommand createSetPinCommand(final String mobileKeyReference,
                                                  final PinDataProvider pinDataProvider) {
		String requestId = generateRequestId();
		return new SetPinCommand(
				  requestId,
				  httpManager,
				  crypto,
				  sessionStore,
				  walletDataProvider,
				  listener,
                  communicationParameters,
				  mobileKeyReference,
                  pinDataProvider,
				  retryParameters);
	}

    @Override
	public final ChangePinCommand createChangePinCommand(final String mobileKeyReference,
                                                  final PinDataProvider pinDataProvider) {
		String requestId = generateRequestId();
		// mobileKeyReference may be null; the command then reports through the callbacks that take
		// no key reference.
		return new ChangePinCommand(
				  requestId,
				  httpManager,
				  crypto,
				  sessionStore,
				  walletDataProvider,
				  listener,
                  communicationParameters,
				  mobileKeyReference,
                  pinDataProvider,
				  retryParameters);
	}

    /**
     * Generates a request id.
     *
     * @return the request ID
     */
    private String generateRequestId() {
        // Builds a 17-digit UTC timestamp down to milliseconds and appends the counter, so the
        // twelfth id ends in "12". The timestamp width is fixed, which means two ids from one
        // factory can only match if both the time and the counter match, and the counter never
        // repeats.
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        dateFormat.setTimeZone(c.getTimeZone());
        return dateFormat.format(c.getTime()) + String.valueOf(requestCounter.incrementAndGet());
    }
}
