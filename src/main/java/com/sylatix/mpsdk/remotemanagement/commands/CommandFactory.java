package com.sylatix.mpsdk.remotemanagement.commands;

import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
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

/**
 * Creates the remote management commands, each with a new request id. A null card id makes the
 * PIN commands act on the wallet PIN.
 */
public interface CommandFactory {

    GetTaskStatusCommand createGetTaskStatusCommand(SessionContextProvider sessionContextProvider,
                                                    String taskId);

    ReplenishCommand createReplenishCommand(String cardId, SingleUseKeyStatus[] singleUseKeyStatuses);

    SetPinCommand createSetPinCommand(String cardId, PinDataProvider pinDataProvider);

    ChangePinCommand createChangePinCommand(String cardId, PinDataProvider pinDataProvider);

    DeleteTokenCommand createDeleteTokenCommand(String cardId, SingleUseKeyStatus[] singleUseKeyStatuses);

    GetSystemHealthCommand createGetSystemHealthCommand();

    ProvisionCommand createProvisionCommand(SessionContext sessionContext);

    NotifyProvisioningResultCommand createNotifyProvisioningResultCommand(
            SessionContextProvider sessionContextProvider, String cardId, String errorCode,
            String errorDescription, String result);

    RequestSessionCommand createRequestSessionCommand();
}
