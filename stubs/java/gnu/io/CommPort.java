/* Stand-in for the RXTX serial driver (gnu.io): the type CommPortIdentifier.open returns. */
package gnu.io;

public abstract class CommPort {
}
