/*
 * Runs remote-management commands one at a time on a background worker thread. Adding to the
 * CommandDeque starts a QueueWorkerThread when none is flagged running. The worker waits on a
 * one-permit semaphore, takes the next command, and either queues a session request ahead of it or
 * passes it to processCommand. processCommand calls prepare and then routes the command by its
 * state to the finished list, a session wait, a delayed retry, a session reset or clearAll. The
 * permit is taken when a command finishes with WAIT_FOR_SESSION and handed back by
 * onSessionArrived or clearAll.
 */
package com.sylatix.mpsdk.remotemanagement.queue;

import com.sylatix.mpsdk.remotemanagement.session.RemoteCommand;
import com.sylatix.mpsdk.remotemanagement.command.RequestSessionCommand;
import com.sylatix.mpsdk.remotemanagement.session2.SessionHolder;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DefaultCommandQueue implements CommandQueue {
    /**
     * Starts with one permit; zero means a command is waiting for a session, and the worker then
     * blocks at the top of its loop.
     */
    Semaphore sessionPermit;
    /**
     * Upper bound on that block; when it runs out, the worker releases the permit and carries on
     * without a session.
     */
    long sessionWaitMinutes = 30;
    SessionProvider sessionProvider;
    SessionHolder sessionHolder;
    /**
     * Commands that left the queue, appended in order; the command that clearAll finds running is
     * not added here.
     */
    final LinkedList<RemoteCommand> finishedCommands;
    private final CommandDeque queue;
    private final LogUtils logger = LogUtils.getInstance(new StringBuilder("REMOTE MANAGEMENT | ").append(DefaultCommandQueue.class.getName()).toString());
    private String lastErrorCode;
    /**
     * True while a worker loop runs; the deque checks it before starting a new worker, and the
     * worker sets it while holding a lock on this object.
     */
    private final AtomicBoolean mWorkerRunning = new AtomicBoolean(false);
    /**
     * Set by the worker to each command it takes and reset to null afterwards; clearAll and the
     * retry path compare against it.
     */
    private RemoteCommand currentCommand;

    // Deque that starts the worker thread whenever a command is added while it is not running
    private final class CommandDeque extends LinkedBlockingDeque<RemoteCommand> {
        private CommandDeque() {
        }

        public final void addToHead(RemoteCommand remoteCommand) {
            // The check and the start are not atomic, so two adds can start two threads; run
            // repeats the check under a lock, and the extra thread returns.
            if (!DefaultCommandQueue.this.mWorkerRunning.get()) {
                new QueueWorkerThread().start();
            }
            StringBuilder sb = new StringBuilder("Adding to head of Queue ");
            sb.append(remoteCommand.getFullUrl());
            // Calls the superclass directly, since this.addFirst is overridden to come back here
            // and would recurse.
            super.addFirst(remoteCommand);
        }

        public final boolean addToTail(RemoteCommand remoteCommand) {
            if (!DefaultCommandQueue.this.mWorkerRunning.get()) {
                new QueueWorkerThread().start();
            }
            StringBuilder sb = new StringBuilder("Adding to Queue ");
            sb.append(remoteCommand.getFullUrl());
            return super.add(remoteCommand);
        }

        /**
         * add and addFirst are redirected so that plain deque calls also start the worker.
         */
        @Override
        public final boolean add(RemoteCommand remoteCommand) {
            return addToTail(remoteCommand);
        }

        @Override
        public final void addFirst(RemoteCommand remoteCommand) {
            addToHead(remoteCommand);
        }
    }

    private final class QueueWorkerThread extends Thread {
        private QueueWorkerThread() {
        }

        @Override
        public final void run() {
            // Only the first thread to get here runs the loop.
            synchronized (DefaultCommandQueue.this.mWorkerRunning) {
                if (DefaultCommandQueue.this.mWorkerRunning.get()) {
                    return;
                }
                DefaultCommandQueue.this.mWorkerRunning.set(true);
            }
            while (DefaultCommandQueue.this.mWorkerRunning.get()) {
                try {
                    // Wait until a session permit is free (or the wait times out), then hand it back
                    DefaultCommandQueue.this.sessionPermit.availablePermits();
                    DefaultCommandQueue.this.sessionPermit.tryAcquire(DefaultCommandQueue.this.sessionWaitMinutes, TimeUnit.MINUTES);
                    synchronized (DefaultCommandQueue.this.sessionPermit) {
                        if (DefaultCommandQueue.this.sessionPermit.availablePermits() == 0) {
                            DefaultCommandQueue.this.sessionPermit.release();
                        }
                    }
                    // Blocks until a command is queued.
                    RemoteCommand command = DefaultCommandQueue.this.queue.take();
                    DefaultCommandQueue.this.currentCommand = command;
                    new StringBuilder("mCurrentCommand = ").append(command.getFullUrl());
                    if (!command.requiresSession() || (DefaultCommandQueue.this.sessionHolder.getSession() != null && DefaultCommandQueue.this.sessionHolder.getSession().isValid())) {
                        DefaultCommandQueue.this.processCommand(command);
                    } else {
                        // Queue a session request ahead of the command that needs it
                        RequestSessionCommand session = DefaultCommandQueue.this.sessionProvider.getSession();
                        // The session request goes on the tail and the command right after it, so
                        // the session request runs first and the command is then checked again;
                        // commands already waiting run before both.
                        DefaultCommandQueue.this.queue.addToTail(session);
                        DefaultCommandQueue.this.queue.addToTail(command);
                    }
                    DefaultCommandQueue.this.currentCommand = null;
                } catch (InterruptedException e) {
                    (new Object[1])[0] = e;
                    // Clearing the flag ends the loop; the next add starts a new worker.
                    DefaultCommandQueue.this.mWorkerRunning.set(false);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    DefaultCommandQueue.this.currentCommand = null;
                }
            }
        }
    }

    public DefaultCommandQueue(SessionProvider sessionProvider, SessionHolder sessionHolder) {
        this.sessionProvider = sessionProvider;
        this.sessionHolder = sessionHolder;
        this.queue = new CommandDeque();
        this.finishedCommands = new LinkedList<>();
        this.sessionPermit = new Semaphore(1);
    }

    /**
     * Runs under this object's lock, so addCommand, clearAll and currentCommandDescription wait
     * while a command prepares, except during a retry wait.
     */
    private synchronized void processCommand(RemoteCommand remoteCommand) {
        if (remoteCommand != null) {
            remoteCommand.prepare();
            if (isFinished(remoteCommand)) {
                // A finished command (COMPLETED or FINISHED) is routed by its flow.
                switch (remoteCommand.getFlow()) {
                    case REMOVE_FROM_QUEUE:
                        this.finishedCommands.add(remoteCommand);
                        return;
                    case WAIT_FOR_SESSION:
                        try {
                            StringBuilder sb = new StringBuilder("Permits = ");
                            sb.append(this.sessionPermit.availablePermits());
                            // Takes the permit, so the next loop pass blocks in tryAcquire until
                            // onSessionArrived or clearAll gives it back or sessionWaitMinutes
                            // pass.
                            this.sessionPermit.acquire();
                            return;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    default:
                        return;
                }
            } else {
                // Any other state is routed by the recommended action.
                switch (remoteCommand.getAction()) {
                    case RETRY:
                        try {
                            StringBuilder sb2 = new StringBuilder("retry interval ");
                            sb2.append(remoteCommand.getRetryDelay());
                            // Waits on the worker thread, so the whole queue pauses for the retry
                            // delay, with this object's lock given up so that addCommand and
                            // clearAll can run meanwhile.
                            wait((long) remoteCommand.getRetryDelay());
                        } catch (InterruptedException unused) {
                        }
                        // A command that clearAll finished during the wait is not put back.
                        if (this.currentCommand == remoteCommand) {
                            this.queue.addToHead(remoteCommand);
                        }
                        return;
                    // The session is dropped; a command that needs one goes back on the tail, so
                    // the worker then queues a new session request ahead of it.
                    case INVALIDATE_SESSION_AND_TRY_AGAIN:
                        this.lastErrorCode = remoteCommand.getErrorMessage();
                        StringBuilder sb3 = new StringBuilder("error code= ");
                        sb3.append(this.lastErrorCode);
                        this.sessionHolder.clearSession();
                        if (remoteCommand.requiresSession()) {
                            this.queue.addToTail(remoteCommand);
                            return;
                        }
                        break;
                    case CLEAR_QUEUE:
                        // Finishes the running command, which is this one, and every waiting
                        // command.
                        clearAll();
                        return;
                }
                // Reached for REMOVE_FROM_QUEUE and for a session reset on a command that needs no
                // session; a failed ChangeMobilePinCommand lands here.
                this.finishedCommands.add(remoteCommand);
                return;
            }
        }
    }

    private synchronized boolean isFinished(RemoteCommand remoteCommand) {
        return remoteCommand.getState() == CommandState.COMPLETED || remoteCommand.getState() == CommandState.FINISHED;
    }

    @Override
    public final synchronized String addCommand(RemoteCommand remoteCommand) {
        if (remoteCommand == null) {
            return "";
        }
        RemoteCommand duplicate = findDuplicate(remoteCommand);
        if (duplicate != null) {
            return duplicate.getRequestId();
        }
        this.queue.addToTail(remoteCommand);
        return remoteCommand.getRequestId();
    }

    @Override
    public final void onSessionArrived() {
        StringBuilder sb = new StringBuilder("onSessionArrived availablePermits= ");
        sb.append(this.sessionPermit.availablePermits());
        synchronized (this.sessionPermit) {
            // Releases only at zero, so repeated calls cannot push the count above one, which
            // would let later session waits pass straight through; the lock matches the identical
            // check in the worker and clearAll.
            if (this.sessionPermit.availablePermits() == 0) {
                this.sessionPermit.release();
            }
        }
        StringBuilder sb2 = new StringBuilder("onSessionArrived availablePermits= ");
        sb2.append(this.sessionPermit.availablePermits());
    }

    private synchronized void moveToFinished(RemoteCommand remoteCommand) {
        this.finishedCommands.addLast(remoteCommand);
    }

    @Override
    public final synchronized void clearAll() {
        synchronized (this.queue) {
            if (this.currentCommand != null) {
                this.currentCommand.setRetriesLeft(0);
                this.currentCommand.finish();
                this.currentCommand = null;
            }
            Iterator it = this.queue.iterator();
            while (it.hasNext()) {
                RemoteCommand remoteCommand = (RemoteCommand) it.next();
                remoteCommand.finish();
                moveToFinished(remoteCommand);
            }
            this.queue.clear();
        }
        synchronized (this.sessionPermit) {
            if (this.sessionPermit.availablePermits() == 0) {
                this.sessionPermit.release();
            }
        }
    }

    @Override
    public final RemoteCommand getCurrentCommand() {
        return this.currentCommand;
    }

    private RemoteCommand findDuplicate(RemoteCommand remoteCommand) {
        synchronized (this.queue) {
            Iterator it = this.queue.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                RemoteCommand queuedCommand = (RemoteCommand) it.next();
                // equals is called on the queued command with the new one as argument, so the
                // queued command's class decides. Only waiting commands are compared, not
                // currentCommand; a match marks the new command DUPLICATE.
                if (queuedCommand.equals(remoteCommand)) {
                    remoteCommand.setState(CommandState.DUPLICATE);
                    StringBuilder sb = new StringBuilder("Duplicate Command not added to queue ");
                    sb.append(remoteCommand.getFullUrl());
                    return queuedCommand;
                }
            }
            return null;
        }
    }

    @Override
    public final synchronized String currentCommandDescription() {
        // Returns the running command's request id, or the text "NULL" between commands.
        return this.currentCommand != null ? this.currentCommand.getRequestId() : "NULL";
    }

    @Override
    public final int size() {
        // Counts only waiting commands; the one being processed has already been taken off.
        return this.queue.size();
    }
}
