/*
 * Stand-in for the RXTX serial driver (gnu.io), whose native library crashes on arm64. Only the members that
 * mina-transport-serial and util.comm.Serial call. A port NAME exists when the system property
 * "gnu.io.tcp.NAME" is set to a TCP port number; opening it connects to that port on localhost
 * (e.g. -Dgnu.io.tcp./dev/ttyM0=22001, where the motor simulator listens).
 */
package gnu.io;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;
    static final String PREFIX = "gnu.io.tcp.";

    private final String name;
    private final int tcpPort;

    private CommPortIdentifier(String name, int tcpPort) {
        this.name = name;
        this.tcpPort = tcpPort;
    }

    public static Enumeration getPortIdentifiers() {
        Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith(PREFIX)) {
                ports.add(new CommPortIdentifier(key.substring(PREFIX.length()),
                        Integer.parseInt(System.getProperty(key).trim())));
            }
        }
        return ports.elements();
    }

    public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
        String port = System.getProperty(PREFIX + name);
        if (port == null) {
            throw new NoSuchPortException();
        }
        return new CommPortIdentifier(name, Integer.parseInt(port.trim()));
    }

    public String getName() {
        return name;
    }

    public int getPortType() {
        return PORT_SERIAL;
    }

    /**
     * Owner and timeout are ignored here; RXTX throws PortInUseException when another owner holds
     * the port, not when nothing listens.
     */
    public CommPort open(String owner, int timeout) throws PortInUseException {
        try {
            return new SerialPort(name, new Socket("localhost", tcpPort));
        } catch (IOException ex) {
            throw new PortInUseException(name + ": nothing listens on localhost:" + tcpPort + " (" + ex + ")");
        }
    }
}
