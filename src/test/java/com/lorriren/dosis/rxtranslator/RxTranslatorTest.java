/*
 * Runs the Rx translator as a separate process for each test and drives it through its real
 * channels: TCP servers with and without a length prefix, a polled folder, and a serial port
 * carried over TCP. cfg writes a config directory that names the site parser and channel 0, and
 * start launches the translator on it and waits for the parsers to load. Tests send orders with
 * send, hl7 and seg, then read the stored rows back from rxtranslator.vw_orders and related
 * tables. Several tests rewrite rxtranslator.xml while the translator runs, so later messages in
 * the same test must be handled by the newly named parser. Release tests complete a card with
 * completeCard and check what reaches a release database or a release host.
 */
package com.lorriren.dosis.rxtranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorriren.dosis.TestSupport;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Rx translator started by its main (standalone, -cfgdir of its own) with the site parsers in
 * etc/siteparsers: orders in through its channels, rows in rxtranslator.vw_orders, replies out.
 */
public class RxTranslatorTest {

    /**
     * Block start and end characters that frame every HL7 message built by hl7 and every reply
     * checked; CR ends each segment.
     */
    static final char SB = 0x0B, EB = 0x1C, CR = '\r';
    Process rx;
    /**
     * Set only by the test that needs a release database; tearDown stops it when it was started.
     */
    org.h2.tools.Server h2; // the pharmacy's MS SQL database (stand-in driver over H2)

    @BeforeClass
    public static void schema() throws Exception {
        TestSupport.loadSchema();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stop(rx);
        if (h2 != null) {
            h2.stop();
        }
    }

    /** A config dir target/rx/NAME/ holding rxtranslator.xml with parser and channel entries. */
    static File cfg(String name, String parser, String channels) throws Exception {
        // One directory per test name, reused across runs, so stale files must be overwritten or
        // removed below.
        File dir = new File("target/rx/" + name).getAbsoluteFile();
        new File(dir, "custom").mkdirs();
        Files.copy(new File("etc/dosisConfig.xml").toPath(), new File(dir, "dosisConfig.xml").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File("etc/rxtranslator_log4j.xml").toPath(), new File(dir, "rxtranslator_log4j.xml").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        File custom = new File("etc/custom/dosisConfig.xml");
        if (custom.exists()) {
            Files.copy(custom.toPath(), new File(dir, "custom/dosisConfig.xml").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // An earlier run may have left release overrides in custom/rxtranslator.xml; deleting it
        // keeps them out of tests that do not call writeCustom.
        new File(dir, "custom/rxtranslator.xml").delete();
        writeSettings(dir, parser, channels);
        return dir;
    }

    static void writeSettings(File dir, String parser, String channels) throws Exception {
        File f = new File(dir, "rxtranslator.xml");
        // The old modification time is kept so the rewritten file can be dated at least 2 s later.
        long before = f.lastModified();
        String xml = "<?xml version='1.0' encoding='UTF-8'?>\n<config name='rxtranslator'>\n"
                + e("ParserSourceDir", new File("etc").getAbsolutePath()) + e("ParserName", parser)
                + e("Testing Mode", "False") + e("Secondary DB IP Address", "NONE") + channels + "</config>\n";
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // Forces the new file to look newer even when it is rewritten within the same second or on
        // a coarse-grained clock.
        f.setLastModified(Math.max(System.currentTimeMillis(), before + 2000));
    }

    /** dir/custom/rxtranslator.xml holding entries, which override those of rxtranslator.xml. */
    static void writeCustom(File dir, String entries) throws Exception {
        Files.write(new File(dir, "custom/rxtranslator.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8'?>\n"
                + "<config name='rxtranslator'>\n" + entries + "</config>\n").getBytes(StandardCharsets.UTF_8));
    }

    static String e(String key, String value) {
        // Escapes angle brackets so values such as "<0x1C>" stay text inside the XML; e("k",
        // "<0x1C>") gives <entry key="k">&lt;0x1C&gt;</entry>.
        return "<entry key=\"" + key + "\">" + value.replace("<", "&lt;").replace(">", "&gt;") + "</entry>\n";
    }

    /** A TCP server channel 0; prefixed adds the 4-byte length prefix framing. */
    static String tcp(int port, boolean prefixed) {
        // Comm Type 1 goes with the IP-port keys here; other tests pair type 3 with folder keys
        // and type 2 with serial keys. The header length of 4 matches the 4-byte prefix written in
        // the prefixed test.
        return e("x_Comm Type0", "1") + e("x_Comm Direction0", "1") + e("x_IP Port0", "" + port)
                + e("x_MessageTerminator0", "<0x1C>") + e("x_BufferStart0", "") + e("x_BufferEnd0", "")
                + e("x_MessageLength0", "") + e("x_PrefixedString0", prefixed ? "TRUE" : "FALSE")
                + e("x_HeaderLength0", "4") + e("x_CharacterSetEncoding0", "DEFAULT");
    }

    /** Starts the translator and waits until its channels are open and its site parser is loaded. */
    Process start(File dir, String... jvmArgs) throws Exception {
        // Appends a private java.io.tmpdir after the caller's JVM options; start(dir, "-Dx=y")
        // passes ["-Dx=y", "-Djava.io.tmpdir=<dir>"].
        String[] args = java.util.Arrays.copyOf(jvmArgs, jvmArgs.length + 1);
        args[jvmArgs.length] = "-Djava.io.tmpdir=" + dir;
        Process p = TestSupport.start(dir.getName(), args,
                "com.lorriren.dosis.rxtranslator.Main", "-s", "-cfgdir", dir + "/");
        TestSupport.waitFor(TestSupport.log(dir.getName()), "Loaded siteparsers.", 60000);
        return p;
    }

    /** Sends msg + "\n" (as the Rx splitter does) and reads the reply up to its line end. */
    static String send(int port, String msg) throws Exception {
        // Retries refused connections every 200 ms for about 30 s in total (152 tries), since the
        // channel can open after the parser-loaded log line.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("localhost", port)) {
                s.setSoTimeout(20000);
                s.getOutputStream().write((msg + "\n").getBytes(StandardCharsets.ISO_8859_1));
                StringBuilder sb = new StringBuilder();
                InputStream in = s.getInputStream();
                // Stops at the first line feed or end of stream, so a reply that holds
                // CR-separated segments is returned whole.
                for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
                    sb.append((char) c);
                }
                return sb.toString();
            } catch (java.net.ConnectException ex) {
                if (i > 150) {
                    throw ex;
                }
                Thread.sleep(200);
            }
        }
    }

    static String hl7(String ctl, String... segs) {
        StringBuilder sb = new StringBuilder().append(SB)
                .append("MSH|^~\\&|HOSTRX|STORE1|DOSIS|FAC1|20260101120000||RDE^O11|" + ctl + "|P|2.5").append(CR);
        for (String s : segs) {
            sb.append(s).append(CR);
        }
        return sb.append(EB).toString();
    }

    static String one(String sql) throws Exception {
        try (Connection c = TestSupport.db(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static int trxid(String ack) {
        // The reply's second CR-separated segment must be MSA with AA; its fifth pipe field (index
        // 4) is parsed as the stored trxid.
        String msa = ack.split("\r")[1];
        assertTrue(ack, msa.startsWith("MSA|AA|"));
        return Integer.parseInt(msa.split("\\|")[4]);
    }

    @Test
    public void hl7OrderOverTcpIsStoredAndAckedWithItsTrxid() throws Exception {
        // The JDBC URL is rewritten by h2Url to reach the H2 TCP server started on port 25007 on
        // the next line.
        String rxDb = mssql.SqlServerDriver.h2Url("jdbc:sqlserver://localhost:25007;databaseName=Rx");
        h2 = org.h2.tools.Server.createTcpServer("-tcp", "-tcpPort", "25007", "-ifNotExists").start();
        Connection ms = java.sql.DriverManager.getConnection(rxDb, "sa", "sa");
        // One unpacked label and Rx row for RX1001; the release pass is expected to fill in their
        // packed-by and label-printed columns.
        ms.createStatement().execute("CREATE TABLE RxLabels (RxNo varchar(20), SeqNo int, packed datetime, packedby "
                + "varchar(20)); CREATE TABLE Rxs (RxNo varchar(20), Packed datetime, PackBy varchar(20), LabelPrintedBy "
                + "varchar(20), labelprinted varchar(5), LabelPrintedOn datetime);"
                + "INSERT INTO RxLabels (RxNo, SeqNo) VALUES ('RX1001', 1); INSERT INTO Rxs (RxNo) VALUES ('RX1001')");
        File dir = cfg("rx-hl7", "FrameworksHL7", tcp(25001, false));
        writeCustom(dir, e("Release DB IP Address", "localhost") + e("Release DB Port", "25007")
                + e("Release DB User", "sa") + e("Release DB Password", "sa"));
        rx = start(dir);
        String ack = send(25001, hl7("MSG0001", "PID|||12345||DOE^JOHN^Q||19500101|M|||1 MAIN ST^^TOWN^LA^71234",
                "PV1||I|WS1", "ORC|NW|1001", "TQ1|||BID|0800~2000", "TQ1|||QD|1200",
                "RXE||00000000400^JELLY BEAN 30 MG|||||||||||||RX1001", "RXD|||||||RX1001"));
        // The ack swaps sending and receiving application and facility relative to the order's MSH
        // and ends with the end-block character.
        assertTrue(ack, ack.startsWith(SB + "MSH|^~\\&|DOSIS|FAC1|HOSTRX|STORE1|") && ack.endsWith("" + EB));
        int id = trxid(ack);
        assertEquals("RX1001", one("SELECT rx_number FROM rxtranslator.vw_orders WHERE trxid = " + id));
        assertEquals("Initial Processing Done", one("SELECT order_status_description FROM interface.orders "
                + "JOIN interface.lu_order_status s ON order_status = s.id WHERE trxid = " + id));
        // Accepts either stored date form: the regex turns "01/01/1950" into "1950-01-01", and an
        // ISO date passes unchanged.
        assertEquals("1950-01-01", one("SELECT birth_date FROM interface.orders WHERE trxid = " + id).substring(0, 10)
                .replaceAll("(\\d\\d)/(\\d\\d)/(\\d{4})", "$3-$1-$2"));
        assertEquals("2", one("SELECT count(*) FROM interface.sigs WHERE order_trxid = " + id));
        assertTrue(Files.readString(new File(dir, "rxtranslator_messages.log").toPath()).contains("$$RAW$$"));

        // the card is filled: the next release pass (every 30 s) marks it packed in the pharmacy's database
        completeCard(id);
        // Waits up to 250 × 200 ms = 50 s, long enough to cover one full 30-second release pass.
        for (int i = 0; i < 250 && one("SELECT released_timestamp FROM request_prescriptions WHERE interface_orders_id = "
                + id) == null; i++) {
            Thread.sleep(200);
        }
        ResultSet rs = ms.createStatement().executeQuery("SELECT packedby, PackBy, labelprinted FROM RxLabels, Rxs");
        assertTrue(rs.next());
        // Both tables hold one row each, so the cross join returns exactly that pair.
        assertEquals("DOSIS DOSIS True", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
    }

    /** The fill records of a completed card for order trxid (request order id = trxid). */
    static void completeCard(int id) throws Exception {
        try (Connection c = TestSupport.db()) {
            // Every key is the order trxid, which ties the completed order, its prescription, card
            // and fill records to that order.
            c.createStatement().execute("INSERT INTO request_orders (id, status_id) VALUES (" + id + ", (SELECT id FROM "
                    + "request_order_status WHERE description = 'Completed'));"
                    + "INSERT INTO request_prescriptions VALUES (" + id + ", " + id + ");"
                    + "INSERT INTO card_instance (id, request_order_id, card_number, opened_timestamp) VALUES "
                    + "(" + id + ", " + id + ", 1, now()); INSERT INTO request_fill (card_instance_id) VALUES (" + id + ")");
        }
    }

    @Test
    public void batchLineInPolledFolderIsStoredAndRefusedLineKept() throws Exception {
        File poll = new File("target/rx/rx-batch/poll").getAbsoluteFile();
        poll.mkdirs();
        File dir = cfg("rx-batch", "FrameworksBatch", e("x_Comm Type0", "3") + e("x_FileParse Directory0", poll.getPath())
                + e("x_FileParse Extension0", "hl7") + e("x_FileParse Poll Interval0", "1000")
                + e("x_FileParse Send Single Record0", "TRUE") + e("x_MessageTerminator0", "<0x0A>")
                + e("x_BufferStart0", "") + e("x_BufferEnd0", "") + e("x_MessageLength0", "")
                + e("x_PrefixedString0", "FALSE") + e("x_CharacterSetEncoding0", "DEFAULT"));
        rx = start(dir);
        // A single batch record of 108 pipe-joined fields, empty except field 0 (the rx number)
        // and field 4, read back below as pat_last_name.
        String[] f = new String[108];
        java.util.Arrays.fill(f, "");
        f[0] = "RXB1";
        f[4] = "BATCH";
        File good = new File(poll, "order1.hl7"), bad = new File(poll, "order2.hl7");
        Files.write(good.toPath(), String.join("|", f).getBytes(StandardCharsets.UTF_8));
        // The second file differs only by its empty rx number, which the parser refuses.
        f[0] = "";
        Files.write(bad.toPath(), String.join("|", f).getBytes(StandardCharsets.UTF_8));
        TestSupport.waitFor(TestSupport.log("rx-batch"), "RX-TRACE: batch record refused", 60000);
        TestSupport.waitFor(TestSupport.log("rx-batch"), "RX-TRACE: Rx RXB1 processed successfully", 60000);
        // Leaves time after the success log line for the row to be committed and the processed
        // file to be moved away.
        Thread.sleep(2000);
        assertEquals("BATCH", one("SELECT pat_last_name FROM rxtranslator.vw_orders WHERE rx_number = 'RXB1'"));
        // A stored file is removed from the folder, and a refused one is renamed with .ERRORED.1
        // instead.
        assertTrue(!good.exists() && new File(poll, "order2.hl7.ERRORED.1").exists());
    }

    @Test
    public void testNotifyAndParserNameChangeTakeTheNewParser() throws Exception {
        File dir = cfg("rx-reload", "FrameworksHL7", tcp(25002, false));
        rx = start(dir);
        // The new parser name is written while the translator runs, and the NOTIFY below makes it
        // run its test message and take that parser.
        writeSettings(dir, "QS1HL7", tcp(25002, false));
        try (Connection c = TestSupport.db()) {
            c.createStatement().execute("NOTIFY parsertest");
        }
        TestSupport.waitFor(TestSupport.log("rx-reload"), "Result of test message is:", 60000);
        int id = trxid(send(25002, hl7("QS0001",
                "PID||UPI432|12345^^^QS1|23456^^^QS1|SMITH^JOHN^Q||19750102|M|||1 MAIN ST^^ANYTOWN^LA^71234",
                "ORC|NW|123456|123456|LBL^L1~PG^AA|801^1^1|N|||20260101120000|TT^Test Tech^Tech|RPH|DP7654321^PEPPER"
                        + "^DOCTOR^MD|||20260101|||WKS1||||||4321 FIRST ST^^YOURTOWN^LA^72345",
                "RXE|30^^D30^^12/27^1|00000000500^TIC TACS 1 MG^NDC^^TIC TACS 1 MG|30||EA|TAB|Take as needed||N|||0|"
                        + "DP7654321|Y|S77|0|00|20260101120000|||1^23^AUL~2^32^AUL|||||||||TR|",
                "ZAP|2|PRX23452||||TEVA^ORANGE^SWEET^CAPSULE^CAPSULE^Imprint|")));
        // These values come from the new parser's handling of this message, so they show the
        // parser switch took effect.
        assertEquals("77", one("SELECT rx_number FROM rxtranslator.vw_orders WHERE trxid = " + id));
        assertEquals("EOM", one("SELECT month_end_type FROM rxtranslator.vw_orders WHERE trxid = " + id));
    }

    @Test
    public void pdxOrderOverPrefixedSocketGetsRxrResponse() throws Exception {
        File dir = cfg("rx-pdx", "PDX", tcp(25003, true));
        rx = start(dir);
        byte[] msg = ("MSH|HOST|DOSIS|2026010112000000|0|1000|1000|TXN|NEW|\rTXD|S1|PDX42|0|00000000600|MINT 5 MG|60|30|ROE^ANN"
                + "|||||||REF9|\r").getBytes(StandardCharsets.UTF_8);
        try (Socket s = new Socket("localhost", 25003)) {
            s.setSoTimeout(20000);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // DataOutputStream writes the length as a 4-byte big-endian int before the body, and
            // the reply is framed the same way.
            out.writeInt(msg.length);
            out.write(msg);
            java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
            byte[] resp = new byte[in.readInt()];
            in.readFully(resp);
            String r = new String(resp, StandardCharsets.UTF_8);
            // The reply swaps the two MSH party fields and echoes the order's store, rx number and
            // reference in its RSP segment.
            assertTrue(r, r.startsWith("MSH|DOSIS|HOST|") && r.contains("\rRSP|S1|PDX42|0|NEW|OK|REF9|DOSIS|I|"));
        }
        assertEquals("ROE", one("SELECT pat_last_name FROM rxtranslator.vw_orders WHERE rx_number = 'PDX42'"));
    }

    /** HL7 segment NAME with the given fields at their positions (position, value, position, value, ...). */
    static String seg(String name, Object... posValue) {
        // The array length comes from the second-to-last argument, so the last position given must
        // be the largest. seg("PID", 5, "A", 11, "B") makes 12 fields: PID, A at 5 and B at 11,
        // with the rest empty.
        String[] f = new String[(Integer) posValue[posValue.length - 2] + 1];
        java.util.Arrays.fill(f, "");
        f[0] = name;
        for (int i = 0; i < posValue.length; i += 2) {
            f[(Integer) posValue[i]] = (String) posValue[i + 1];
        }
        return String.join("|", f);
    }

    /** A release host on host: each HL7 message it gets goes to got, and it answers with MSA code ackCode. */
    static void releaseHost(java.net.ServerSocket host, String ackCode, java.util.function.Consumer<String> got) {
        Thread t = new Thread(() -> {
            // Serves a single connection. Bytes are cast straight to chars, and a message is
            // complete at an end-block character once MSH has been seen.
            try (Socket c = host.accept()) {
                StringBuilder msg = new StringBuilder();
                for (int b = c.getInputStream().read(); b != -1; b = c.getInputStream().read()) {
                    msg.append((char) b);
                    if (b == EB && msg.toString().contains("MSH")) {
                        got.accept(msg.toString());
                        // The ack carries ackCode in MSA, so "AA" or "AE" decides how the
                        // translator treats the release.
                        c.getOutputStream().write((SB + "MSH|^~\\&|QS1|||\rMSA|" + ackCode + "|1\r" + EB).getBytes());
                        msg.setLength(0);
                    }
                }
            } catch (Exception ex) { }
        });
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void newtechHbsAndQs1OtvOrdersAreStoredAndOtvReleasesGoToTheHost() throws Exception {
        StringBuilder sent = new StringBuilder();
        try (java.net.ServerSocket host = new java.net.ServerSocket(25006)) {
            releaseHost(host, "AA", msg -> {
                // sent is written by the release-host thread and read by the test thread, so both
                // sides lock on host.
                synchronized (host) {
                    sent.append(msg);
                }
            });
            File dir = cfg("rx-kinds", "NewtechHL7", tcp(25005, false));
            rx = start(dir);
            int id = trxid(send(25005, hl7("NT01", seg("PID", 5, "DOE^JANE", 11, "12 ELM ST^SPRINGFIELD^ILLINOIS^62701"),
                    seg("ORC", 1, "NW", 12, "DEA1^WELBY^MARCUS"),
                    seg("RXE", 1, "30^^D30^20260101^^N", 2, "00000000700^LEMON DROP 10 MG", 7, "^TAKE ONE DAILY",
                            15, "NT500", 16, "2", 17, "0", 21, "^W1~^W2"),
                    seg("ZMA", 1, "C2", 3, "ACME^YELLOW^LEMON^ROUND^^LD10", 7, "20301231"))));
            // The expected IL comes from the spelled-out state in the PID address.
            assertEquals("NT500 IL 30", one("SELECT rx_number || ' ' || pat_state || ' ' || days FROM "
                    + "rxtranslator.vw_orders WHERE trxid = " + id));
            // Both warnings in the RXE field ("^W1~^W2") must be stored as separate labels.
            assertEquals("W1,W2", one("SELECT string_agg(short_name, ',' ORDER BY short_name) FROM "
                    + "rxtranslator.vw_warn_labels WHERE order_trxid = " + id));

            // The parser is switched by rewriting the settings only, with no NOTIFY, and the next
            // message on the same port must be handled by the new one.
            writeSettings(dir, "HBS", tcp(25005, false));
            // A fixed-width record of 1231 spaces with values written at fixed offsets; the
            // asserts below show the padded "00001234" stored as rx number 1234 and "00060" as
            // quantity 60.
            char[] r = new char[1231];
            java.util.Arrays.fill(r, ' ');
            String[][] hbs = { { "0", "20260101" }, { "16", "CHERRY 10 MG" }, { "46", "00000000900" }, { "70", "BLOGGS" },
                { "105", "00001234" }, { "121", "00060" }, { "126", "030" }, { "169", "TAKE 1 TWICE DAILY" } };
            for (String[] v : hbs) {
                v[1].getChars(0, v[1].length(), r, Integer.parseInt(v[0]));
            }
            // This parser answers with the bare reply "00" instead of an HL7 ack.
            assertEquals("00", send(25005, "\n" + new String(r) + EB));
            assertEquals("BLOGGS 60", one("SELECT pat_last_name || ' ' || quantity FROM rxtranslator.vw_orders "
                    + "WHERE rx_number = '1234'"));

            // Release settings go into the custom file, which overrides rxtranslator.xml and
            // survives the writeSettings on the next line.
            writeCustom(dir, e("Release IP Address", "localhost") + e("Release IP Port", "25006")
                    + e("Release Check Interval", "1000"));
            writeSettings(dir, "QS1OTV", tcp(25005, false));
            id = trxid(send(25005, hl7("OTV1", seg("PID", 3, "P100", 5, "ROE^RAY"), seg("PV1", 3, "12^B^^FAC7"),
                    seg("ORC", 1, "NW", 7, "^QD&0800", 10, "RJ^JONES"),
                    seg("RXE", 2, "^MINT 5 MG^MINT^^00000000800", 7, "TAKE ONE DAILY", 10, "^30", 15, "S900", 16, "0"),
                    seg("ZMT", 7, "30", 13, "202601011200"), seg("ZM2", 1, "MINT", 3, "A1^A2"), seg("ZRX", 5, "1A"))));
            assertEquals("S900 30 00000000800", one("SELECT rx_number || ' ' || quantity || ' ' || drug_number FROM "
                    + "rxtranslator.vw_orders WHERE trxid = " + id));
            completeCard(id);
            String released = "SELECT released_timestamp FROM request_prescriptions WHERE interface_orders_id = " + id;
            // Waits up to 20 s; the release check interval set above is 1000 ms.
            for (int i = 0; i < 100 && one(released) == null; i++) {
                Thread.sleep(200);
            }
            assertTrue(one(released) != null);
            synchronized (host) {
                assertTrue(sent.toString(), sent.toString().contains("PID|||||ROE||") && sent.toString().contains("|S900|"));
            }
        }
    }

    @Test
    public void hl7OrderOverSerialPortIsAcked() throws Exception {
        try (java.net.ServerSocket line = new java.net.ServerSocket(25008)) {
            File dir = cfg("rx-serial", "FrameworksHL7", e("x_Comm Type0", "2") + e("x_Comm Port0", "/dev/ttyRX0")
                    + e("x_Baud Rate0", "9600") + e("x_Parity0", "NONE") + e("x_Data Bits0", "8") + e("x_Stop Bits0", "1")
                    + e("x_Flow Control0", "NONE") + e("x_MessageTerminator0", "<0x1C>") + e("x_BufferStart0", "")
                    + e("x_BufferEnd0", "") + e("x_MessageLength0", "") + e("x_PrefixedString0", "FALSE")
                    + e("x_CharacterSetEncoding0", "DEFAULT"));
            // The property ties the serial port named in the config to localhost:25008, where this
            // test accepts the translator's connection as the far end of the line.
            rx = start(dir, "-Dgnu.io.tcp./dev/ttyRX0=25008");
            line.setSoTimeout(30000);
            try (Socket port = line.accept()) {
                port.setSoTimeout(20000);
                port.getOutputStream().write(hl7("SER01", "PID|||9||SERIAL^SAM", "ORC|NW|1", "TQ1|||QD|0800",
                        "RXE||00000000400^JELLY BEAN 30 MG|||||||||||||RXS9", "RXD|||||||RXS9").getBytes(StandardCharsets.ISO_8859_1));
                StringBuilder sb = new StringBuilder();
                // The reply is read up to the end-block character, which is dropped, so trxid sees
                // only the segments.
                for (int c = port.getInputStream().read(); c != -1 && c != EB; c = port.getInputStream().read()) {
                    sb.append((char) c);
                }
                int id = trxid(sb.toString());
                assertEquals("SERIAL", one("SELECT pat_last_name FROM rxtranslator.vw_orders WHERE rx_number = 'RXS9' "
                        + "AND trxid = " + id));
            }
        }
    }

    @Test
    public void hbsRecordWithoutLeadingLineFeedIsStored() throws Exception {
        File dir = cfg("rx-hbs", "HBS", tcp(25009, false));
        rx = start(dir);
        char[] r = new char[1231];
        java.util.Arrays.fill(r, ' ');
        String[][] hbs = { { "0", "20260101" }, { "16", "CHERRY 10 MG" }, { "46", "00000000900" }, { "70", "NOLF" },
            { "105", "00005678" }, { "121", "00060" }, { "126", "030" }, { "169", "TAKE 1 TWICE DAILY" } };
        for (String[] v : hbs) {
            v[1].getChars(0, v[1].length(), r, Integer.parseInt(v[0]));
        }
        // The same fixed-width layout as in the earlier test, sent without a leading line feed;
        // the newest matching row is checked because this rx number can repeat across runs.
        assertEquals("00", send(25009, new String(r) + EB));
        assertEquals("NOLF", one("SELECT pat_last_name FROM rxtranslator.vw_orders WHERE rx_number = '5678' "
                + "ORDER BY trxid DESC"));
    }

    @Test
    public void otvReleaseRefusedByTheHostStaysUnreleasedAndIsSentAgain() throws Exception {
        String rxNo = "S" + System.nanoTime() % 100000000;
        // A one-element array serves as a counter the release-host lambda can change; both threads
        // lock on it.
        int[] sent = new int[1];
        try (java.net.ServerSocket host = new java.net.ServerSocket(25010)) {
            // The host answers AE, so each release is refused.
            releaseHost(host, "AE", msg -> {
                synchronized (sent) {
                    sent[0] += msg.contains("|" + rxNo + "|") ? 1 : 0;
                }
            });
            File dir = cfg("rx-otv-nack", "QS1OTV", tcp(25011, false));
            writeCustom(dir, e("Release IP Address", "localhost") + e("Release IP Port", "25010")
                    + e("Release Check Interval", "1000"));
            rx = start(dir);
            int id = trxid(send(25011, hl7("OTV2", seg("PID", 3, "P101", 5, "ROE^RAY"), seg("PV1", 3, "12^B^^FAC7"),
                    seg("ORC", 1, "NW", 7, "^QD&0800", 10, "RJ^JONES"),
                    seg("RXE", 2, "^MINT 5 MG^MINT^^00000000800", 7, "TAKE ONE DAILY", 10, "^30", 15, rxNo, 16, "0"),
                    seg("ZMT", 7, "30", 13, "202601011200"), seg("ZM2", 1, "MINT", 3, "A1^A2"), seg("ZRX", 5, "1A"))));
            completeCard(id);
            for (int i = 0; i < 100; i++) {
                synchronized (sent) {
                    // At least two sends of this rx number show that the refused release was sent
                    // again, not dropped.
                    if (sent[0] >= 2) {
                        break;
                    }
                }
                Thread.sleep(200);
            }
            synchronized (sent) {
                assertTrue("release sent " + sent[0] + " times", sent[0] >= 2);
            }
            // Since every release was refused, the prescription must still have no release
            // timestamp.
            assertEquals(null, one("SELECT released_timestamp FROM request_prescriptions WHERE interface_orders_id = "
                    + id));
        }
    }
}
