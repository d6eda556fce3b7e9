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
 * Builds the CMS-D commands with the factory's HTTP manager, crypto, listener and providers. The
 * task status and notify commands use the session context provider they are given.
 */
public class CmsDCommandFactory implements CommandFactory {

    private final HttpManager mHttpManager;
    private final RemoteManagementCrypto mRemoteManagementCrypto;
    private final CommandEventListener mCommandEventListener;
    private final SessionContextProvider mSessionContextProvider;
    private final WalletIdentificationDataProvider mWalletIdentificationDataProvider;
    private final CommunicationParametersProvider mCommunicationParametersProvider;
    private final CommunicationRetryParametersProvider mCommunicationRetryParametersProvider;

    /**
     * Shared by all commands of this factory, so two ids made in the same millisecond differ.
     */
    private final AtomicLong mRequestCounter = new AtomicLong();

    public CmsDCommandFactory(final HttpManager httpManager,
                              final RemoteManagementCrypto remoteManagementCrypto,
                              final CommandEventListener commandEventListener,
                              final SessionContextProvider sessionContextProvider,
                              final WalletIdentificationDataProvider walletIdentificationDataProvider,
                              final CommunicationParametersProvider communicationParametersProvider,
                              final CommunicationRetryParametersProvider communicationRetryParametersProvider) {
        mHttpManager = httpManager;
        mRemoteManagementCrypto = remoteManagementCrypto;
        mCommandEventListener = commandEventListener;
        mSessionContextProvider = sessionContextProvider;
        mWalletIdentificationDataProvider = walletIdentificationDataProvider;
        mCommunicationParametersProvider = communicationParametersProvider;
        mCommunicationRetryParametersProvider = communicationRetryParametersProvider;
    }

    @Override
    public GetTaskStatusCommand createGetTaskStatusCommand(final SessionContextProvider sessionContextProvider,
                                                           final String taskId) {
        return new GetTaskStatusCommand(generateRequestId(), mHttpManager, mRemoteManagementCrypto,
                sessionContextProvider, mWalletIdentificationDataProvider, mCommandEventListener,
                mCommunicationParametersProvider, taskId, mCommunicationRetryParametersProvider);
    }

    @Override
    public ReplenishCommand createReplenishCommand(final String cardId,
                                                   final SingleUseKeyStatus[] singleUseKeyStatuses) {
        return new ReplenishCommand(generateRequestId(), mHttpManager, mRemoteManagementCrypto,
                mSessionContextProvider, mWalletIdentificationDataProvider, mCommandEventListener,
                mCommunicationParametersProvider, cardId, singleUseKeyStatuses,
                mCommunicationRetryParametersProvider);
    }

    @Override
    public SetPinCommand createSetPinCommand(final String cardId, final PinDataProvider pinDataProvider) {
        return new SetPinCommand(generateRequestId(), mHttpManager, mRemoteManagementCrypto,
                mSessionContextProvider, mWalletIdentificationDataProvider, mCommandEventListener,
                mCommunicationParametersProvider, cardId, pinDataProvider,
                mCommunicationRetryParametersProvider);
    }

    @Override
    public ChangePinCommand createChangePinCommand(final String cardId, final PinDataProvider pinDataProvider) {
        return new ChangePinCommand(generateRequestId(), mHttpManager, mRemoteManagementCrypto,
                mSessionContextProvider, mWalletIdentificationDataProvider, mCommandEventListener,
                mCommunicationParametersProvider, cardId, pinDataProvider,
                mCommunicationRetryParametersProvider);
    }

    @Override
    public DeleteTokenCommand createDeleteTokenCommand(final String cardId,
                                                       final SingleUseKeyStatus[] singleUseKeyStatuses) {
        return new DeleteTokenCommand(generateRequestId(), mHttpManager, mRemoteManagementCrypto,
                mSessionContextProvider, mWalletIdentificationDataProvider, mCommandEventListener,
                mCommunicationParametersProvider, cardId, singleUseKeyStatuses,
                mCommunicationRetryParametersProvider);
    }

    @Override
    public GetSystemHealthCommand createGetSystemHealthCommand() {
        return new GetSystemHealthCommand(generateRequestId(), mHttpManager, mRemoteManagementCrypto,
                mSessionContextProvider, mWalletIdentificationDataProvider, mCommandEventListener,
                mCommunicationParametersProvider, mCommunicationRetryParametersProvider);
    }

    @Override
    public ProvisionCommand createProvisionCommand(final SessionContext sessionContext) {
        return new ProvisionCommand(generateRequestId(), mHttpManager, mRemoteManagementCrypto,
                mSessionContextProvider, mWalletIdentificationDataProvider, mCommandEventListener,
                mCommunicationParametersProvider, mCommunicationRetryParametersProvider, sessionContext);
    }

    @Override
    public NotifyProvisioningResultCommand createNotifyProvisioningResultCommand(
            final SessionContextProvider sessionContextProvider, final String cardId,
            final String errorCode, final String errorDescription, final String result) {
        return new NotifyProvisioningResultCommand(generateRequestId(), mHttpManager,
                mRemoteManagementCrypto, sessionContextProvider, mWalletIdentificationDataProvider,
                mCommandEventListener, mCommunicationParametersProvider, cardId, errorCode,
                errorDescription, result, mCommunicationRetryParametersProvider);
    }

    @Override
    public RequestSessionCommand createRequestSessionCommand() {
        return new RequestSessionCommand(generateRequestId(), mHttpManager, mRemoteManagementCrypto,
                mSessionContextProvider, mWalletIdentificationDataProvider, mCommandEventListener,
                mCommunicationParametersProvider, mCommunicationRetryParametersProvider);
    }

    /**
     * The UTC time to the millisecond (yyyyMMddHHmmssSSS) followed by the factory's counter.
     */
    private String generateRequestId() {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(Calendar.getInstance().getTime()) + mRequestCounter.incrementAndGet();
    }
}
