/*
 * Helpers for threads that coordinate through integer message queues and FutureTasks: peeking for
 * or blocking on a given message, pausing, submitting a task and collecting its Boolean result
 * with a timeout. Each helper catches its failures, logs them and returns false or nothing instead
 * of throwing. The waiting flag is raised around each blocking queue read, so another thread can
 * ask isWaiting whether this instance is currently blocked. The static logger is assigned in the
 * constructor, so an instance must exist before any method logs.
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

public class ThreadUtil {

   /**
    * Static but reassigned by every constructor call; each call sets a logger with the same class
    * name.
    */
   static org.apache.log4j.Logger log;

   public ThreadUtil(){
       log = org.apache.log4j.Logger.getLogger(this.getClass().getName());
   }

   /**
    * True only while a waitMsgQueue call is blocked inside take or poll; each exit path clears it.
    */
   private boolean waiting = false;

   public boolean isWaiting(){
       return waiting;
   }

   public boolean checkMsgQueue(BlockingQueue<Integer> msgs, int msgVal){
       boolean retval=false;
       try {
           // peek leaves the message in the queue, so a match is detected without being consumed.
           int checkQue = msgs.peek().intValue();
           if (checkQue == msgVal){
               retval=true;
           }
       } catch (NullPointerException ex){
           // peek returns null when the queue is empty
           log.debug("Caught NullPointerException checking for pending blister request.",ex);
       }
       return retval;
   }

   public boolean waitMsgQueue(BlockingQueue<Integer> msgs, int msgVal){
       boolean retval=false;
       int req=-1;
       try {
           log.info("msg queue wait: waiting for " + String.valueOf(msgVal));
           // Messages other than msgVal are taken and discarded. For example, with the queue
           // holding 2 then 5 and msgVal 5, the 2 is lost and the call returns true after the 5.
           while ( ! (req == msgVal )) {
           try {
                    waiting = true;
                    req = msgs.take().intValue();
                    waiting = false;
           } catch (InterruptedException ex){
               log.error("Command Message Queue Wait interrupted");
               // An interrupt returns false; the finally block still clears waiting.
               return retval;
            }
           }
           retval = true;
       }finally{
           waiting = false;
       }
       return retval;
   }

   public boolean waitMsgQueue(BlockingQueue<Integer> msgs, int msgVal, long waitMillis){
       boolean retval=false;
       int req=-1;
       try {
           log.info("msg queue wait: waiting for " + String.valueOf(msgVal));
           while ( ! (req == msgVal )) {
           try {
                    waiting = true;
                    // poll returns null on timeout
                    req = msgs.poll(waitMillis, TimeUnit.MILLISECONDS).intValue();
                    waiting = false;
           } catch (InterruptedException ex){
               log.error("Command Message Queue Wait interrupted");
               return retval;
            } catch (NullPointerException ne){
               log.error("Message queue wait timed out.",ne);
               return retval;
            }
           }
           retval = true;
       }finally{
           waiting = false;
       }
       return retval;
   }

   /**
    * An interrupt ends the sleep early and is only logged at debug level.
    */
   public void myPause(int mills){
      try {
         Thread.sleep(mills);
      } catch (InterruptedException ex) {
          log.debug("Thread Pause Interrupted.", ex);
      }

   }
   /**
    * Returns true once the executor accepts the task, not when the task finishes; a rejection,
    * such as from an executor that has been shut down, returns false.
    */
   public boolean executeTask(FutureTask task, Executor executor){
       boolean retval = false;
       try {
           executor.execute(task);
           retval = true;
       } catch (RejectedExecutionException rex){
           log.error("Rejected Execution trying to execute future task. Must be shutting down.",rex);
       } catch (Exception ex){
           log.error("Unknown exception caught trying to execute future task.",ex);
       }
       return retval;
   }
   public boolean getTaskResult(FutureTask<Boolean> ftask, long timeout){
       boolean retval = false;
       try {
           // The timeout is in seconds. A task that returns false and a task that fails, is
           // cancelled or times out all yield false, and a timed-out task is not cancelled by this
           // call.
           retval = ftask.get(timeout,TimeUnit.SECONDS);
       } catch (InterruptedException ex) {
           log.debug("getTaskResult interrupted.", ex);
       } catch (ExecutionException eex){
               log.error("Error executing spawned task.",eex);
               retval = false;
       } catch (CancellationException cex){
           log.debug("Task shutting down due to user cancel.");
           retval = false;
       } catch (TimeoutException tex){
           log.error("Timeout expired waiting for spawned task to return.",tex);
           retval = false;
       }
       return retval;
   }



}
