package com.lorriren.dosis.pmisinterface;

import com.lorriren.dosis.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What the pharmacy-system interface sends out, with the interfaces of pmisinterface/releases.sql in a database of
 * their own: the status of an order (received, complete, bypassed, replenishment) to each kind of other end, the HL7
 * release side, and store-and-forward. The other ends are stand-ins on local ports.
 */
public class PmisReleaseTest {

    private static final File DIR = new File("target/pmisout").getAbsoluteFile();
    private static final String DB = TestSupport.config().getDBName() + "_out";
    private static final String EXTDB = "jdbc:sqlserver://127.0.0.1:27005;databaseName=pharmacy";
    private static final String ORDER = "\u000bMSH|^~\\&|HIS|HOSP|DOSIS|PHARM|20240101120000||RDE^O11|CTRL001|P|2.3.1\r"
            + "PID|1||PAT123||DOE^JOHN\rORC|NW|RX9001\rRXE|1|NDC777^ASPIRIN\r\u001c\r";
    private static final String ACK = "\u000bMSH|^~\\&|HIS|HOSP|DOSIS|PHARM|20240101120000||ACK|R1|P|2.3.1\r"
            + "MSA|AA|R1\r\u001c\r";
    private static final List<Closeable> servers = new ArrayList<Closeable>();
    private static final BlockingQueue<String> restBodies = new LinkedBlockingQueue<String>();
    private static BlockingQueue<String> hl7Host;
    private static BlockingQueue<String> jsonHost;
    private static BlockingQueue<String> forwardPeer;
    private static ServerSocket releaseHost;
    private static Process pmis;
    private static Server h2;
    private static HttpServer http;
    private static FakeFtpServer ftp;

    @BeforeClass
    public static void startInterface() throws Exception {
        File cfg = new File(DIR, "etc/custom");
        cfg.mkdirs();
        new File(DIR, "files").mkdirs();
        new File(DIR, "tmp.out").mkdirs();
        for (String f : new String[] {"dosisConfig.xml", "pmisinterface_log4j.xml"}) {
            Files.copy(Paths.get(TestSupport.CFG_DIR, f), new File(DIR, "etc/" + f).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        Files.write(new File(cfg, "dosisConfig.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8'?>\n<config "
                + "name=''>\n<entry key=\"DBName\">" + DB + "</entry>\n</config>\n").getBytes(StandardCharsets.UTF_8));
        TestSupport.createDatabase(DB, "sql/dosis.sql");
        update(new String(Files.readAllBytes(Paths.get("src/test/resources/pmisinterface/releases.sql")),
                StandardCharsets.UTF_8).replace("@DIR@", DIR.getPath()));

        h2 = Server.createTcpServer("-tcp", "-tcpPort", "27005", "-ifNotExists").start();
        try (Connection c = DriverManager.getConnection(EXTDB, "sa", ""); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE rx_status (rx_number varchar(20) PRIMARY KEY, status varchar(20), "
                    + "received_at datetime, filled_at datetime)");
            st.execute("INSERT INTO rx_status (rx_number, status) VALUES ('RX9001', 'NEW')");
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 27006), 0);
        http.createContext("/status", ex -> {
            restBodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{\"ok\":\"yes\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        http.start();
        ftp = new FakeFtpServer();
        ftp.setServerControlPort(27009);
        ftp.addUserAccount(new UserAccount("dosis", "ftp", "/"));
        ftp.setFileSystem(new UnixFakeFileSystem());
        ftp.getFileSystem().add(new DirectoryEntry("/inbox"));
        ftp.start();
        hl7Host = host(27007, "\u001c\r", ACK);
        jsonHost = host(27008, "\r", "{\"ack\":\"OK\"}\u0003");
        forwardPeer = host(27004, "\u001c\r\r", ACK);
        releaseHost = new ServerSocket(27002);

        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "-s", "-cfgdir", DIR + "/etc/")
                .redirectErrorStream(true).redirectOutput(TestSupport.log("pmisrelease"));
        pb.environment().put("DOSIS_INSTALL_ROOT", DIR.getPath()); // the FTP upload's temporary files
        pmis = pb.start();
        waitRows("SELECT string_agg(s.tag, ',' ORDER BY i.id) FROM pms.interfaces i JOIN pms.interface_states s ON "
                + "s.id = i.interface_state_id", "READY,READY,READY,READY\n");
        assertTrue(send(27001, ORDER).contains("MSA|AA|CTRL001||RX9001|"));
    }

    @AfterClass
    public static void stopInterface() throws Exception {
        TestSupport.stop(pmis);
        for (Closeable c : servers) {
            c.close();
        }
        if (releaseHost != null) {
            releaseHost.close();
        }
        if (http != null) {
            http.stop(0);
        }
        if (ftp != null) {
            ftp.stop();
        }
        if (h2 != null) {
            h2.stop();
        }
    }

    /** A host on a local port: keeps each message it gets (up to end) and answers it with reply. */
    private static BlockingQueue<String> host(int port, String end, String reply) throws IOException {
        ServerSocket server = new ServerSocket(port);
        servers.add(server);
        BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(5000);
                    for (String msg = read(s.getInputStream(), end); !msg.isEmpty(); msg = read(s.getInputStream(), end)) {
                        got.add(msg);
                        if (!msg.endsWith(end)) {
                            break;
                        }
                        s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                    }
                } catch (IOException ex) {
                    // closed at the end of the tests
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return got;
    }

    /** Reads up to and with end, or what came in 10 s or until the connection closed or went quiet. */
    private static String read(InputStream in, String end) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + 10000;
        try {
            for (int b; !out.toString("ISO-8859-1").endsWith(end) && System.currentTimeMillis() < deadline
                    && (b = in.read()) >= 0; ) {
                out.write(b);
            }
        } catch (SocketTimeoutException ex) {
            // what came so far
        }
        return out.toString("ISO-8859-1");
    }

    private static String send(int port, String msg) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(30000);
            s.getOutputStream().write(msg.getBytes(StandardCharsets.ISO_8859_1));
            return read(s.getInputStream(), "\u001c\r");
        }
    }

    private static void update(String sql) throws Exception {
        try (Connection c = TestSupport.db(DB); Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    private static String query(String sql) throws Exception {
        return PmisInterfaceTest.query(DB, sql);
    }

    private static void waitRows(String sql, String expected) throws Exception {
        PmisInterfaceTest.waitRows(DB, sql, expected, 30000);
    }

    private static String extdb(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(EXTDB, "sa", ""); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }

    /** Queues a status of the order RX9001 and waits until its chain has sent it. */
    private static String report(String type) throws Exception {
        update("INSERT INTO pms.pms_release_queue (request_id, release_type) SELECT id, '" + type + "' FROM "
                + "pms.pms_requests WHERE rx_number = 'RX9001'");
        waitRows("SELECT count(*) FROM pms.pms_release_queue WHERE release_type = '" + type + "' AND released IS NOT "
                + "NULL", "1\n");
        return query("SELECT message FROM pms.pms_release_queue WHERE release_type = '" + type + "'");
    }

    @Test
    public void receivedOrderIsReportedToTheDatabaseAndTheHl7Host() throws Exception {
        String id = query("SELECT id FROM pms.pms_requests WHERE rx_number = 'RX9001'").trim();
        assertEquals("RX9001", extdb("SELECT rx_number FROM rx_status WHERE received_at IS NOT NULL"));
        assertEquals("\u000bMSH|^~\\&|DOSIS|PHARM|HIS|HOSP|||ORR^O02|" + id + "|P|2.3.1\rORC|OK|RX9001\r\u001c\r",
                hl7Host.poll(1, TimeUnit.SECONDS));
        assertEquals(ACK.substring(0, ACK.length() - 2) + "\n", query("SELECT message FROM pms.pms_release_queue "
                + "WHERE release_type = 'RECEIVED'"));
    }

    @Test
    public void completedOrderIsReportedToTheDatabaseAndByRest() throws Exception {
        report("COMPLETE");
        assertEquals("FILLED", extdb("SELECT status FROM rx_status WHERE filled_at IS NOT NULL"));
        assertEquals("{\"rx\":\"RX9001\",\"status\":\"FILLED\"}", restBodies.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void bypassedOrderIsWrittenToAFileAndSentAsJson() throws Exception {
        assertEquals("{\"ack\":\"OK\"}\n", report("BYPASS"));
        assertEquals("BYPASSED RX9001", new String(Files.readAllBytes(new File(DIR, "files/rx_RX9001.txt").toPath()),
                StandardCharsets.UTF_8));
        assertEquals("{\"rx\":\"RX9001\",\"status\":\"BYPASSED\"}\r", jsonHost.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void replenishmentIsUploadedByFtp() throws Exception {
        report("REPLENISHMENT");
        List<?> files = ftp.getFileSystem().listFiles("/inbox");
        assertEquals(1, files.size());
        FileEntry file = (FileEntry) files.get(0);
        assertTrue(file.getName(), file.getName().startsWith("dosis_"));
        assertEquals("REPLENISH RX9001", new String(file.createInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(0, new File(DIR, "tmp.out").list().length);
    }

    @Test
    public void replenishmentWaitsWhileTheFtpServerRefusesTheLogin() throws Exception {
        int files = ftp.getFileSystem().listFiles("/inbox").size();
        ftp.getUserAccount("dosis").setPassword("changed");
        String id = query("INSERT INTO pms.pms_release_queue (request_id, release_type) SELECT id, 'REPLENISHMENT' "
                + "FROM pms.pms_requests WHERE rx_number = 'RX9001' RETURNING id").trim();
        Thread.sleep(3000);
        String released = "SELECT released IS NOT NULL FROM pms.pms_release_queue WHERE id = " + id;
        assertEquals("f\n", query(released));
        ftp.getUserAccount("dosis").setPassword("ftp");
        waitRows(released, "t\n");
        assertEquals(files + 1, ftp.getFileSystem().listFiles("/inbox").size());
        // so that replenishmentIsUploadedByFtp finds only its own row and file
        update("DELETE FROM pms.pms_release_queue WHERE id = " + id);
        for (Object f : ftp.getFileSystem().listFiles("/inbox")) {
            ftp.getFileSystem().delete(((FileEntry) f).getPath());
        }
    }

    @Test
    public void hl7ReleaseIsReleasedWhenTheHostAcceptsIt() throws Exception {
        String id = query("SELECT pms.create_request(2)").trim();
        update("INSERT INTO pms.pms_release_queue (request_id, release_type, message) VALUES (" + id + ", 'HL7', "
                + "'<0x0B>MSH|^~\\&|DOSIS|PHARM|HIS|HOSP|||RDS^O13|R1|P|2.3.1<0x0D>ORC|RE|RX6001<0x0D><0x1C>')");
        String sent = "\u000bMSH|^~\\&|DOSIS|PHARM|HIS|HOSP|||RDS^O13|R1|P|2.3.1\rORC|RE|RX6001\r\u001c\r";
        String state = "SELECT s.tag FROM pms.pms_requests r JOIN pms.pms_request_states s ON s.id = r.request_state_id "
                + "WHERE r.id = " + id;
        releaseHost.setSoTimeout(20000);
        try (Socket s = releaseHost.accept()) {
            s.setSoTimeout(20000);
            assertEquals(sent, read(s.getInputStream(), "\u001c\r"));
            s.getOutputStream().write(ACK.replace("MSA|AA|", "MSA|AE|").getBytes(StandardCharsets.ISO_8859_1));
            Thread.sleep(2500);
            assertEquals("RECEIVED\n", query(state));
            assertEquals(sent, read(s.getInputStream(), "\u001c\r")); // sent again
            s.getOutputStream().write(ACK.getBytes(StandardCharsets.ISO_8859_1));
            waitRows(state, "RELEASED\n");
        }
    }

    @Test
    public void receivedOrderIsForwardedAndMarkedWhenAcked() throws Exception {
        String order = ORDER.replace("RX9001", "RX9101");
        assertTrue(send(27003, order).contains("MSA|AA|"));
        assertEquals(order + "\r", forwardPeer.poll(20, TimeUnit.SECONDS));
        waitRows("SELECT rx_number, forwarded FROM pms.pms_requests WHERE interface_id = 3", "RX9101|t\n");
    }

    @Test
    public void passwordOfTheReleaseTypeIsRead() throws Exception {
        TestSupport.waitFor(TestSupport.log("pmisrelease"), "DB_PASSWORD:******", 1000);
    }
}
