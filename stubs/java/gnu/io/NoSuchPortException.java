/* Stand-in for the RXTX serial driver (gnu.io). */
package gnu.io;

public class NoSuchPortException extends Exception {
}
