/*
 * Runs the framing of the comm ServerSocket, ClientSocket and Serial classes over loopback TCP and
 * checks what each side delivers. Server and client callbacks push what they receive onto two
 * bounded queues, and take waits on those queues so the test thread syncs with the I/O threads.
 * Some tests use plain java.net sockets as the peer so the exact bytes on the wire can be written
 * and read. Every test opens its endpoint, exchanges data, and closes in finally so the fixed port
 * is freed for later tests.
 */
package com.lorriren.dosis.util.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.transport.serial.SerialAddress;
import org.junit.Test;

/**
 * ServerSocket and ClientSocket on loopback, with the context constructors and the older ones
 * without a context.
 */
public class SocketTest {

    /**
     * Capacity 10 is enough for one test; add in a callback would throw if more arrived without
     * being taken.
     */
    private final BlockingQueue<String> serverGot = new ArrayBlockingQueue<String>(10);
    private final BlockingQueue<String> clientGot = new ArrayBlockingQueue<String>(10);

    private String take(BlockingQueue<String> q) throws InterruptedException {
        // Waits up to 10 s, then fails with "nothing arrived" rather than hanging.
        String s = q.poll(10, TimeUnit.SECONDS);
        assertTrue("nothing arrived", s != null);
        return s;
    }

    private String read(InputStream in, int len) throws Exception {
        byte[] b = new byte[len];
        // Loops because one read may return fewer bytes than asked; the result is decoded only
        // once len bytes are in.
        for (int n = 0; n < len; ) {
            n += in.read(b, n, len - n);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    @Test
    public void contextConstructorsFrameByTheirDelimiters() throws Exception {
        final Object ctx = "server-context";
        Io.recMsgCallback server = new Io.recMsgCallback() {
            public String msgReceived(Object context, String msg) {
                // The context is prefixed to the message so the test can see the constructor's
                // context object reaches the callback.
                serverGot.add(context + ":" + msg);
                return "ACK " + msg;
            }
        };
        Io.recMsgCallback client = new Io.recMsgCallback() {
            public String msgReceived(Object context, String msg) {
                clientGot.add(msg);
                return "";
            }
        };
        // lines come in on "\n"; replies go out with the default "\r"
        ServerSocket svr = new ServerSocket(ctx, server, 20001, "\n");
        ClientSocket cli = new ClientSocket(null, client, "127.0.0.1", 20001, "\r");
        try {
            assertTrue(svr.open());
            assertTrue(cli.open());
            assertTrue(cli.sendMsg("RX 1|TAKE 1 DAILY"));
            // The server gets the text without its "\n" delimiter, and its returned reply reaches
            // the client callback as a separate message.
            assertEquals("server-context:RX 1|TAKE 1 DAILY", take(serverGot));
            assertEquals("ACK RX 1|TAKE 1 DAILY", take(clientGot));
        } finally {
            cli.close();
            svr.close();
        }
    }

    @Test
    public void constructorsWithoutContextReplyWithALineFeed() throws Exception {
        Io.recMsgCallback server = new Io.recMsgCallback() {
            // Implements the one-argument form of the callback, matching the constructors that
            // take no context.
            public String msgReceived(String msg) {
                serverGot.add(msg);
                return "PONG";
            }
        };
        Io.recMsgCallback client = new Io.recMsgCallback() {
            public String msgReceived(String msg) {
                clientGot.add(msg);
                return "";
            }
        };
        // Here the server frames on "\r" with charset UTF-8, and the client is given both "\n" and
        // "\r".
        ServerSocket svr = new ServerSocket(server, 20002, "\r", "UTF-8");
        ClientSocket cli = new ClientSocket(client, "127.0.0.1", 20002, "\n", "\r");
        try {
            assertTrue(svr.open());
            assertTrue(cli.open());
            cli.sendMsg("PING ONE");
            assertEquals("PING ONE", take(serverGot));
            assertEquals("PONG", take(clientGot));
        } finally {
            cli.close();
            svr.close();
        }
    }

    @Test
    public void rawDataIsCutAtTheStartAndEndStrings() throws Exception {
        Io.recMsgCallback server = new Io.recMsgCallback() {
            public String msgReceived(String msg) {
                serverGot.add(msg);
                return "OK";
            }
        };
        ServerSocket svr = new ServerSocket(server, 20003, "NONE", "<STX>", "<ETX>");
        ClientSocket cli = new ClientSocket(new Io.recMsgCallback() {
            public String msgReceived(String msg) {
                clientGot.add(msg);
                return "";
            }
        }, "127.0.0.1", 20003, "OK", "\n");
        try {
            assertTrue(svr.open());
            assertTrue(cli.open());
            cli.sendMsg("noise<STX>RX 7<ETX>");
            // The leading "noise" is dropped and the end string removed, but the start string is
            // kept at the front of the message.
            assertEquals("<STX>RX 7", take(serverGot));
        } finally {
            cli.close();
            svr.close();
        }
    }

    @Test
    public void partMarkersInsideAMessageAreKeptAsText() throws Exception {
        Io.recMsgCallback server = new Io.recMsgCallback() {
            public String msgReceived(Object context, String msg) {
                serverGot.add(msg);
                return "";
            }
        };
        // Start "<<" and end ">>" are passed along with "\r" delimiters; the expected result shows
        // single '<' and '>' inside the body are not treated as markers.
        ServerSocket svr = new ServerSocket(null, server, 20004, "\r", "\r", "<<", ">>", "", "UTF-8");
        try {
            assertTrue(svr.open());
            try (Socket s = new Socket("127.0.0.1", 20004)) {
                s.getOutputStream().write("<<RX 1<2>3>>".getBytes(StandardCharsets.UTF_8));
                assertEquals("<<RX 1<2>3>>", take(serverGot));
            }
        } finally {
            svr.close();
        }
    }

    @Test
    public void aReplyDelimiterIsReplacedAsPlainText() throws Exception {
        Io.recMsgCallback server = new Io.recMsgCallback() {
            public String msgReceived(Object context, String msg) {
                return "ACK|RX 1";
            }
        };
        ServerSocket svr = new ServerSocket(null, server, 20022, "|", "\r", "<<", ">>", ">>", "UTF-8");
        try {
            assertTrue(svr.open());
            try (Socket s = new Socket("127.0.0.1", 20022)) {
                s.setSoTimeout(10000);
                s.getOutputStream().write("<<RX 1>>".getBytes(StandardCharsets.UTF_8));
                // Reply "ACK|RX 1" leaves as 10 bytes: its "|" is replaced by "\r" and ">>" is
                // appended, giving "ACK\rRX 1>>".
                assertEquals("ACK\rRX 1>>", read(s.getInputStream(), 10));
            }
        } finally {
            svr.close();
        }
    }

    @Test
    public void aSerialPortWithoutTerminatorPassesPlainText() throws Exception {
        Io.recMsgCallback device = new Io.recMsgCallback() {
            public String msgReceived(Object context, String msg) {
                serverGot.add(msg);
                return "ACK " + msg;
            }
        };
        // Routes the serial device name to TCP port 20005, so the far end must be listening before
        // serial.open() connects.
        System.setProperty("gnu.io.tcp./dev/ttyTest0", "20005");
        Serial serial = new Serial(device, "/dev/ttyTest0", 9600, SerialAddress.DataBits.DATABITS_8,
                SerialAddress.StopBits.BITS_1, SerialAddress.Parity.NONE, "");
        try (java.net.ServerSocket far = new java.net.ServerSocket(20005)) {
            far.setSoTimeout(10000);
            assertTrue(serial.open());
            try (Socket s = far.accept()) {
                s.setSoTimeout(10000);
                s.getOutputStream().write("RX 1".getBytes(StandardCharsets.UTF_8));
                assertEquals("RX 1", take(serverGot));
                // With an empty terminator nothing is added: the reply is exactly the 8 bytes "ACK
                // RX 1", and a sent "RX 2" arrives as 4 bytes.
                assertEquals("ACK RX 1", read(s.getInputStream(), 8));
                assertTrue(serial.sendMsg("RX 2"));
                assertEquals("RX 2", read(s.getInputStream(), 4));
            }
        } finally {
            serial.close();
        }
    }

    @Test
    public void aSerialPortThatDoesNotExistDoesNotOpen() {
        // No property maps this device name to a port, so open has nothing to connect to and must
        // return false.
        Serial serial = new Serial(rawServer(), "/dev/ttyMissing0", 9600, SerialAddress.DataBits.DATABITS_8,
                SerialAddress.StopBits.BITS_1, SerialAddress.Parity.NONE);
        assertFalse(serial.open());
    }

    /**
     * Shared callback for raw-mode tests: it records each message and answers "OK".
     */
    private Io.recMsgCallback rawServer() {
        return new Io.recMsgCallback() {
            public String msgReceived(String msg) {
                serverGot.add(msg);
                return "OK";
            }
        };
    }

    private static void write(java.net.Socket sock, String data) throws Exception {
        sock.getOutputStream().write(data.getBytes("US-ASCII"));
        sock.getOutputStream().flush();
        Thread.sleep(300); // each write arrives on its own
    }

    @Test
    public void rawMessageKeepsAChunkWithoutStartOrEnd() throws Exception {
        ServerSocket svr = new ServerSocket(rawServer(), 20011, "NONE", "<STX>", "<ETX>");
        try {
            assertTrue(svr.open());
            try (java.net.Socket cli = new java.net.Socket("127.0.0.1", 20011)) {
                write(cli, "<STX>RX 7|");
                write(cli, "TAKE 1 ");
                write(cli, "DAILY<ETX>");
                // Three separate chunks are joined into one message; the start string is kept and
                // the end string is removed.
                assertEquals("<STX>RX 7|TAKE 1 DAILY", take(serverGot));
            }
        } finally {
            svr.close();
        }
    }

    @Test
    public void rawMessagesOfTwoClientsStayApart() throws Exception {
        ServerSocket svr = new ServerSocket(rawServer(), 20012, "NONE", "<STX>", "<ETX>");
        try {
            assertTrue(svr.open());
            try (java.net.Socket one = new java.net.Socket("127.0.0.1", 20012);
                 java.net.Socket two = new java.net.Socket("127.0.0.1", 20012)) {
                write(one, "<STX>RX 1|");
                write(two, "<STX>RX 2|");
                // Client one finishes while client two has only sent a start; the server must keep
                // a separate buffer per session so the bodies do not mix.
                write(one, "TAKE 1<ETX>");
                assertEquals("<STX>RX 1|TAKE 1", take(serverGot));
                write(two, "TAKE 2<ETX>");
                assertEquals("<STX>RX 2|TAKE 2", take(serverGot));
            }
        } finally {
            svr.close();
        }
    }

    @Test
    public void rawDataWithoutStartAndEndStringsIsDelivered() throws Exception {
        // Without start and end strings, a single write is delivered as one message as it came.
        ServerSocket svr = new ServerSocket(rawServer(), 20013, "NONE", "UTF-8");
        try {
            assertTrue(svr.open());
            try (java.net.Socket cli = new java.net.Socket("127.0.0.1", 20013)) {
                write(cli, "RX 9|TAKE 2 DAILY");
                assertEquals("RX 9|TAKE 2 DAILY", take(serverGot));
            }
        } finally {
            svr.close();
        }
    }

    @Test
    public void aPrefixedMessageLongerThanOneMegabyteClosesTheSession() throws Exception {
        // Server in length-prefixed mode with a 4-byte prefix.
        ServerSocket svr = new ServerSocket(rawServer(), 20021, true, 4);
        try {
            assertTrue(svr.open());
            try (java.net.Socket cli = new java.net.Socket("127.0.0.1", 20021)) {
                cli.setSoTimeout(5000);
                cli.setSoLinger(true, 0); // the server closes first: a reset leaves its port free at once
                // Prefix 0,0,0,4 is a big-endian length of 4, followed by the 4 bytes "RX 1".
                cli.getOutputStream().write(new byte[] {0, 0, 0, 4, 'R', 'X', ' ', '1'});
                assertEquals("RX 1", take(serverGot));
                // The "OK" reply is framed the same way: prefix 0,0,0,2 and then 2 bytes, 6 in
                // all.
                assertEquals("\0\0\0\2OK", read(cli.getInputStream(), 6));
                // 0x00200000 is 2,097,152 bytes, over the one-megabyte limit, so the server closes
                // the session without waiting for the body.
                cli.getOutputStream().write(new byte[] {0, 0x20, 0, 0}); // 2 MiB to come
                assertEquals(-1, cli.getInputStream().read());
            }
        } finally {
            svr.close();
        }
    }

    /**
     * The 10 s limit fails the test if the conversion never returns on the unclosed escape.
     */
    @Test(timeout = 10000)
    public void anEscapeWithoutItsClosingBracketIsLeftAsText() {
        // "<0x1C" has no closing '>' before text follows, so it stays literal, while the complete
        // "<0x0D>" becomes a carriage return.
        assertEquals("<0x1C MSH\r", CommHelper.convertToNonPrintableChars("<0x1C MSH<0x0D>"));
    }
}
