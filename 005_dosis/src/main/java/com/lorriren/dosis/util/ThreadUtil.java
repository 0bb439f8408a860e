/*
 * Helpers for threads that coordinate through a BlockingQueue of integer command codes and through
 * FutureTasks run on an Executor. The wait methods consume entries until the wanted code arrives,
 * discarding other codes taken on the way, and set the waiting flag while blocked so other threads
 * can see it through isWaiting. The task helpers submit a task, then fetch its Boolean result with
 * a timeout, turning the failures they catch into false with a log entry.
 */
package com.lorriren.dosis.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class ThreadUtil {

    /**
     * Static but set only by the constructor; myPause relies on an instance having been created
     * first.
     */
    static Logger log;
    /**
     * Instance state, so each ThreadUtil reports only on the waits made through it.
     */
    private boolean waiting = false;

    public ThreadUtil() {
        log = Logger.getLogger(getClass().getName());
    }

    public boolean isWaiting() {
        return waiting;
    }

    public boolean checkMsgQueue(BlockingQueue<Integer> msgs, int msgVal) {
        boolean retval = false;
        int checkQue;

        try {
            // peek leaves the head in place and returns null on an empty queue; unboxing that null
            // throws the NullPointerException caught below, so an empty queue yields false.
            checkQue = msgs.peek();
            if (checkQue == msgVal) {
                retval = true;
            }
        } catch (NullPointerException ex) {
            log.debug("Caught NullPointerException checking for pending blister request.", ex);
            retval = false;
        }

        return(retval);
    }

    public boolean waitMsgQueue(BlockingQueue<Integer> msgs, int msgVal) {
        boolean retval;
        int req;

        retval = false;
        req = -1;
        try {
            log.info("msg queue wait: waiting for " + String.valueOf(msgVal));
            // Other codes taken before msgVal are removed from the queue and lost.
            while (req != msgVal) {
                waiting = true;
                req = msgs.take();
                waiting = false;
            }
            retval = true;
        } catch (InterruptedException ex) {
            log.error("Command Message Queue Wait interrupted");
            retval = false;
        } finally {
            waiting = false;
        }
        return(retval);
    }

    // 'nullPointerException' caught from 'msgs.poll' when timeout expires should be
    // interpreted as 'false' (as in timed out) by caller.
    public boolean waitMsgQueue(BlockingQueue<Integer> msgs, int msgVal, long waitMillis) {
        boolean retval;
        int req;

        retval = false;
        req = -1;
        try {
            log.info("msg queue wait: waiting for " + String.valueOf(msgVal));
            while (req != msgVal) {
                waiting = true;
                // The timeout applies to each poll separately, so when other codes keep arriving
                // the total wait can exceed waitMillis.
                req = msgs.poll(waitMillis, TimeUnit.MILLISECONDS);
                waiting = false;
            }
            retval = true;
        } catch (InterruptedException ex) {
            log.error("Command Message Queue Wait interrupted");
            retval = false;
        } catch (NullPointerException ne) {
            log.error("Message queue wait timed out.", ne);
            retval = false;
        } finally {
            waiting = false;
        }
        return(retval);
    }

    public static void myPause(int mills) {
        try {
            Thread.sleep(mills);
        } catch (InterruptedException ex) {
            // An interrupt just ends the sleep early and is logged at debug level.
            log.debug("Thread Sleep Interrupted.");
        }
    }

    public boolean executeTask(FutureTask task, Executor executor) {
        boolean retval = false;

        try {
            // true means only that the executor accepted the task, not that it ran or succeeded;
            // getTaskResult gives the outcome.
            executor.execute(task);
            retval = true;
        } catch (RejectedExecutionException rex) {
            log.error("Rejected Execution trying to execute future task. Must be shutting down.", rex);
        } catch (Exception ex) {
            log.error("Unknown exception caught trying to execute future task.", ex);
        }
        return(retval);
    }

    public boolean getTaskResult(FutureTask<Boolean> task, long timeout) {
        boolean retval = false;

        try {
            // The timeout here is in seconds; an interrupt also yields false because retval keeps
            // its initial value.
            retval = task.get(timeout, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            log.debug("getTaskResult interrupted.", ex);
        } catch (ExecutionException eex) {
            log.error("Error executing spawned task.", eex);
            retval = false;
        } catch (CancellationException cex) {
            log.debug("Task shutting down due to user cancel.");
            retval = false;
        } catch (TimeoutException tex) {
            log.error("Timeout expired waiting for spawned task to return.", tex);
            retval = false;
        }
        return(retval);
    }
}
