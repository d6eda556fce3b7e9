package com.sylatix.mpsdk.remotemanagement.commands;

import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDRequest;
import com.sylatix.mpsdk.remotemanagement.queue.CommandFailureAction;
import com.sylatix.mpsdk.remotemanagement.queue.CommandStatus;
import com.sylatix.mpsdk.remotemanagement.queue.CommandSuccessAction;

import java.security.GeneralSecurityException;

/**
 * <h3>RemoteManagementCommand</h3>
 *
 * This interface represents a Command that can submitted to the Remote Management Queue.
 *
 */
public interface RemoteManagementCommand {

    /**
     * Retrieves the Command Id for this command.
     *
     * @return the Command Id
     */
    String getRequestId();

    /**
     * Executes the command. The execution process includes, but is not limited to: getting the
     * session context, setting up the required data model to be able to executed the Http request
     * and executing the http request.
     */
    void execute();

    /**
     * Cancels the command.
     */
    void cancel();

    /**
     * Retrieve the HTTP method for the URL end point of this specific command
     * 
     * @return the HTTP method to be used when submitting a command
     */
    HttpMethod getHttpMethod();

    /**
     * Encrypts the request data.
     * 
     * @param requestJsonData - request Json formatted data
     * @return CmsD Request model
     * @throws GeneralSecurityException - thrown in case of an error
     */
    CmsDRequest encryptRequest(String requestJsonData) throws GeneralSecurityException;

    /**
     * Execute the CmsD request.
     * 
     * @param encryptedMessage - encrypted message
     * @throws HttpException - thrown in case of HTTP communication error
     * @throws GeneralSecurityException - thrown in case of a security error
     * @throws RemoteManagementException - thrown in case of remote management specific error
     */
    void executeRequest(String encryptedMessage) throws HttpException, GeneralSecurityException,
        RemoteManagementException;

    /**
     * Retrieve the status of this command.
     * 
     * @return command status
     */
    CommandStatus getStatus();

    /**
     * Retrieve the recommended command failure action.
     * 
     * @return the recommended command failure action
     */
    CommandFailureAction getRecommendedCommandFailureAction();

    /**
     * Retrieve the recommended command success action.
     * 
     * @return the recommended command success action
     */
    CommandSuccessAction getRecommendedCommandSuccessAction();

    /**
     * Retrieve the error code if the command failed.
     * 
     * @return error code
     */
    String getErrorCode();

    /**
     * Returns the task Id for this command (if one exists).
     * 
     * @return the task Id or <code>null</code> if the command does not have one
     */
    String getTaskId();

    /**
     * Set the number of retries remaining.
     * 
     * @param retryCount - number of retries remaining
     */
    void setRetriesRemaining(int retryCount);

    /**
     * Get the current retry interval.
     * 
     * @return the retry interval
     */
    int getCurrentRetryInterval();

    /**
     * Set the status of the command.
     */
    void setCommandStatus(CommandStatus commandStatus);

    /**
     * Retrieve the command URL
     * 
     * @return the URL to be invoked for this specific command
     */
    String getCommandUrl();

    /**
     * Indicates whether a valid session is required in order to send the command to CMS-D or not.
     */
    boolean isSessionRequired();

}
