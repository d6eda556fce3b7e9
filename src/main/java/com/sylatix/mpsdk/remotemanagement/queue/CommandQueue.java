/*
 * Lists the operations for submitting remote management commands, signalling that a session has
 * arrived, cancelling everything, and looking up a command's status, its task id or the command
 * currently running.
 */
package com.sylatix.mpsdk.remotemanagement.queue;

import com.sylatix.mpsdk.remotemanagement.commands.RemoteManagementCommand;

public interface CommandQueue {

    String add(RemoteManagementCommand command);

    void onSessionArrived();

    void clearQueue();

    CommandStatus getCommandStatus(String requestId);

    String getCommandTaskId(String requestId);

    String getInProgressRequestId();

    int getSize();

    RemoteManagementCommand getCurrentCommand();

    boolean isCommandExecuting();

    void printQueueContents();

}
