package com.lorriren.dosis.pmisinterface;

import com.lorriren.dosis.TestSupport;
import com.lorriren.dosis.pmisinterface.parser.HL7.Message;
import com.lorriren.dosis.pmisinterface.parser.HL7.MessageDelimiters;
import com.lorriren.dosis.pmisinterface.data.ExtdbRequestData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The pharmacy-system interface started by its main with the test interfaces of pmisinterface/interfaces.sql
 * (one per inbound kind): orders sent through each channel end as requests, data rows and work orders.
 */
public class PmisInterfaceTest {

    private static final File DIR = new File("target/pmis").getAbsoluteFile();
    private static final String EXTDB = "jdbc:sqlserver://127.0.0.1:24004;databaseName=pharmacy";
    private static final String HL7 = "\u000bMSH|^~\\&|HIS|HOSP|DOSIS|PHARM|20240101120000||RDE^O11|CTRL001|P|2.3.1\r"
            + "PID|1||PAT123||DOE^JOHN\rORC|NW|RX5001\rRXE|1|NDC777^ASPIRIN\r\u001c\r";
    private static Process pmis;
    private static Server h2;
    private static ServerSocket host;
    private static ServerSocket serialEnd; // the far end of the serial port /dev/ttyS1 (serial driver stand-in)

    @BeforeClass
    public static void startInterface() throws Exception {
        TestSupport.loadSchema();
        for (String d : new String[] {"csv", "pos", "xml", "drug"}) {
            new File(DIR, d + "/errors").mkdirs();
        }
        String data = new String(Files.readAllBytes(Paths.get("src/test/resources/pmisinterface/interfaces.sql")),
                StandardCharsets.UTF_8).replace("@DIR@", DIR.getPath());
        try (Connection c = TestSupport.db(); Statement st = c.createStatement()) {
            st.execute(data);
        }
        h2 = Server.createTcpServer("-tcp", "-tcpPort", "24004", "-ifNotExists").start();
        try (Connection c = DriverManager.getConnection(EXTDB, "sa", ""); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE orders_out (id int PRIMARY KEY, rx_number varchar(20), drug varchar(20), "
                    + "picked int DEFAULT 0)");
            st.execute("INSERT INTO orders_out (id, rx_number, drug) VALUES (1, 'RX8001', 'NDC1'), (2, 'RX8002', 'NDC2')");
        }
        host = new ServerSocket(24003);
        serialEnd = new ServerSocket(28001);
        pmis = TestSupport.start("pmisinterface", new String[] {"-Dgnu.io.tcp./dev/ttyS1=28001"}, Main.class.getName(),
                "-s", "-cfgdir", TestSupport.CFG_DIR);
        waitRows("SELECT count(*) FROM pms.interfaces WHERE interface_state_id IS NOT NULL", "10\n");
    }

    @AfterClass
    public static void stopInterface() throws Exception {
        TestSupport.stop(pmis);
        if (host != null) {
            host.close();
        }
        if (serialEnd != null) {
            serialEnd.close();
        }
        if (h2 != null) {
            h2.stop();
        }
    }

    private static String query(String sql) throws Exception {
        return query(TestSupport.config().getDBName(), sql);
    }

    /** The query's rows, one line each, columns joined by "|". */
    static String query(String db, String sql) throws Exception {
        try (Connection c = TestSupport.db(db); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                sb.append('\n');
            }
            return sb.toString();
        }
    }

    private static void waitRows(String sql, String expected) throws Exception {
        waitRows(TestSupport.config().getDBName(), sql, expected, 20000);
    }

    /** Waits until the query gives the expected rows. */
    static void waitRows(String db, String sql, String expected, long timeoutMs) throws Exception {
        String rows = "";
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; Thread.sleep(300)) {
            rows = query(db, sql);
            if (rows.equals(expected)) {
                return;
            }
        }
        assertEquals(expected, rows);
    }

    private static String readUntil(InputStream in, String end) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String text = "";
        while (!text.endsWith(end)) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            out.write(b);
            text = out.toString("ISO-8859-1");
        }
        return text;
    }

    private static String send(int port, String msg, String end) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(15000);
            s.getOutputStream().write(msg.getBytes(StandardCharsets.ISO_8859_1));
            return readUntil(s.getInputStream(), end);
        }
    }

    private static void drop(String dir, String name, String text) throws Exception {
        File tmp = new File(DIR, dir + "/" + name + ".tmp");
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        assertTrue(tmp.renameTo(new File(DIR, dir + "/" + name)));
    }

    @Test
    public void startUpOpensEveryInterface() throws Exception {
        waitRows("SELECT i.tag, s.tag FROM pms.interfaces i JOIN pms.interface_states s ON s.id = i.interface_state_id"
                + " ORDER BY i.id", "HL7IN|READY\nJSONIN|READY\nCSVIN|READY\nPOSIN|READY\nXMLIN|READY\nHL7CLI|READY\n"
                + "EXTDB|READY\nSERIALIN|READY\nDRUGIN|READY\nSERIALOFF|INACTIVE\n");
        assertEquals("1|Listening on port...24001\n2|Listening on port...24002\n",
                query("SELECT interface_id, action FROM pms.interface_action WHERE action LIKE 'Listening%' ORDER BY 1"));
    }

    @Test
    public void hl7OrderIsStoredAndAcked() throws Exception {
        String ack = send(24001, HL7, "\u001c\r");
        assertTrue(ack, ack.startsWith("\u000bMSH|^~\\&|HOST APP|HOST SYS|DOSIS|EXAMPLECO|"));
        assertTrue(ack, ack.endsWith("||ACK|CTRL001|P|2.3.1|||||US|ASCII|EN^ENGLISH||\rMSA|AA|CTRL001||RX5001|\r\u001c\r"));
        assertEquals("TRANSLATED|f|27|1\n", query("SELECT s.tag, r.is_malformed, (SELECT count(*) FROM "
                + "pms.pms_request_data d WHERE d.request_id = r.id), (SELECT count(*) FROM orders.workorders w WHERE "
                + "w.pms_request_id = r.id) FROM pms.pms_requests r JOIN pms.pms_request_states s ON s.id = "
                + "r.request_state_id WHERE r.rx_number = 'RX5001'"));
        assertEquals(HL7 + "\n", query("SELECT raw FROM pms.pms_request_raw w JOIN pms.pms_requests r ON r.id = "
                + "w.request_id WHERE r.rx_number = 'RX5001'").replace("<0x0B>", "\u000b").replace("<0x0D>", "\r")
                .replace("<0x1C>", "\u001c"));

        String nack = send(24001, "\u000bHELLO\r\u001c\r", "\u001c\r");
        assertTrue(nack, nack.contains("\rMSA|AE|"));
        waitRows("SELECT count(*) FROM pms.pms_requests WHERE interface_id = 1 AND is_malformed", "1\n");
    }

    @Test
    public void hl7OrderWithoutTheTagOfTheFirstAcceptanceLookupIsStored() throws Exception {
        String ack = send(24001, HL7.replace("RX5001", "RX5002"), "\u001c\r");
        assertTrue(ack, ack.contains("\rMSA|AA|CTRL001||RX5002|"));
        assertEquals("1\n", query("SELECT count(*) FROM pms.pms_requests r JOIN orders.workorders w ON "
                + "w.pms_request_id = r.id WHERE r.rx_number = 'RX5002'"));
    }

    @Test
    public void jsonOrderGetsTheAckOfTheDatabase() throws Exception {
        String ack = send(24002, "<{\"rx\":{\"number\":\"RX4001\"},\"patient\":{\"name\":\"DOE^JOHN\"},"
                + "\"qty\":30,\"drug\":\"NDC999\"}>\n", "\n");
        String id = query("SELECT id FROM pms.pms_requests WHERE rx_number = 'RX4001'").trim();
        assertEquals("{\"ack\":\"ACK\",\"rx\":\"RX4001\",\"pms_id\":\"" + id + "\"}\n", ack);
        assertEquals("drug|NDC999\npatient.name|DOE^JOHN\nqty|30\nrx.number|RX4001\n",
                query("SELECT m.mapping, d.attr_value FROM pms.pms_request_data d JOIN pms.data_tag_maps m ON "
                + "m.id = d.data_tag_map_id WHERE d.request_id = " + id + " ORDER BY 1"));
    }

    @Test
    public void hl7WithoutSegmentTerminatorsKeepsRepeatedOrders() throws Exception {
        MessageDelimiters delimiters = new MessageDelimiters();
        delimiters.setSegmentDelimitersMissing(true);
        Message message = new Message(delimiters);
        message.parse("MSH|^~\\&|HIS|HOSP|DOSIS|PHARM|20240101120000||RDE^O11|CTRL002|P|2.3.1|ORC|NW|RX5101|"
                + "RXE|1|NDC1|ORC|NW|RX5102|RXE|1|NDC2|");
        HashMap<String, String> data = new HashMap<>();
        message.createDataMap(data);
        assertEquals("RX5101", data.get("ORC.2.0.0.0-0-1"));
        assertEquals("RX5102", data.get("ORC.2.0.0.0-0-2"));
    }

    @Test
    public void serialOrderIsStoredAndAcked() throws Exception {
        serialEnd.setSoTimeout(20000);
        try (Socket s = serialEnd.accept()) {
            s.setSoTimeout(15000);
            s.getOutputStream().write("<{\"rx\":{\"number\":\"RX6001\"},\"drug\":\"NDC666\"}>\n".getBytes(StandardCharsets.UTF_8));
            String ack = readUntil(s.getInputStream(), "\n");
            String id = query("SELECT id FROM pms.pms_requests WHERE interface_id = 8 AND rx_number = 'RX6001'").trim();
            assertEquals("{\"ack\":\"ACK\",\"rx\":\"RX6001\",\"pms_id\":\"" + id + "\"}\n", ack);
            assertEquals("<{\"rx\":{\"number\":\"RX6001\"},\"drug\":\"NDC666\"}>\n", query("SELECT raw FROM "
                    + "pms.pms_request_raw WHERE request_id = " + id));
        }
    }

    @Test
    public void droppedFilesBecomeRequests() throws Exception {
        drop("csv", "a.csv", "RX_NUMBER|FILL|PATIENT|DRUG\nRX2001|0|SMITH^ANN|NDC333\nRX2002|1|JONES^BOB|NDC444\n");
        drop("pos", "a.txt", "RX300101SMITH     NDC555\n");
        drop("xml", "a.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Order><OrderNumber>ORD5</OrderNumber>"
                + "<PkgNum>7</PkgNum><MedItem><MedCd>NDC1</MedCd><Sig>0800~1;TAKE WITH FOOD</Sig></MedItem>"
                + "<MedItem><MedCd>NDC2</MedCd></MedItem></Order>\n");
        drop("pos", "bad.txt", "RX3\n");
        waitRows("SELECT r.interface_id, r.rx_number, r.fill_instance FROM pms.pms_requests r JOIN orders.workorders w "
                + "ON w.pms_request_id = r.id WHERE r.interface_id IN (3, 4, 5) ORDER BY 2",
                "5|ORD5-7-NDC1|0\n5|ORD5-7-NDC2|0\n3|RX2001|0\n3|RX2002|1\n4|RX3001|1\n");
        waitRows("SELECT count(*) FROM pms.interface_action a JOIN pms.interface_action_types t ON "
                + "t.id = a.interface_action_type_id WHERE t.tag = 'INTERFACE_SUCCESS_FILE_CLOSED' "
                + "AND a.interface_id IN (3, 4, 5)", "4\n");
        assertEquals("Sig.1.0|0800\nSig.1.1|1\nSig.2.0|TAKE WITH FOOD\n", query("SELECT m.mapping, d.attr_value FROM "
                + "pms.pms_request_data d JOIN pms.data_tag_maps m ON m.id = d.data_tag_map_id JOIN pms.pms_requests r ON "
                + "r.id = d.request_id WHERE r.rx_number = 'ORD5-7-NDC1' AND m.mapping LIKE 'Sig%' ORDER BY 1"));
        assertTrue(new File(DIR, "pos/errors/bad.txt.1").exists());
        for (String f : new String[] {"csv/a.csv", "pos/a.txt", "pos/bad.txt", "xml/a.xml"}) {
            assertTrue(f, !new File(DIR, f).exists());
        }
    }

    @Test
    public void drugFileFillsTheDrugLookup() throws Exception {
        String rows = "SELECT drug_key, tags, tag_values FROM pms.pms_drug_data_lookup WHERE interface_id = 9 "
                + "ORDER BY 1";
        drop("drug", "a.csv", "NDC333|ASPIRIN|81MG\nNDC444|IBUPROFEN|200MG\n");
        waitRows(rows, "NDC333|{NDC,DRUG_NAME,STRENGTH}|{NDC333,ASPIRIN,81MG}\n"
                + "NDC444|{NDC,DRUG_NAME,STRENGTH}|{NDC444,IBUPROFEN,200MG}\n");
        drop("drug", "b.csv", "NDC333|ASPIRIN|81MG\nNDC444|IBUPROFEN|400MG\n");
        waitRows(rows, "NDC333|{NDC,DRUG_NAME,STRENGTH}|{NDC333,ASPIRIN,81MG}\n"
                + "NDC444|{NDC,DRUG_NAME,STRENGTH}|{NDC444,IBUPROFEN,400MG}\n");
    }

    @Test
    public void socketClientParsesWhatTheHostSends() throws Exception {
        host.setSoTimeout(20000);
        try (Socket s = host.accept()) {
            s.getOutputStream().write(HL7.replace("RX5001", "RX7001").getBytes(StandardCharsets.ISO_8859_1));
            waitRows("SELECT r.rx_number FROM pms.pms_requests r JOIN orders.workorders w ON w.pms_request_id = r.id "
                    + "WHERE r.interface_id = 6", "RX7001\n");
            Thread.sleep(3000); // three timer ticks
            assertEquals("1\n", query("SELECT count(*) FROM pms.pms_requests WHERE interface_id = 6"));
        }
    }

    @Test
    public void externalDatabaseRowsBecomeRequests() throws Exception {
        waitRows("SELECT r.rx_number, d.attr_value FROM pms.pms_requests r JOIN orders.workorders w ON "
                + "w.pms_request_id = r.id JOIN pms.pms_request_data d ON d.request_id = r.id JOIN pms.data_tag_maps m "
                + "ON m.id = d.data_tag_map_id WHERE r.interface_id = 7 AND m.mapping = 'drug' ORDER BY 1",
                "RX8001|NDC1\nRX8002|NDC2\n");
        try (Connection c = DriverManager.getConnection(EXTDB, "sa", ""); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT count(*) FROM orders_out WHERE picked = 1")) {
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
    }

    @Test
    public void fieldMissingFromTheExternalRowLeavesTheOtherFieldsInPlace() {
        ExtdbRequestData request = new ExtdbRequestData();
        request.put("extdb_fields", "{id,rx_number,drug}");
        request.put("d2db_fields", "{order_id,rx,drug_code}");
        request.put("d2db_sql", "SELECT pms.take_order($order_id, '$rx', '$drug_code')");
        ExtdbRequestData row = new ExtdbRequestData();
        row.put("id", "1");
        row.put("drug", "NDC1");
        assertEquals("SELECT pms.take_order(1, '$rx', 'NDC1')",
                request.formatDbSql(row, "extdb_fields", "d2db_fields", "d2db_sql"));
    }

    @Test
    public void developerProgramsPrintTheirResults() throws Exception {
        String pkg = "com.lorriren.dosis.pmisinterface.parser.HL7.";
        String[] jvm = {"-Dlog4j.configuration=file:" + TestSupport.CFG_DIR + "pmisinterface_log4j.xml"};
        String[][] runs = {{"Test", "part[2]:cc{,cc", "part[9]:"}, {"TestPosition", "Position String:SEG1 is invalid!",
            "Subcomponent=2"}, {"HL7Ack", "Ack:", "Ack:"}};
        for (String[] run : runs) {
            Process p = TestSupport.start("pmis-" + run[0], jvm, pkg + run[0]);
            assertTrue(p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
            String out = TestSupport.waitFor(TestSupport.log("pmis-" + run[0]), run[1], 1000);
            assertTrue(out, out.contains(run[2]));
        }
    }
}
