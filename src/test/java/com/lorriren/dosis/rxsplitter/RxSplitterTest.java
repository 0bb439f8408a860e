/*
 * Runs the Rx splitter end to end against two live translator processes and checks how it routes
 * rows queued in trxlist. setUp builds the splitter's database and starts both translators once
 * for the class, and tearDownAll stops them. Each test writes the machines table, optionally
 * changes settings or machine-database rows, starts the splitter, queues orders and polls trxlist
 * until the splitter writes an answer. Each answer is compared with the trxid the chosen
 * translator stored in its own vw_orders. tearDown stops the splitter after every test, and the
 * translators stay up for the whole class.
 */
package com.lorriren.dosis.rxsplitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorriren.dosis.TestSupport;
import com.lorriren.dosis.util.data.DosisConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Rx splitter started by its main (-cfgdir etc/rxsplitter/, its own database from sql/rxsplitter.sql) with two
 * Rx translators running on ports 29001 and 29002 (machines 1 and 2 of each test): rows queued in trxlist, the
 * translator's answer read back from trxlist. A machine's database is the local "dosis" database.
 */
public class RxSplitterTest {

    /**
     * Config directory passed to every splitter run; setUp also reads the splitter's database name
     * from it.
     */
    static final String SPLITTER_CFG = "etc/rxsplitter/";
    /**
     * Shared by all tests: started once in setUp and stopped in tearDownAll. The test-local rx1
     * and rx2 strings in two tests shadow these names.
     */
    static Process rx1, rx2;
    static String db;
    /**
     * The splitter launched by the current test, stopped in tearDown.
     */
    Process splitter;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.loadSchema();
        // The splitter database is named by its own config, while the machines' database is always
        // "dosis" (see machineDb), so the two are reached through different connections.
        db = new DosisConfig(SPLITTER_CFG).getDBName();
        TestSupport.createDatabase(db, "sql/rxsplitter.sql");
        rx1 = translator("rxs-translator1", 29001);
        rx2 = translator("rxs-translator2", 29002);
        // Both translators must have loaded their site parsers before any test queues a row, or
        // the first answers could time out.
        TestSupport.waitFor(TestSupport.log("rxs-translator1"), "Loaded siteparsers.", 60000);
        TestSupport.waitFor(TestSupport.log("rxs-translator2"), "Loaded siteparsers.", 60000);
    }

    /** The machines' database: its name, "dosis", is fixed in the splitter. */
    static Connection machineDb() throws Exception {
        return TestSupport.db("dosis");
    }

    @AfterClass
    public static void tearDownAll() throws Exception {
        TestSupport.stop(rx1);
        TestSupport.stop(rx2);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stop(splitter);
    }

    /** An Rx translator (standalone, the FrameworksHL7 site parser) with a TCP server on port. */
    static Process translator(String name, int port) throws Exception {
        // Each translator gets its own directory, also used as java.io.tmpdir, so the two
        // processes share no files.
        File dir = new File("target/rxs/" + name).getAbsoluteFile();
        new File(dir, "custom").mkdirs();
        for (String f : new String[] { "dosisConfig.xml", "custom/dosisConfig.xml", "rxtranslator.xml",
            "rxtranslator_log4j.xml" }) {
            // Optional config files are copied only when present in etc, so a missing one is
            // skipped rather than failing the copy.
            if (new File("etc", f).exists()) {
                Files.copy(new File("etc", f).toPath(), new File(dir, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The custom rxtranslator.xml holds only the parser source directory and the channel-0
        // port, so 29001 and 29002 are the only differences between the two translators.
        Files.write(new File(dir, "custom/rxtranslator.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8'?>\n"
                + "<config name='rxtranslator'>\n<entry key=\"ParserSourceDir\">" + new File("etc").getAbsolutePath()
                + "</entry>\n<entry key=\"x_IP Port0\">" + port + "</entry>\n</config>\n").getBytes(StandardCharsets.UTF_8));
        return TestSupport.start(name, new String[] { "-Djava.io.tmpdir=" + dir },
                "com.lorriren.dosis.rxtranslator.Main", "-s", "-cfgdir", dir + "/");
    }

    static void sql(String sql) throws Exception {
        try (Connection c = TestSupport.db(db)) {
            c.createStatement().execute(sql);
        }
    }

    /**
     * Returns the first column of the first row, or null when the query yields no rows; answer
     * relies on that null to keep polling.
     */
    static String one(Connection c, String sql) throws Exception {
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Machines: name, translator port, primary, connect to its database; the splitter then starts. */
    void start(String name, String machines, String... args) throws Exception {
        machines(machines);
        run(name, args);
    }

    static void machines(String machines) throws Exception {
        // RESTART IDENTITY makes the inserted machines take ids 1, 2 … in VALUES order; the
        // expected target_machine numbers in every test depend on that.
        sql("TRUNCATE machines, trxlist RESTART IDENTITY; INSERT INTO machines (machine_name, ip_address, ip_port, "
                + "db_port, primary_machine, do_db_connect) VALUES " + machines);
    }

    void run(String name, String... args) throws Exception {
        // copyOf pads with nulls that arraycopy then overwrites; run("x", "-d") gives ["-cfgdir",
        // "etc/rxsplitter/", "-d"].
        String[] a = java.util.Arrays.copyOf(new String[] { "-cfgdir", SPLITTER_CFG }, 2 + args.length);
        System.arraycopy(args, 0, a, 2, args.length);
        splitter = TestSupport.start(name, "com.lorriren.dosis.rxsplitter.Main", a);
    }

    static String machine(String name, int port, boolean primary, boolean dbConnect) {
        // Builds one VALUES tuple; machine("dosis-A", 29001, false, true) gives ('dosis-A',
        // 'localhost', 29001, <configured db port>, false, true).
        return "('" + name + "', 'localhost', " + port + ", " + TestSupport.config().getDBPort() + ", " + primary + ", "
                + dbConnect + ")";
    }

    /** Queues an HL7 order for rx (no rx number: one the translator refuses); returns the trxlist id. */
    static int queue(String rx, String drug, String target) throws Exception {
        // The control id is "C" plus the rx number, and the rx number is repeated in RXE and RXD;
        // with rx "" those fields are empty.
        String msg = "<0x0B>MSH|^~\\&|HOSTRX|STORE1|DOSIS|FAC1|20260101120000||RDE^O11|C" + rx + "|P|2.5<0x0D>"
                + "PID|||12345||DOE^JOHN<0x0D>ORC|NW|1<0x0D>TQ1|||QD|0800<0x0D>RXE||" + drug + "^TEST DRUG|||||||||||||"
                + rx + "<0x0D>RXD|||||||" + rx + "<0x0D><0x1C>";
        try (Connection c = TestSupport.db(db)) {
            // target is pasted in as SQL, so callers pass "NULL" to let the splitter choose or a
            // machine id such as "2" to pin one.
            java.sql.PreparedStatement st = c.prepareStatement("INSERT INTO trxlist (rx_number, drug_number, quantity, "
                    + "raw_message, target_machine) VALUES (?, ?, 30, ?, " + target + ") RETURNING id");
            st.setString(1, rx);
            st.setString(2, drug);
            st.setString(3, msg);
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }

    /** Waits until the row is answered (status 4 or 5); returns "status target_machine target_trxid". */
    static String answer(int id, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        try (Connection c = TestSupport.db(db)) {
            // coalesce turns a missing target_trxid into 0, which is why a refused row reads like
            // "5 2 0".
            String q = "SELECT status || ' ' || target_machine || ' ' || coalesce(target_trxid, 0) FROM trxlist WHERE "
                    + "status IN (4, 5) AND id = " + id;
            // Polls every 200 ms. After the deadline it returns whatever the last query gave,
            // which is null if the row was never answered.
            for (String r = one(c, q); ; r = one(c, q)) {
                if (r != null || System.currentTimeMillis() > end) {
                    return r;
                }
                Thread.sleep(200);
            }
        }
    }

    static String trxid(String rx) throws Exception {
        // Reads the translator's view through the default connection, because both translators
        // store orders there rather than in the splitter database.
        try (Connection c = TestSupport.db()) {
            return one(c, "SELECT trxid FROM rxtranslator.vw_orders WHERE rx_number = '" + rx + "'");
        }
    }

    static String unique(String prefix) {
        // Keeps the last eight digits of nanoTime so rx numbers and drug names from repeated runs
        // are unlikely to collide in the shared databases.
        return prefix + System.nanoTime() % 100000000;
    }

    @Test
    public void queuedRowGoesToPrimaryAckSetsTrxidNackSetsStatus5() throws Exception {
        // dosis-B (id 2) is the primary machine, and neither machine reads its database, so both
        // rows are expected to go to 2.
        start("rxsplitter-primary", machine("dosis-A", 29001, false, false) + ", " + machine("dosis-B", 29002, true, false));
        String rx = unique("RXP");
        // An empty rx number is refused by the translator, so the splitter must record status 5
        // with no target trxid.
        int ok = queue(rx, "00000000400", "NULL"), bad = queue("", "00000000400", "NULL");
        String a = answer(ok, 30000);
        assertEquals("4 2 " + trxid(rx), a);
        assertEquals("5 2 0", answer(bad, 30000));
    }

    @Test
    public void splitByTrafficTypeSendsCycleFillsToTheCycleMachine() throws Exception {
        // settings lives in the database built once in setUp, so the finally block restores 'Drug'
        // to keep later tests from routing by traffic.
        sql("UPDATE settings SET setting_value = 'Traffic' WHERE setting_id = 'trxSplitType'");
        try {
            machines(machine("dosis-A", 29001, false, false) + ", " + machine("dosis-B", 29002, true, false));
            sql("UPDATE machines SET traffic_type = CASE id WHEN 1 THEN 'Daily' ELSE 'Cycle' END");
            String rx1 = unique("RXC"), rx2 = unique("RXY");
            // Both rows are queued and the cycle flag set before the splitter starts, so it cannot
            // route the cycle row before it is marked.
            int daily = queue(rx1, "00000000400", "NULL"), cycle = queue(rx2, "00000000400", "NULL");
            sql("UPDATE trxlist SET is_cycle_fill = true WHERE id = " + cycle);
            run("rxsplitter-traffic");
            String a1 = answer(daily, 30000), a2 = answer(cycle, 30000);
            assertEquals("4 1 " + trxid(rx1), a1);
            assertEquals("4 2 " + trxid(rx2), a2);
        } finally {
            sql("UPDATE settings SET setting_value = 'Drug' WHERE setting_id = 'trxSplitType'");
        }
    }

    @Test
    public void drugStockedByOneMachineGoesThereAndPinnedTargetWins() throws Exception {
        String drug = unique("SPL"), can = unique("CAN");
        // Gives the drug an instance with a 100-unit canister in the machines' database; only
        // dosis-A reads that database, so only it can find the stock.
        try (Connection c = machineDb()) {
            c.createStatement().execute("INSERT INTO site_drug_view (authority_type, drug_number, strict_match, drug_name) "
                    + "VALUES ('NDC', '" + drug + "', true, 'SPLIT TEST');"
                    + "INSERT INTO instances (authority_id) SELECT id FROM authority WHERE drug_number = '" + drug + "';"
                    + "INSERT INTO canisters (serial_number, quantity) VALUES ('" + can + "', 100);"
                    + "INSERT INTO replenishment (instance_id, canister_id) SELECT i.id, c.id FROM instances i JOIN "
                    + "authority a ON a.id = i.authority_id, canisters c WHERE a.drug_number = '" + drug
                    + "' AND c.serial_number = '" + can + "';"
                    + "INSERT INTO canister_map SELECT id, 3 FROM canisters WHERE serial_number = '" + can + "'");
        }
        // machine 1 reads its database, machine 2 (primary) does not
        start("rxsplitter-drug", machine("dosis-A", 29001, false, true) + ", " + machine("dosis-B", 29002, true, false));
        String rx1 = unique("RXD"), rx2 = unique("RXT");
        // The pinned row has the same stocked drug but target 2, so the expected "4 2" shows an
        // explicit target overrides the stock lookup.
        int stocked = queue(rx1, drug, "NULL"), pinned = queue(rx2, drug, "2");
        String a1 = answer(stocked, 30000), a2 = answer(pinned, 30000);
        assertEquals("4 1 " + trxid(rx1), a1);
        assertEquals("4 2 " + trxid(rx2), a2);
        // Checks the log text returned by waitFor, so the stock lookup must have reported the
        // canister's quantity of 100.
        assertTrue(TestSupport.waitFor(TestSupport.log("rxsplitter-drug"), "Drug found in machine: dosis-A", 1000)
                .contains("Current Inventory: 100"));
    }

    @Test
    public void reloadMachineListNotifyTakesAnAddedMachine() throws Exception {
        start("rxsplitter-reload", machine("dosis-A", 29001, false, false));
        int first = queue(unique("RXR"), "00000000400", "NULL");
        // Only the status and machine are compared here, since the trxid of this first row is not
        // needed.
        assertEquals("4 1", answer(first, 30000).substring(0, 3));
        // The insert and NOTIFY are in one batch, so the notification arrives only after dosis-B
        // exists as the new primary.
        sql("INSERT INTO machines (machine_name, ip_address, ip_port, db_port, primary_machine, do_db_connect) VALUES "
                + machine("dosis-B", 29002, true, false) + "; NOTIFY reloadmachinelist");
        TestSupport.waitFor(TestSupport.log("rxsplitter-reload"), "Received reload machine list notify", 10000);
        String rx = unique("RXR");
        // the reload pauses about 67 s before it reads the machines again
        String a = answer(queue(rx, "00000000400", "NULL"), 120000);
        assertEquals("4 2 " + trxid(rx), a);
    }

    @Test
    public void syncSiteDrugsNotifyCopiesSiteDrugsToTheOtherMachine() throws Exception {
        String drug = unique("SYN"), name = unique("SYNC DRUG ");
        String count = "SELECT count(*) FROM site_drug_view WHERE drug_number = '" + drug + "'";
        try (Connection c = machineDb()) {
            c.createStatement().execute("INSERT INTO site_drug_view (authority_type, drug_number, strict_match, drug_name,"
                    + " strength, unit, manufacturer, color) VALUES ('NDC', '" + drug + "', true, '" + name
                    + "', '5', 'MG', 'ACME', 'RED')");
            start("rxsplitter-sync", machine("dosis-A", 29001, true, true) + ", " + machine("dosis-B", 29002, false, true));
            TestSupport.waitFor(TestSupport.log("rxsplitter-sync"), "Machine List Loaded.", 30000);
            // Confirms the single seed row before the sync, so the later count of 4 comes from the
            // NOTIFY alone.
            assertEquals("1", one(c, count));
            sql("NOTIFY syncsitedrugs");
            TestSupport.waitFor(TestSupport.log("rxsplitter-sync"), "Finished Synchronizing site drug lists", 30000);
            // both machines' database is this one: A's drug is added for B, then B's two for A
            assertEquals("4", one(c, count));
            // the drug has no shape: its copies get SQL NULL, not the text "null"
            assertEquals("0", one(c, count + " AND shape IS NOT NULL"));
            assertEquals(name, one(c, "SELECT drug_name FROM drug_names WHERE drug_name = '" + name + "'"));
        }
    }

    @Test
    public void daemonWritesPidFileAndRoutes() throws Exception {
        File pidFile = new File("/var/run/rxsplitter.pid");
        pidFile.delete();
        start("rxsplitter-daemon", machine("dosis-A", 29001, true, false), "-d");
        // With -d the launched process is expected to exit with 0, leaving the routing to the
        // process whose pid is written to the pid file.
        assertEquals(0, splitter.waitFor());
        long end = System.currentTimeMillis() + 30000;
        // Waits up to 30 s for a non-empty pid file; reading it earlier could parse an empty
        // string.
        while (pidFile.length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        ProcessHandle daemon = ProcessHandle.of(Long.parseLong(Files.readString(pidFile.toPath()).trim())).get();
        try {
            String rx = unique("RXX");
            String a = answer(queue(rx, "00000000400", "NULL"), 30000);
            assertEquals("4 1 " + trxid(rx), a);
        } finally {
            // tearDown stops only the exited launcher, so the daemon itself is destroyed here,
            // even when the routing assertion fails.
            daemon.destroy();
        }
    }

    @Test
    public void fileBasedNackSetsStatus5() throws Exception {
        try (java.net.ServerSocket machine = new java.net.ServerSocket(29003)) {
            // Plays a machine that answers every received line with NACK. Its exceptions are
            // ignored because closing the server socket at the end of the test ends accept or
            // readLine.
            Thread t = new Thread(() -> {
                try (java.net.Socket c = machine.accept()) {
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
                            c.getInputStream(), StandardCharsets.ISO_8859_1));
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        c.getOutputStream().write("NACK\n".getBytes(StandardCharsets.ISO_8859_1));
                    }
                } catch (Exception ex) { }
            });
            t.setDaemon(true);
            t.start();
            start("rxsplitter-nack", machine("dosis-F", 29003, true, false));
            // A machine's NACK must give status 5 with target 1 and no trxid, just as a
            // translator's refusal does.
            assertEquals("5 1 0", answer(queue(unique("RXN"), "00000000400", "NULL"), 30000));
        }
    }

    @Test
    public void reloadMachineListWithAnInactiveMachineKeepsRouting() throws Exception {
        machines(machine("dosis-A", 29001, true, false) + ", " + machine("dosis-C", 29002, false, false));
        // dosis-C is still a row but inactive, so after the reload routing must keep to dosis-A
        // instead of failing on the inactive machine.
        sql("UPDATE machines SET active = false WHERE machine_name = 'dosis-C'");
        run("rxsplitter-inactive");
        TestSupport.waitFor(TestSupport.log("rxsplitter-inactive"), "Machine List Loaded.", 30000);
        sql("NOTIFY reloadmachinelist");
        TestSupport.waitFor(TestSupport.log("rxsplitter-inactive"), "Received reload machine list notify", 10000);
        String rx = unique("RXI");
        // the reload pauses about 67 s before it reads the machines again
        String a = answer(queue(rx, "00000000400", "NULL"), 120000);
        assertEquals("4 1 " + trxid(rx), a);
    }
}
