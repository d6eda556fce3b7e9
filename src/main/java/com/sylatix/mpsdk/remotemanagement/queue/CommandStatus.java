/*
 * Lists the states a command passes through, plus DUPLICATE for rejected repeats and UNKNOWN for
 * ids not found.
 */
package com.sylatix.mpsdk.remotemanagement.queue;

public enum CommandStatus {

    PENDING,

    EXECUTING,

    SUCCESS,

    FAILED,

    CANCELED,

    UNKNOWN,

    ALREADY_IN_PROCESS,

    DUPLICATE
}
