/* Stand-in for the RXTX serial driver (gnu.io): the listener mina-transport-serial registers. */
package gnu.io;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
    void serialEvent(SerialPortEvent ev);
}
