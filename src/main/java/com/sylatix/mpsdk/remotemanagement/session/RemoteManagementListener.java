package com.sylatix.mpsdk.remotemanagement.session;

import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;

import java.util.ArrayList;

/**
 * Listener for remote management events.
 *
 */
public interface RemoteManagementListener {

	  void onCommandStarted();
	  
	  void onRequestQueued();

    /**
     * On HTTP error.
     *
     * @param commandUniqueId the command unique id
     * @param httpResponseCode the HTTP response code
     * @param errorCode        the error code
     * @param description      the description
     * @param e                the causing exception
     */
    void onHttpError(String commandUniqueId, int httpResponseCode, String errorCode, String description, Exception e);

    /**
     * On CMS-D command error.
     *
     * @param command         the failed command
     * @param commandUniqueId the command unique id
     * @param errorCode       the error code
     * @param description     the description
     * @param e               the causing exception
     */
    void onCommandFailed(RemoteCommand command, String commandUniqueId, String errorCode, String description, Exception e);

    void onQueueEmpty();

	/**
	 * ChangePinCommand reports completion here when it has no mobile key reference. Otherwise it
	 * uses onStatusChanged.
	 */
	void onCancelled();

	/**
	 * ChangePinCommand uses this instead of onHttpError when it has no mobile key reference.
	 */
	void onCmsError(int httpStatusCode, String errorCode, String displayDescription, Exception exception);

	/**
	 * Receives the request id. ChangePinCommand calls it at most once per command, and only when
	 * it has no mobile key reference.
	 */
	void onPinChanged(String commandId);

	void onTokenChanged(String commandUniqueId);

	void onKeysReceived(String tokenUniqueReference, String commandId, ArrayList<SingleUseKey> keys);

	/**
	 * ChangePinCommand passes the mobile key reference first and its request id second, at most
	 * once per command.
	 */
	void onAlert(String commandId, String errorCode);

	/**
	 * ChangePinCommand passes its mobile key reference here.
	 */
	void onStatusChanged(String tokenUniqueReference);

	void onCardUpdated(DigitizedCard card, String commandId);

	void onCommandCompleted(RemoteCommand command, String errorCode);

	void onInfo(String uniqueTokenId, String errorCode, String message);

    /**
     * Non fatal error reported by the SDK.
     *
     * @param errorCode   the error code
     * @param description the error description
     * @param e           the exception causing the non fatal error
     */
    void onNonFatalError(String errorCode, String description, Exception e);

    /**
     * On error reported by the SDK
     *
     * @param errorCode   the error code
     * @param description the error description
     * @param e           the exception causing the error
     */
    void onError(String errorCode, String description, Exception e);

    /**
     * On warning reported by the SDK.
     *
     * @param errorCode   the error code
     * @param description the error description
     * @param e           the exception causing the warning
     */
    void onWarning(String errorCode, String description, Exception e);
    
    /**
     * On command failure.
     *
     * @param commandUniqueId the command unique id
     * @param errorCode       the error code
     * @param description     the description
     * @param exception       the causing exception
     */
    void onFailure(String commandUniqueId, String errorCode, String description, Exception exception);
    
    void onCommandAborted(RemoteCommand command, String commandUniqueId, String errorCode, String description, Exception exception);
    
    void onMessage(String commandUniqueId);

	void onCmsRetry(int httpStatusCode, String errorCode, String description, Exception exception);

	void onHttpRetry(String commandUniqueId, int httpStatusCode, String errorCode, String description,
			Exception exception);

	void onCommandFinished();


}
