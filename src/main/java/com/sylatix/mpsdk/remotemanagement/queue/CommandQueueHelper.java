/*
 * Supplies the command the queue inserts when a command that needs a session finds no valid one.
 */
package com.sylatix.mpsdk.remotemanagement.queue;

import com.sylatix.mpsdk.remotemanagement.commands.impl.RequestSessionCommand;

public interface CommandQueueHelper {
    RequestSessionCommand getRequestSessionCommand();
}
