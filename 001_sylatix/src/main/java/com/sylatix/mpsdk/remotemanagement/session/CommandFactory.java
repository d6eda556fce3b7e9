package com.sylatix.mpsdk.remotemanagement.session;

import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.remotemanagement.command.ChangeMobilePinCommand;
import com.sylatix.mpsdk.remotemanagement.command.ChangePinCommand;
import com.sylatix.mpsdk.remotemanagement.command.DeleteTokenCommand;
import com.sylatix.mpsdk.remotemanagement.command.GetSystemHealthCommand;
import com.sylatix.mpsdk.remotemanagement.command.GetTaskStatusCommand;
import com.sylatix.mpsdk.remotemanagement.command.NotifyProvisionCommand;
import com.sylatix.mpsdk.remotemanagement.command.ProvisionCommand;
import com.sylatix.mpsdk.remotemanagement.command.ReplenishCommand;
import com.sylatix.mpsdk.remotemanagement.command.RequestSessionCommand;
import com.sylatix.mpsdk.remotemanagement.session2.SessionHolder;

/**
 * Interface for a factory that creates and configures a Remote Management related command. This are
 * data transferring commands that are send to the CMS.
 *
 */
public interface CommandFactory {
 
	  
	  /**
	   * CommandFactoryImpl returns a new command with a fresh request id from every method.
	   */
	  RequestSessionCommand createRetrieveCommand();
	  
	  ProvisionCommand createSyncCommand();
	  
	  ReplenishCommand createStatusCommand(String tokenUniqueReference, SingleUseKeyStatus[] singleUseKeyStatuses);
	  
	  /**
	   * The caller supplies the session, and CommandFactoryImpl binds the command to it rather
	   * than to its own store. createActivateCommand works the same way.
	   */
	  NotifyProvisionCommand createUpdateCommand(SessionHolder session, String walletCardId, String notifyProvisionInput);
	  
    GetTaskStatusCommand createActivateCommand(SessionHolder session, String taskId);

    DeleteTokenCommand createKeyCommand(String tokenUniqueReference, SingleUseKeyStatus[] singleUseKeyStatuses);

    GetSystemHealthCommand createResetCommand();

    ChangeMobilePinCommand createPinCommand(String mobileKeyReference, PinDataProvider pinDataProvider);

    ChangePinCommand createChangePinCommand(String mobileKeyReference, PinDataProvider pinDataProvider);

}
