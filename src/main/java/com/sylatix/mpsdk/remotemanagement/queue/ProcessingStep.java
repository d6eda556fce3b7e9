/*
 * Tells the queue what to do with a completed command: drop it or hold for a session.
 */
package com.sylatix.mpsdk.remotemanagement.queue;

public enum ProcessingStep {
    WAIT_FOR_SESSION,
    REMOVE_FROM_QUEUE
}
