/*
 * Lists what the queue does after a command succeeds: hold the session wait, or move the command
 * to history.
 */
package com.sylatix.mpsdk.remotemanagement.queue;

public enum CommandSuccessAction {
    WAIT_FOR_SESSION,
    REMOVE_FROM_QUEUE
}
