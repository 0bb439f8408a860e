/*
 * Wraps one serial port for the comm layer. A constructor stores the line settings and may set the
 * gnu.io.rxtx.SerialPorts property; open() then builds a MINA SerialConnector whose SerialHandler
 * calls messageReceived with each incoming message. That method passes the text and the optional
 * context object to the Io.recMsgCallback and writes any non-empty reply on the same session.
 * Outgoing data leaves either as text through write() or as raw bytes through sendByteStream.
 * Sending and closing use the session held by the ConnectFuture from the latest open, so open must
 * run first.
 */
package com.lorriren.dosis.util.comm;

import com.lorriren.dosis.util.Globals;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.serial.SerialAddress;
import org.apache.mina.transport.serial.SerialConnector;

public class Serial extends Io implements Globals, SerialHandler.serialCallback
{
    /**
     * Shared by all instances and reassigned by every constructor, so it stays null until the
     * first Serial is built.
     */
    static Logger log;
    private String comPort;
    private int    baudRate;
    private SerialAddress.DataBits dataBits;
    private SerialAddress.StopBits stopBits;
    private SerialAddress.Parity   parity;
    /**
     * Given to SerialHandler and checked by write: an empty string makes outgoing text go out as
     * encoded bytes.
     */
    private String terminator;
    private SerialAddress.FlowControl flowControl;
    
    private SerialConnector connector;
    /**
     * Result of the latest connect: null until open runs and replaced on each open. isConnected,
     * close and both send methods read it.
     */
    private ConnectFuture   serialCF;
    
    private final Io.recMsgCallback msgcallback;
    /**
     * Passed to the callback with each received message; it stays null unless the constructor that
     * takes a context object is used.
     */
    private Object ioContext;
    
    public Serial(Io.recMsgCallback callback,
                  String  port, 
                  int     baud, 
                  SerialAddress.DataBits dbits, 
                  SerialAddress.StopBits sbits, 
                  SerialAddress.Parity   par)
    {
        // Uses a line-feed terminator and no flow control.
        this(callback, port, baud, dbits, sbits, par, "\n",SerialAddress.FlowControl.NONE);
    }
    
    public Serial(Io.recMsgCallback callback, 
                  String  port, 
                  int     baud, 
                  SerialAddress.DataBits dbits, 
                  SerialAddress.StopBits sbits, 
                  SerialAddress.Parity   par, 
                  String  term)
    {
        this(callback, port, baud, dbits, sbits, par, term,SerialAddress.FlowControl.NONE);        
    }
    
    public Serial(Io.recMsgCallback callback, 
                  String  port, 
                  int     baud, 
                  SerialAddress.DataBits dbits, 
                  SerialAddress.StopBits sbits, 
                  SerialAddress.Parity   par, 
                  String  term,
                  SerialAddress.FlowControl flow)
    {
        msgcallback = callback;
        log = Logger.getLogger(this.getClass().getName());
        
        // Runs on every construction; it gives the same property value each time.
        loadLinuxPortList();
        
        comPort   = port;
        baudRate  = baud;
        dataBits = dbits;
        stopBits = sbits;
        parity   = par;
        terminator = term;
        flowControl = flow;
    }
    
    public Serial(Object ioContext,
                  Io.recMsgCallback callback, 
                  String  port, 
                  int     baud, 
                  SerialAddress.DataBits dbits, 
                  SerialAddress.StopBits sbits, 
                  SerialAddress.Parity   par, 
                  String  term,
                  SerialAddress.FlowControl flow)
    {
        this(callback, port, baud, dbits, sbits, par, term, flow);
        // Set after the chained constructor returns, and before open can start delivering
        // messages.
        this.ioContext = ioContext;
    }
    
    public boolean open()
    {
        try
        {
            // Each call builds a new connector; the previous one is not reused.
            connector = new SerialConnector();
            
            SerialAddress portAddress = new SerialAddress(comPort, baudRate, dataBits, stopBits, parity,flowControl);
            
            // The handler gets this object as its callback and the terminator string.
            connector.setHandler(new SerialHandler(this,terminator));

            serialCF = connector.connect(portAddress);
            // Waits at most 2 seconds. A slower connect counts as a failure here, though sendMsg
            // and sendByteStream wait on the same future again.
            serialCF.await(2000);

            if(!serialCF.isConnected())
            {
                // getException holds the cause of a failed connect, or null when the wait only
                // timed out.
                log.error("Error opening serial port " + comPort + "!", serialCF.getException());
                return false;
            }
            log.info("Serial Port opened: " + comPort);
            return true;
        }
        catch(Throwable ex)
        {
            // Any Throwable from building the address or connecting is logged and becomes a false
            // return.
            log.error("Error opening serial port!",ex);
            return false;
        }

    }
    public void changeBaudRate(int baud)
    {
        // The rate can only change by reconnecting. The result of open is dropped, so callers
        // should check isConnected afterwards.
        close();
        baudRate = baud;
        open();
    }
    
    public boolean close()
    {
        if(serialCF != null && serialCF.isConnected())
        {
            IoSession session = serialCF.getSession();
            // close(false) is MINA's non-immediate close, which lets queued writes go out before
            // the session ends.
            session.close(false);
        }

        // Returns true even when no port was open.
        return true;        
    }
    
    public boolean isConnected()
    {
        return serialCF != null && serialCF.isConnected();
    }
    
    public boolean sendMsg(String msg)
    {
        if(serialCF == null)
        {
            log.error("Could not connect to Serial port to send message.");
            return false;
        }
        if(!(serialCF.isConnected()))
        {
            try
            {
                // Gives a connect that is still in progress 2 more seconds.
                serialCF.await(2000);
            }
            catch(InterruptedException ex)
            {
                log.error("Error sending to serial port.",ex);
                return false;
            }            
        }
        
        if(serialCF.isConnected())
        {
            IoSession sess = serialCF.getSession();
            // The write is queued and not awaited, so true means MINA accepted the message, not
            // that it reached the device.
            write(sess, msg);
            
            log.debug("Serial Data Written: " + CommHelper.convertFromNonPrintableChars(msg));
            return true;
        }
        else
        {
            log.error("Could not connect to Serial port to send message.");
            return false;
        }

    }
    
    public boolean sendByteStream(ByteArrayOutputStream buf)
    {         
        try
        {
            // Before open, serialCF is null; this call then ends in the outer catch, which returns
            // false.
            if(!(serialCF.isConnected()))
            {
                try
                {
                    serialCF.await(2000);
                }
                catch(InterruptedException ex)
                {
                    log.error("Error sending to serial port.",ex);
                    return false;
                }                
            }
        
            if(serialCF.isConnected())
            {
                IoSession sess = serialCF.getSession();

                IoBuffer buffer = IoBuffer.allocate(buf.size(), false);
                buffer.setAutoExpand(true);
                buffer.put(buf.toByteArray());
                // The heap buffer starts at the stream's exact size. flip sets the limit to the
                // bytes put, so a 12-byte stream goes out as exactly those 12 bytes.
                buffer.flip();                
                WriteFuture wfSess = sess.write(buffer);
                // Unlike sendMsg, this waits up to 8 seconds, so the result shows whether MINA
                // finished the write.
                wfSess.await(8000);
                
                if(!wfSess.isWritten())
                {  // if we did not properly write bytes to port,return false to indicate failure.
                    log.error("Unable to write byte buffer to serial connection. Size: " + buf.size());
                    return false;
                }
                log.trace("Byte Buffer Written to Serial Port. Size: " + buf.size()); 
                return true;
            }
            else
            {
                log.error("Unable to send byte buffer to serial port. Size: " + buf.size()); 
                return false;
            }
        }
        catch(Exception ex)
        {
            logError("Unexpected error.",ex);
            return false;
        }
    }
    
    /**
     * SerialHandler calls this for each received message. Any non-empty reply goes back on the
     * session it came from, through write, so it takes the same text or byte path as sendMsg.
     */
    public void messageReceived(String msg, IoSession sess)
    {
        String retMsg = "";
        log.debug("Serial Data Received: " + CommHelper.convertFromNonPrintableChars(msg));
        
        retMsg = msgcallback.msgReceived(ioContext,msg);
        
        if(retMsg.length() > 0)
        {
            write(sess, retMsg);
        }       
    }
    
    /**
     * Writes msg as text through the line codec, or as its bytes when the port has no terminator
     * and so no codec.
     */
    private void write(IoSession sess, String msg)
    {
        if(terminator.length() > 0)
        {
            sess.write(msg);
        }
        else
        {
            // Encodes with the platform default charset, so non-ASCII text depends on the host's
            // setting.
            sess.write(IoBuffer.wrap(Charset.defaultCharset().encode(msg)));
        }
    }
    
    public void logError(String message, Throwable t)
    {
        log.error(message,t);
    }
    
    public void logMessage(String message)
    {
        log.debug(message);
    }
    
    /**
     * Builds a colon-separated list of device names and stores it in the gnu.io.rxtx.SerialPorts
     * system property, but only when /dev/ttyS0 exists and is a serial port. Otherwise
     * NoSuchPortException is swallowed and the property stays as it was. The list is /dev/ttyS0,
     * then /dev/ttyM0 and /dev/ttyMUE0 through /dev/ttyM7 and /dev/ttyMUE7, then /dev/dgfs0 to
     * /dev/dgfs8: 1 + 16 + 9 = 26 names.
     */
    private static void loadLinuxPortList()
    {
        try 
        {
            if (CommPortIdentifier.getPortIdentifier("/dev/ttyS0").getPortType() == CommPortIdentifier.PORT_SERIAL)
            {
                String  portList = "/dev/ttyS0";
                // Moxa 8 ports cards - ttyM0 to ttyM7
                for (int i = 0; i < 8; i++)
                {
                    portList = portList + ":/dev/ttyM" + String.valueOf(i) + ":/dev/ttyMUE" + String.valueOf(i);
                }
                // Digi Neo port cards - dgfs0 to dgfs8
                for (int i = 0; i < 9; i++)
                {
                    portList = portList + ":/dev/dgfs" + String.valueOf(i); 
                }

                System.setProperty("gnu.io.rxtx.SerialPorts", portList);
            }
        } 
        catch (NoSuchPortException e) 
        {
        }	    
    }

    /**
     * Refreshes the port list property, then returns the name of every enumerated port whose type
     * is PORT_SERIAL or 4, in enumeration order. The raw ArrayList holds only Strings.
     */
    static public ArrayList getPortList()
    {
        ArrayList<String> tmpPortList = new ArrayList();
        
        loadLinuxPortList();
        
        Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();        
        
        while(portEnum.hasMoreElements())
        {
            CommPortIdentifier portIdentifier = (CommPortIdentifier)portEnum.nextElement();
            
            try 
            {
                // Guarded because the static logger is null until a Serial has been constructed; a
                // failed log line must not stop the scan.
                log.debug("Port Found: " + portIdentifier.getName());
            } 
            catch(Exception e) 
            {
            }
            
            // Every port type other than these two is skipped.
            if(portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL || portIdentifier.getPortType() == 4)
            {
                tmpPortList.add(portIdentifier.getName());
            } 
        }
        
        return tmpPortList;
    }
}
