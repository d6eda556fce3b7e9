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
 * Interface for a factory that creates and configures a Remote Management related command. This are
 * data transferring commands that are send to the CMS.
 *
 */
public interface CommandFactory {
 
	  
	  /**
	   * CmsDCommandFactory returns a new command with a fresh request id from every method.
	   */
	  RequestSessionCommand createRequestSessionCommand();
	  
	  ProvisionCommand createProvisionCommand(SessionContext sessionContext);
	  
	  ReplenishCommand createReplenishCommand(String tokenUniqueReference, SingleUseKeyStatus[] singleUseKeyStatuses);
	  
	  /**
	   * The caller supplies the session context provider, and CmsDCommandFactory binds the command
	   * to it rather than to its own. createGetTaskStatusCommand works the same way.
	   */
	  NotifyProvisioningResultCommand createNotifyProvisioningResultCommand(SessionContextProvider session, String walletCardId,
	                                                                         String errorCode, String errorDescription, String result);
	  
    GetTaskStatusCommand createGetTaskStatusCommand(SessionContextProvider session, String taskId);

    DeleteTokenCommand createDeleteTokenCommand(String tokenUniqueReference, SingleUseKeyStatus[] singleUseKeyStatuses);

    GetSystemHealthCommand createGetSystemHealthCommand();

    SetPinCommand createSetPinCommand(String mobileKeyReference, PinDataProvider pinDataProvider);

    ChangePinCommand createChangePinCommand(String mobileKeyReference, PinDataProvider pinDataProvider);

}
