/*
 * Stand-in for the RXTX serial driver (gnu.io): a "serial port" that is a TCP connection to localhost. Line
 * settings are accepted and ignored; a watcher thread raises DATA_AVAILABLE while received bytes wait.
 */
package gnu.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.TooManyListenersException;

public class SerialPort extends CommPort {
    private final Socket socket;
    private volatile SerialPortEventListener listener;
    private volatile boolean notify;
    private boolean dtr, rts;

    SerialPort(String name, Socket socket) {
        this.socket = socket;
        Thread watcher = new Thread("serial " + name) {
            public void run() {
                watch();
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    private void watch() {
        try {
            InputStream in = socket.getInputStream();
            while (!socket.isClosed()) {
                SerialPortEventListener l = listener;
                if (notify && l != null && in.available() > 0) {
                    l.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE));
                }
                Thread.sleep(5);
            }
        } catch (Exception ex) {
            // the port was closed
        }
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
        if (listener != null) {
            throw new TooManyListenersException();
        }
        listener = l;
    }

    public void notifyOnDataAvailable(boolean enable) {
        notify = enable;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ex) {
            // already closed
        }
    }

    public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException {
    }

    public void setFlowControlMode(int mode) throws UnsupportedCommOperationException {
    }

    public boolean setLowLatency() {
        return true;
    }

    public void setInputBufferSize(int size) {
    }

    public void setOutputBufferSize(int size) {
    }

    /**
     * The receive threshold is ignored in this stub, unlike RXTX, where an enabled threshold lets
     * a read return once that many bytes have arrived; here reads simply go to the socket's input
     * stream.
     */
    public void enableReceiveThreshold(int threshold) throws UnsupportedCommOperationException {
    }

    public void disableReceiveThreshold() {
    }

    public void setDTR(boolean dtr) {
        this.dtr = dtr;
    }

    public boolean isDTR() {
        return dtr;
    }

    public void setRTS(boolean rts) {
        this.rts = rts;
    }

    public boolean isRTS() {
        return rts;
    }
}
