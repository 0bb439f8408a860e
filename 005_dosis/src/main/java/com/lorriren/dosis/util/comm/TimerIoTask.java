/*
 * Runs a user task on a fixed period with no socket attached: open() starts a java.util.Timer that
 * calls the TimerIoTaskInterface callback, and close() stops it. The callback always gets a null
 * socket and its return value is ignored, so it cannot trigger a reconnect. Sending messages is
 * not supported.
 */
package com.lorriren.dosis.util.comm;

import com.lorriren.dosis.util.Globals;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/*
*
* This is a class which defines a periodic user defined task.
*
*/
public class TimerIoTask extends Io
implements Globals {
    static Logger log;
    private final TimerIoTaskInterface timerCallback;
    private int pollInterval;
    /**
     * Replaced on every open(); this first instance is never scheduled.
     */
    private Timer pollTimer = new Timer();
    private Object ioContext;
    
    public TimerIoTask(Object ioContext, 
            TimerIoTaskInterface timerCallback,
            String ipAddr,
            int port,
            int poll) {
        this.ioContext = ioContext;
        this.pollInterval = poll;
        this.timerCallback = timerCallback;
        log = Logger.getLogger( getClass().getName());
    }
   
    private void setupPollTimer() {
        // First run comes after one pollInterval, then every pollInterval milliseconds on the
        // timer's own thread; a non-positive interval throws IllegalArgumentException out of
        // open().
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                initiateTimerEvent();
            }
        },pollInterval,pollInterval);
    }

    private void initiateTimerEvent() {
        try {
            timerCallback.timerEvent(null, ioContext, "<<TimerEvent>>");
        } catch (Exception ex) {
            // Catching here keeps the Timer thread alive, since an uncaught exception would end
            // that thread and cancel every later run.
            log.error("timerCallback.timerEvent() call failed...", ex);
        }
    }

    @Override
    public boolean open() {
        // A cancelled Timer cannot be scheduled again, so each open() starts a new one.
        pollTimer.cancel();
        pollTimer = new Timer();
        setupPollTimer();
        return true;
    }
    
    @Override
    public boolean close() {
        pollTimer.cancel();
        return true;
    }

    @Override
    public boolean sendMsg(String msg) {
        throw new UnsupportedOperationException("Not supported for TimerIo.");
    }
}
