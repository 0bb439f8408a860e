/* Stand-in for the RXTX serial driver (gnu.io). */
package gnu.io;

public class PortInUseException extends Exception {
    public PortInUseException(String msg) {
        super(msg);
    }
}
