/*
 * Contract for a queue of remote commands: add one, signal that a session arrived, cancel all, and
 * inspect the current command.
 */
package com.sylatix.mpsdk.remotemanagement.queue;

import com.sylatix.mpsdk.remotemanagement.session.RemoteCommand;

public interface CommandQueue {
    String addCommand(RemoteCommand remoteCommand);

    void onSessionArrived();

    void clearAll();

    String currentCommandDescription();

    int size();

    RemoteCommand getCurrentCommand();
}
