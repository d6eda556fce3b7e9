/*
 * Tells the queue how to handle an unfinished command: retry, reset session, clear all, or drop.
 */
package com.sylatix.mpsdk.remotemanagement.queue;

public enum RecommendedAction {
    RETRY,
    INVALIDATE_SESSION_AND_TRY_AGAIN,
    CLEAR_QUEUE,
    REMOVE_FROM_QUEUE
}
