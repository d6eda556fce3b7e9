/*
 * Supplies the session-request command queued ahead of commands needing a session.
 */
package com.sylatix.mpsdk.remotemanagement.queue;

import com.sylatix.mpsdk.remotemanagement.command.RequestSessionCommand;

public interface SessionProvider {
    RequestSessionCommand getSession();
}
