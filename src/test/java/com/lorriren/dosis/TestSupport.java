package com.lorriren.dosis;

import com.lorriren.dosis.util.data.DosisConfig;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the tests share: the database named in etc/dosisConfig.xml, built anew from sql/dosis.sql, and
 * programs started by their main in a child JVM, each writing its output to target/logs/NAME.log.
 */
public class TestSupport {

    public static final String CFG_DIR = "etc/";
    /**
     * Static, so the flag lives for the whole test JVM. Every test class in the run shares the
     * database built by the first loadSchema call.
     */
    private static boolean schemaLoaded = false;

    public static DosisConfig config() {
        return new DosisConfig(CFG_DIR);
    }

    /** A connection to the database named in etc/dosisConfig.xml (or another database on that server). */
    public static Connection db(String dbName) throws Exception {
        DosisConfig cfg = config();
        return DriverManager.getConnection("jdbc:postgresql://" + cfg.getDBServer() + ":" + cfg.getDBPort() + "/"
                + dbName, cfg.getDBUsername(), cfg.getDBPassword());
    }

    public static Connection db() throws Exception {
        return db(config().getDBName());
    }

    /** Drops and creates the database, then runs the schema file(s) in it; once per test JVM for sql/dosis.sql. */
    public static synchronized void loadSchema() throws Exception {
        if (!schemaLoaded) {
            createDatabase(config().getDBName(), "sql/dosis.sql");
            schemaLoaded = true;
        }
    }

    public static void createDatabase(String dbName, String... sqlFiles) throws Exception {
        // Connects to "postgres", because a database cannot be dropped while the session is
        // connected to it.
        try (Connection c = db("postgres"); Statement st = c.createStatement()) {
            // WITH (FORCE) ends other sessions on the database, such as a child process still
            // running, which would otherwise block the drop. dbName goes in unquoted, so it must
            // be a plain identifier.
            st.execute("DROP DATABASE IF EXISTS " + dbName + " WITH (FORCE)");
            st.execute("CREATE DATABASE " + dbName);
        }
        try (Connection c = db(dbName); Statement st = c.createStatement()) {
            for (String f : sqlFiles) {
                // Each file is sent whole, in one execute call, in the order given.
                st.execute(new String(Files.readAllBytes(Paths.get(f)), StandardCharsets.UTF_8));
            }
        }
    }

    /** Starts mainClass in a child JVM with this test's classpath; output goes to target/logs/NAME.log. */
    public static Process start(String name, String mainClass, String... args) throws Exception {
        return start(name, new String[0], mainClass, args);
    }

    public static Process start(String name, String[] jvmArgs, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        // Uses the java of the running JVM, so the child runs on the same runtime as the tests.
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        // Native libraries are looked up in target/stubs, so the child loads the stub libraries
        // instead of any installed ones.
        cmd.add("-Djna.library.path=target/stubs");
        // JVM options must come before mainClass; anything after it reaches the program as an
        // argument.
        cmd.addAll(Arrays.asList(jvmArgs));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        File log = log(name);
        log.getParentFile().mkdirs();
        // stderr is merged into the log. Redirecting to a File overwrites it, so each start under
        // the same name clears the earlier run's output.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log);
        pb.environment().putAll(pgEnv());
        return pb.start();
    }

    /** libpq's own variables for the configured database (the dbnotify stand-in connects through them). */
    public static Map<String, String> pgEnv() {
        DosisConfig cfg = config();
        Map<String, String> env = new HashMap<String, String>();
        env.put("PGHOST", cfg.getDBServer());
        env.put("PGPORT", cfg.getDBPort());
        env.put("PGDATABASE", cfg.getDBName());
        env.put("PGUSER", cfg.getDBUsername());
        env.put("PGPASSWORD", cfg.getDBPassword());
        return env;
    }

    public static File log(String name) {
        return new File("target/logs/" + name + ".log");
    }

    /** Waits until the file holds text; fails after timeoutMs. */
    public static String waitFor(File file, String text, long timeoutMs) throws Exception {
        // Polls every 200 ms and rereads the whole file each time. On timeout the error shows the
        // last content read, which is empty if the file never appeared.
        long end = System.currentTimeMillis() + timeoutMs;
        String content = "";
        while (System.currentTimeMillis() < end) {
            if (file.exists()) {
                content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (content.contains(text)) {
                    return content;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("\"" + text + "\" did not appear in " + file + " within " + timeoutMs + " ms:\n"
                + content);
    }

    /** The IPC stand-in's own calls (stubs/ipc/dosisipc.c): what the processes not in this tree do. */
    public interface IpcStub extends Library {
        /** Sets a system status value by its javaGet name, e.g. "SystemEStop", "BSFDoorClosed". */
        int stubSetStatus(String name, int value);

        /** An alert monitor alert to the blister feeder (1), label sealer (2) or script master (3). */
        int stubSendAlert(int process, int alertNumber, String text);

        /** Removes this run's queues and segments; a program waiting on its queue shuts down. */
        void stubRemoveIPC();
    }

    public static IpcStub ipcStub() {
        return Native.load("javaIPC", IpcStub.class);
    }

    /** Waits for a line of the IPC stand-in's log that starts with text and was written by process pid. */
    public static String waitForIpcLine(String text, long pid, long timeoutMs) throws Exception {
        // DOSIS_IPC_LOG must be set; without it new File(null) throws NullPointerException. The
        // do-while reads the file at least once, even with a zero timeout.
        File file = new File(System.getenv("DOSIS_IPC_LOG"));
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    // A line counts only when it also ends with this pid. Lines from other
                    // processes, or from an earlier child, are skipped.
                    if (line.startsWith(text) && line.endsWith(" pid=" + pid)) {
                        return line;
                    }
                }
            }
            Thread.sleep(200);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no line \"" + text + "\" from process " + pid + " in " + file);
    }

    public static void stop(Process p) throws Exception {
        if (p != null) {
            // Asks the process to end first and kills it only after 10 s. Null is accepted so
            // @After still works when start failed.
            p.destroy();
            if (!p.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
                p.destroyForcibly().waitFor();
            }
        }
    }
}
