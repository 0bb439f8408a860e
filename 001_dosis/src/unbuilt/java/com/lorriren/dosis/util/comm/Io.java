package com.lorriren.dosis.util.comm;

/**
 * Provides an abstract class for reading and writing to I/O ports.
 * 
 */
public abstract class Io {

    /**
     * Function to open the connection.
     * 
     * @return <b>boolean</b> that describes the success or failure of the connect attempt.
     */
    public abstract boolean open();

    /**
     * Function to release the open connection.
     * 
     * @return <b>boolean</b> that describes the success or failure of the release attempt.
     */
    public abstract boolean close();

    /**
     * Function to send a message out the communications port.
     * 
     * @param msg The message to send.
     * @return <b>boolean</b> describing the success or failure during the attempt to send data out the port.
     */
    public abstract boolean sendMsg(String msg);

    /**
     * Implemented by whatever consumes incoming data. msgReceived gets the text that raised the
     * event and returns any reply that should go back to the sender of that message.
     */
    public interface recMsgCallback {

        /**
         * Called when a message has been received.
         * 
         * @param msg String message that caused the incoming message event.
         * @return String containing any message that needs to be returned to the calling source.
         */
        String msgReceived(String msg);
    }

}
