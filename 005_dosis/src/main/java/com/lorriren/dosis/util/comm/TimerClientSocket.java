/*
 * Adds a watchdog timer to a client socket connection: every pollInterval milliseconds a timer
 * thread asks the TimerIoTaskInterface callback whether the link still looks alive. A false answer
 * or a thrown exception makes that timer thread close and reopen the socket itself. The do_timer
 * flag ties open() and close() to the timer: a caller's open or close also starts or stops it,
 * while the watchdog's own reconnect leaves the running timer untouched.
 */
package com.lorriren.dosis.util.comm;

import com.lorriren.dosis.util.Globals;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/*
* This ClientSocket extension uses a polling timer which calls
* the callback timerEvent() once per configured period.
* If the callback reports failure the socket is closed and reopened.
*/
public class TimerClientSocket extends ClientSocket implements Globals {
    /**
     * Static but reassigned by each constructor, so every instance logs through the same class
     * logger.
     */
    static Logger log;
    private final Io.recMsgCallback msgcallback;
    private final TimerIoTaskInterface timerCallback;
    private int pollInterval;
    /**
     * Created here but not scheduled until open() replaces it with a fresh Timer.
     */
    private Timer pollTimer = new Timer();
    private Object ioContext;
    /**
     * Cleared only during the watchdog reconnect, so that close() and open() skip the timer work.
     */
    private boolean do_timer = true;
    
    public TimerClientSocket(Object ioContext, Io.recMsgCallback callback,
            TimerIoTaskInterface timerCallback,
            String ipAddr,
            int port,
            int poll) 
    {
        // Defaults the terminators to carriage return and line feed.
        this(ioContext, callback, timerCallback, ipAddr, port, "\r", "\n", poll);
    }
    
    public TimerClientSocket(Object ioContext, Io.recMsgCallback callback,
            TimerIoTaskInterface timerCallback,
            String ipAddr,
            int port,
            String termChr,
            String encTermChr,
            int poll) {
        super(ioContext, callback, ipAddr, port, termChr, encTermChr);
        this.ioContext = ioContext;
        this.msgcallback = callback;
        log = Logger.getLogger( getClass().getName());
        this.pollInterval = poll;
        this.timerCallback = timerCallback;
    }
   
    private void setupPollTimer() {
        try {
            // The first event fires one period after open(), then once every period; a zero or
            // negative interval makes schedule throw IllegalArgumentException, which is caught and
            // logged so open() still returns.
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    initiateTimerEvent();
                }
            }, pollInterval, pollInterval);
        } catch (Exception ex) {
            log.error("run()initiateTimerEvent call failed...", ex);
        }
    }

    private void initiateTimerEvent() {
        boolean success = false;
        try {
            success = timerCallback.timerEvent(this, ioContext, "<<TimerEvent>>");
        } catch (Exception ex) {
            log.error("timerCallback.timerEvent() call failed...", ex);
        }
        
        if (!success) {
            do_timer = false;
            // Cancelling here would stop the very timer that is running this task; the cleared
            // flag keeps it alive, so polling goes on after the reopen.
            close();
            open();
            do_timer = true;
        }
    }
    
    @Override
    public boolean open() {
        super.open();
        if (do_timer) {
            pollTimer.cancel();
            pollTimer = new Timer();
            setupPollTimer();
        }
        // Reports true whatever super.open() returned.
        return true;
    }

    @Override
    public boolean close() {
        // Once cancelled, pollTimer cannot be scheduled again, so a later open() on this instance
        // replaces it with a new Timer.
        if (do_timer) {
            pollTimer.cancel();
        }
        super.close();
        
        return true;
    }
}
