/*
 * Runs remote management commands one at a time on a single background thread, in the order a
 * blocking deque hands them out. Callers submit through add, which drops nulls and equal
 * duplicates, and any insert made while no processing thread is alive starts one. That thread can
 * wait on a one-permit semaphore for a session, runs each command under this object's lock, and
 * uses the command's recommended action to decide what happens next: requeue it, retry it at the
 * head, clear everything, or move it to history. Status and task id lookups search the deque
 * first, then the history list.
 */
package com.sylatix.mpsdk.remotemanagement.queue;

import com.sylatix.mpsdk.remotemanagement.commands.RemoteManagementCommand;
import com.sylatix.mpsdk.remotemanagement.commands.impl.RequestSessionCommand;
import com.sylatix.mpsdk.remotemanagement.session.SessionContextProvider;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CmsDCommandQueue implements CommandQueue {


    /**
     * Commands that have left processing, either through the REMOVE_FROM_QUEUE action or because
     * clearQueue cancelled them. Nothing in this class removes entries, so lookups can find them
     * for as long as the queue lives.
     */
    final LinkedList<RemoteManagementCommand> mCommandHistory;
    CommandQueueHelper mCommandQueueHelper;
    /**
     * Has one permit. While processCommandSuccess holds it, the processing thread's next
     * ifRequiredWaitForSession blocks until onSessionArrived or clearQueue returns it, or until
     * the timeout passes.
     */
    Semaphore mWaitForSessionSignal;
    /**
     * Upper bound, in minutes, on how long the processing thread waits for a session before moving
     * on anyway.
     */
    long SESSION_WAIT_TIMEOUT_IN_MINUTES = 30;
    private SessionContextProvider mSessionContextProvider;
    private final CmsDBlockingDeque mCommandQueue;

    /**
     * True while a processing thread is in its loop. Only that thread sets it, and it is cleared
     * when the thread is interrupted, after which the next insert starts a new thread.
     */
    private final AtomicBoolean mAlive = new AtomicBoolean(false);
    /**
     * The command the processing thread has taken and not yet finished. It is null between
     * commands and after clearQueue cancels it, and the retry path checks for that.
     */
    private RemoteManagementCommand mCurrentCommand;
    /**
     * Error code of the last failure that invalidated the session; later successes do not reset
     * it.
     */
    private String mQueueStoppedReason;
    private final LogUtils mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT | " + CmsDCommandQueue.class.getName());




    /**
     * No thread starts here; the first insert into the deque starts it. The semaphore begins with
     * its permit free, so the first session wait returns at once.
     */
    public CmsDCommandQueue(CommandQueueHelper commandQueueHelper, SessionContextProvider sessionContextProvider) {
        mCommandQueueHelper = commandQueueHelper;
        mSessionContextProvider = sessionContextProvider;
        mCommandQueue = new CmsDBlockingDeque();
        mCommandHistory = new LinkedList<>();
        mWaitForSessionSignal = new Semaphore(1);
    }


    @Override
    public synchronized String add(RemoteManagementCommand command) {
        mLogUtils.beginLog("add");

        if(command == null) {
            mLogUtils.debugLog("Command was NULL not added");
            mLogUtils.endLog("add");
            return "";
        }


        RemoteManagementCommand duplicateCmd = getDuplicateCommand(command);
        if(duplicateCmd != null) {
            mLogUtils.endLog("add");
            return duplicateCmd.getRequestId();
        }

        mCommandQueue.add(command);
        mLogUtils.endLog("add");
        return command.getRequestId();
    }

    @Override
    public void onSessionArrived() {
        mLogUtils.beginLog("onSessionArrived");

        mLogUtils.debugLog("onSessionArrived availablePermits= " + mWaitForSessionSignal.availablePermits());
        releaseLock();
        mLogUtils.debugLog("onSessionArrived availablePermits= " +mWaitForSessionSignal.availablePermits());

        mLogUtils.endLog("onSessionArrived");
    }

    private void releaseLock() {
        mLogUtils.beginLog("releaseLock");

        // Checking and releasing under one lock keeps the permit count at most 1, so repeated
        // calls from onSessionArrived, clearQueue and the processing thread cannot pile up
        // permits.
        synchronized (mWaitForSessionSignal) {
            if(mWaitForSessionSignal.availablePermits() == 0) {
                mWaitForSessionSignal.release();
                mLogUtils.debugLog("mWaitForSessionSignal lock released");
            }
        }
        mLogUtils.endLog("releaseLock");
    }


    /**
     * Each call creates a new thread; one started while another is alive finds mAlive set and
     * returns at once.
     */
    private void startQueueProcessingThread() {
        mLogUtils.debugLog("startQueueProcessingThread...");
        QueueProcessingThread queueProcessingThread = new QueueProcessingThread();
        queueProcessingThread.start();
    }


    private void requestNewSession() {
        mLogUtils.beginLog("requestNewSession");

        // The session request goes to the tail, so commands already waiting run before it.
        RequestSessionCommand requestSessionCommand = mCommandQueueHelper.getRequestSessionCommand();
        mCommandQueue.add(requestSessionCommand);


        mLogUtils.endLog("requestNewSession");
    }

    private class QueueProcessingThread extends Thread {

        public void run() {
            // Checking and setting under one monitor means that when racing inserts start several
            // threads, only one enters the loop.
            synchronized (mAlive) {
                if (mAlive.get()) {
                    mLogUtils.debugLog("Another queue processing thread is already running");
                    return;
                }
                mAlive.set(true);
            }
            while (mAlive.get()) {
                try {
                    // Blocks only while a WAIT_FOR_SESSION success has left the permit held;
                    // otherwise it takes and returns the permit at once.
                    ifRequiredWaitForSession();

                    mLogUtils.debugLog("Take next from queue QueueProcessingThread");
                    // take blocks while the deque is empty, so an idle thread stays parked here
                    // instead of exiting.
                    RemoteManagementCommand command = mCommandQueue.take();
                    mCurrentCommand = command;
                    command.setCommandStatus(CommandStatus.EXECUTING);
                    mLogUtils.debugLog("mCurrentCommand = " + command.getCommandUrl());

                    // The command goes back to the tail, behind a fresh session request. Example:
                    // with [A, B] waiting and no valid session, taking A leaves [B, S, A]. If B
                    // also needs a session, taking it leaves [S, A, S2, B], so a session request
                    // runs before either command is tried again.
                    if (command.isSessionRequired() && !isValidSession()) {
                        requestNewSession();
                        command.setCommandStatus(CommandStatus.PENDING);
                        //Requeue this command
                        mCommandQueue.add(command);
                    } else {
                        executeCommand(command);
                    }
                    mCurrentCommand = null;
                } catch (InterruptedException ex) {
                    // Interruption ends the loop by clearing mAlive; the next insert then starts a
                    // new thread.
                    mLogUtils.errorLog("Error in QueueProcessingThread: ", ex);
                    mAlive.set(false);
                } catch (RuntimeException ex) {
                    // Any other runtime failure drops the current command and the loop goes on to
                    // the next one.
                    mLogUtils.errorLog("Error in QueueProcessingThread: ", ex);
                    mCurrentCommand = null;
                }
            }
        }
    }


    private void ifRequiredWaitForSession() throws InterruptedException {
        mLogUtils.beginLog("ifRequiredWaitForSession");

        int availablePermits = mWaitForSessionSignal.availablePermits();
        mLogUtils.debugLog("ifRequiredWaitForSession availablePermits= " + availablePermits);

        // The result of tryAcquire is not checked. Whether the permit came back in time or the
        // wait timed out, releaseLock below restores the single permit and the thread goes on to
        // take the next command.
        mWaitForSessionSignal.tryAcquire(SESSION_WAIT_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);
        mLogUtils.debugLog("ifRequiredWaitForSession mWaitForSessionSignal lock acquired");
        //Once we get session we can release the lock so that it can be re-used
        releaseLock();
        mLogUtils.debugLog("ifRequiredWaitForSession mWaitForSessionSignal lock released");

        mLogUtils.endLog("ifRequiredWaitForSession");
    }


    /**
     * True only when a session context exists and reports itself valid; a null context counts as
     * no session.
     */
    boolean isValidSession() {
        return !(mSessionContextProvider.getSessionContext() == null || !mSessionContextProvider.getSessionContext().isValidSession());
    }


    synchronized void addToHistory(RemoteManagementCommand command) {
        mLogUtils.beginLog("addToHistory");

        // Entries are appended in completion order, so history lookups find the oldest entry with
        // a given request id first.
        mCommandHistory.add(command);

        mLogUtils.endLog("addToHistory");

    }


    @Override
    public synchronized void clearQueue() {
        mLogUtils.beginLog("clearQueue");

        // Lookups that lock the deque's monitor wait until the cancelling and clearing below have
        // finished.
        synchronized (mCommandQueue) {
            //First cancel current executing command if any
            if(mCurrentCommand != null) {
                // Zero retries, plus clearing mCurrentCommand, stop the RETRY path from putting
                // the cancelled command back, since after its wait it compares against
                // mCurrentCommand.
                mCurrentCommand.setRetriesRemaining(0);
                mLogUtils.debugLog("set retries remaining= 0");
                mCurrentCommand.cancel();
                mCurrentCommand = null;
                mLogUtils.debugLog("cancel current executing command");
            }
            //Now cancel commands in Queue
            for (RemoteManagementCommand command : mCommandQueue) {
                command.cancel();
                mLogUtils.debugLog("cancel commands in queue");
                addToHistory(command);
            }
            mCommandQueue.clear();
        }

        // Frees a thread blocked in ifRequiredWaitForSession so it does not sit out the session
        // timeout with nothing left to run.
        releaseLock();// Release the wait for session lock if it is on
        mLogUtils.debugLog("clearQueue mWaitForSessionSignal lock released");

        mLogUtils.endLog("clearQueue");
    }

    @Override
    public RemoteManagementCommand getCurrentCommand() {
        return mCurrentCommand;
    }


    /**
     * Matches by equals against waiting commands only and returns the first match. It marks the
     * incoming command as DUPLICATE, not the queued one.
     */
    private RemoteManagementCommand getDuplicateCommand(RemoteManagementCommand command) {
        synchronized (mCommandQueue) {
            for (RemoteManagementCommand currCommand : mCommandQueue) {
                if (currCommand.equals(command)) {
                    command.setCommandStatus(CommandStatus.DUPLICATE);
                    mLogUtils.debugLog("Duplicate Command not added to queue " + command.getCommandUrl());
                    return currCommand;
                }
            }
        }
        return null;
    }

    /**
     * Runs while holding this object's lock. Other synchronized calls such as add wait until it
     * returns, except during a retry wait, which gives the lock up.
     */
    private synchronized void executeCommand(RemoteManagementCommand command) {
        mLogUtils.beginLog("executeCommand");

        if (command == null) {
            mLogUtils.debugLog("command is NULL");
            mLogUtils.endLog("executeCommand");
            return;
        }
        command.execute();

        // Success is read from the status the command set on itself during execute; any status
        // other than SUCCESS takes the failure path.
        if (isCommandSuccessful(command)) {
            processCommandSuccess(command);
        } else {
            processCommandFailed(command);
        }

        mLogUtils.endLog("executeCommand");
    }


    private synchronized boolean isCommandSuccessful(RemoteManagementCommand command) {
        return command.getStatus() == CommandStatus.SUCCESS;
    }


    private void processCommandFailed(RemoteManagementCommand command) {
        mLogUtils.beginLog("processCommandFailed");

        CommandFailureAction commandFailureAction = command.getRecommendedCommandFailureAction();
        mLogUtils.debugLog("Command " + command.getCommandUrl());
        mLogUtils.debugLog("recommended action= " + commandFailureAction);
        switch (commandFailureAction) {
            // The command goes back to the tail only if it needs a session; the next take then
            // finds the session invalid and queues a session request ahead of it. A command that
            // needs no session is neither requeued nor put in history.
            case INVALIDATE_SESSION_AND_TRY_AGAIN:
                mQueueStoppedReason = command.getErrorCode();
                mLogUtils.debugLog("error code= "  + mQueueStoppedReason);
                mSessionContextProvider.invalidateSession();
                if (command.isSessionRequired()) {
                    mCommandQueue.add(command);
                }
                break;

            case CLEAR_QUEUE:
                clearQueue();
                break;

            // Waits on the processing thread, with this object's lock given up so that add and
            // clearQueue can run meanwhile, then puts the command at the head so it runs before
            // anything queued meanwhile, unless clearQueue has cancelled it. An interrupt during the
            // wait is logged and the retry still goes ahead.
            case RETRY:
                try {
                    mLogUtils.debugLog("retry interval " + command.getCurrentRetryInterval());
                    // wait needs this object's monitor, which executeCommand holds. Under Java's
                    // rules an interval of 0 waits until notified or interrupted rather than not
                    // at all.
                    wait(command.getCurrentRetryInterval());
                } catch (InterruptedException ex) {
                    mLogUtils.errorLog("Error in retry delay time");
                }
                // retry the command
                if (mCurrentCommand == command) {
                    mCommandQueue.addFirst(command);
                }
                break;

            // The command is done here but stays in history for status and task id lookups.
            case REMOVE_FROM_QUEUE:
            default:
                addToHistory(command);
        }

        mLogUtils.endLog("processCommandFailed");
    }


    private void processCommandSuccess(RemoteManagementCommand command) {
        mLogUtils.beginLog("processCommandSuccess");

        CommandSuccessAction commandSuccessAction = command.getRecommendedCommandSuccessAction();
        mLogUtils.debugLog("Command " + command.getCommandUrl());
        mLogUtils.debugLog("recommended action= " + commandSuccessAction);
        switch (commandSuccessAction) {

            // The permit is taken and kept, so the next loop pass blocks in
            // ifRequiredWaitForSession until onSessionArrived, clearQueue or the timeout. The
            // permit is normally free at this point, so acquire returns at once. The command is
            // not put in history.
            case WAIT_FOR_SESSION:
                try {
                    int availablePermits = mWaitForSessionSignal.availablePermits();
                    mLogUtils.debugLog("processCommandSuccess availablePermits= " + availablePermits);
                    mWaitForSessionSignal.acquire();
                    mLogUtils.debugLog("processCommandSuccess mWaitForSessionSignal lock acquired");
                    //Do not release lock. We need to wait until we get session
                } catch (InterruptedException e) {
                    // If interrupted, no permit is held, so the processing thread will not wait
                    // for a session.
                    e.printStackTrace();
                }
                mLogUtils.debugLog("Acquiring lock- Wait for session ");
                break;

            case REMOVE_FROM_QUEUE:
            default:
                addToHistory(command);
        }
        mLogUtils.endLog("processCommandSuccess");
    }


    @Override
    public synchronized CommandStatus getCommandStatus(String requestId) {
        mLogUtils.beginLog("getCommandStatus");

        RemoteManagementCommand command = getCommandFromQueue(requestId);

        if (command == null) {
            command = getCommandFromHistory(requestId);
            if (command == null) {
                mLogUtils.debugLog("command is null");
                mLogUtils.endLog("getCommandStatus");
                return CommandStatus.UNKNOWN;
            }
        }
        else if(command.getStatus() == CommandStatus.UNKNOWN) {
            mLogUtils.debugLog("command status= " + CommandStatus.PENDING);
            mLogUtils.endLog("getCommandStatus");
            return CommandStatus.PENDING;
        }

        CommandStatus status = command.getStatus();
        mLogUtils.debugLog("command status= " + status);
        mLogUtils.endLog("getCommandStatus");

        return status;
    }

    @Override
    public synchronized String getCommandTaskId(String requestId) {
        mLogUtils.beginLog("getCommandTaskId");

        RemoteManagementCommand command = getCommand(requestId);
        String taskId;
        if (command != null) {
            taskId = command.getTaskId();
            mLogUtils.debugLog("taskId= " + taskId);
            mLogUtils.endLog("getCommandTaskId");
            return taskId;
        }
        mLogUtils.debugLog("command is null");
        mLogUtils.endLog("getCommandTaskId");
        return null;
    }


    /**
     * Returns the first waiting command with this request id, searching from head to tail.
     */
    private RemoteManagementCommand getCommandFromQueue(String requestId) {
        synchronized (mCommandQueue) {
            for (RemoteManagementCommand command : mCommandQueue) {
                if (command.getRequestId().equals(requestId)) {
                    return command;
                }
            }
        }
        return null;
    }

    /**
     * Scans from oldest to newest and returns the first match.
     */
    private RemoteManagementCommand getCommandFromHistory(String requestId) {
        synchronized (mCommandHistory) {
            for (RemoteManagementCommand command : mCommandHistory) {
                if (command.getRequestId().equals(requestId)) {
                    return command;
                }
            }
        }
        return null;
    }

    private synchronized RemoteManagementCommand getCommand(String requestId) {
        RemoteManagementCommand command = getCommandFromQueue(requestId);
        if (command == null) {
            command = getCommandFromHistory(requestId);
        }
        return command;
    }

    @Override
    public synchronized String getInProgressRequestId() {
        // Returns the literal text NULL, not a null reference, when no command is current.
        return mCurrentCommand != null? mCurrentCommand.getRequestId()  : "NULL";
    }

    @Override
    public int getSize() {
        //Read only operation, no need for synchronization
        return mCommandQueue.size();
    }

    public synchronized String getQueueStoppedReason() {
        return mQueueStoppedReason;
    }

    /**
     * Returns the head of the deque without removing it; LinkedBlockingDeque.getFirst throws
     * NoSuchElementException when the deque is empty.
     */
    protected RemoteManagementCommand getFirst() {
        return mCommandQueue.getFirst();
    }

    /**
     * Every insert, including requeues and retries from the processing thread, first starts a
     * processing thread if none is alive. The thread may start before the element is added, but
     * take blocks until the element arrives.
     */
    private class CmsDBlockingDeque extends LinkedBlockingDeque<RemoteManagementCommand> {
        @Override
        public void addFirst(RemoteManagementCommand RemoteManagementCommand) {
            if (!mAlive.get()){
                startQueueProcessingThread();
            }
            mLogUtils.debugLog("Adding to head of Queue " + RemoteManagementCommand.getCommandUrl());
            super.addFirst(RemoteManagementCommand);
        }

        @Override
        public boolean add(RemoteManagementCommand RemoteManagementCommand){
            if (!mAlive.get()){
                startQueueProcessingThread();
            }
            mLogUtils.debugLog("Adding to Queue " + RemoteManagementCommand.getCommandUrl());
            return super.add(RemoteManagementCommand);
        }
    }

    @Override
    public boolean isCommandExecuting() {
        // False between commands, and false for a current command whose execute has already set
        // another status.
        return mCurrentCommand != null && mCurrentCommand.getStatus() == CommandStatus.EXECUTING;
    }

    @Override
    public void printQueueContents() {
        mLogUtils.beginLog("printQueueContents");
        mLogUtils.debugLog("Command Queue size= " + mCommandQueue.size());
        // Copies the deque into an array first, so the logging loop is not affected by the
        // processing thread taking or adding commands meanwhile.
        Object[] commands = mCommandQueue.toArray();
        for(Object command: commands) {
            mLogUtils.debugLog(((RemoteManagementCommand) command).getCommandUrl());
        }
        mLogUtils.endLog("printQueueContents");
    }
}
