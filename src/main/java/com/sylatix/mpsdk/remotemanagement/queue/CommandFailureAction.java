/*
 * Lists the steps the queue can take when a command finishes without SUCCESS status.
 */
package com.sylatix.mpsdk.remotemanagement.queue;

public enum CommandFailureAction {
    RETRY,
    INVALIDATE_SESSION_AND_TRY_AGAIN,
    CLEAR_QUEUE,
    REMOVE_FROM_QUEUE
}
