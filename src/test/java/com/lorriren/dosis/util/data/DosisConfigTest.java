/*
 * Checks how DosisConfig combines a base dosisConfig.xml with custom/dosisConfig.xml, where a
 * custom entry overrides the same key in the base. Other tests cover creating missing files,
 * writing settings into the custom file, and DbConn giving no connection on a refused login. Every
 * test works in a temporary folder that cfgDir prepares with a custom subfolder.
 */
package com.lorriren.dosis.util.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorriren.dosis.TestSupport;
import com.lorriren.dosis.util.DosisProperties;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DosisConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the path with a trailing slash because the tests append file names to it directly.
     */
    private String cfgDir() throws Exception {
        File dir = tmp.getRoot();
        new File(dir, "custom").mkdir();
        return dir.getPath() + "/";
    }

    /**
     * Wraps the given entry elements in a config element named dosisConfig after a UTF-8 XML
     * declaration.
     */
    private static void write(String file, String entries) throws Exception {
        Files.write(new File(file).toPath(), ("<?xml version='1.0' encoding='UTF-8'?>\n<config name='dosisConfig'>\n"
                + entries + "</config>\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void customSettingWinsOverTheBaseFile() throws Exception {
        String dir = cfgDir();
        write(dir + "dosisConfig.xml", "<entry key=\"DBName\">dosis</entry>\n<entry key=\"DBPort\">5432</entry>\n");
        write(dir + "custom/dosisConfig.xml", "<entry key=\"DBName\">other</entry>\n");
        // DBName comes from the custom file ("other"), while DBPort, set only in the base, stays
        // "5432".
        DosisConfig cfg = new DosisConfig(dir);
        assertEquals("other", cfg.getDBName());
        assertEquals("5432", cfg.getDBPort());
    }

    @Test
    public void aRefusedLoginLeavesTheConnectionUnset() throws Exception {
        String dir = cfgDir();
        DosisConfig db = TestSupport.config();
        // Uses the test database's real settings with only the password changed to "wrong".
        write(dir + "dosisConfig.xml", "<entry key=\"DBName\">" + db.getDBName() + "</entry>\n<entry key=\"DBUsername\">"
                + db.getDBUsername() + "</entry>\n<entry key=\"DBPassword\">wrong</entry>\n<entry key=\"DBServer\">"
                + db.getDBServer() + "</entry>\n<entry key=\"DBPort\">" + db.getDBPort() + "</entry>\n");
        // The refused login must leave getConn null rather than throw.
        assertNull(new DbConn(new DosisConfig(dir)).getConn());
    }

    @Test
    public void missingFilesAreCreatedEmptyAndWritesGoToTheCustomFile() throws Exception {
        String dir = cfgDir();
        // Neither file exists yet. Loading leaves DBName null and must create the base file with
        // an empty dosisConfig root.
        DosisConfig cfg = new DosisConfig(dir, "dosisConfig");
        assertNull(cfg.getDBName());
        String created = new String(Files.readAllBytes(new File(dir + "dosisConfig.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(created, created.contains("<config name='dosisConfig'>"));

        // A new DosisConfig on the same folder must read "stored", so storeProperties writes to a
        // file that loading reads.
        cfg.setDBName("stored");
        cfg.storeProperties();
        assertEquals("stored", new DosisConfig(dir).getDBName());

        write(dir + "dosisConfig.xml", "<entry key=\"DBPort\">5433</entry>\n");
        // Copies DBPort 5433 from the newly rewritten base into the custom file while the custom
        // file keeps DBName "stored".
        cfg.updateProperty(dir + "dosisConfig.xml", dir + "custom/dosisConfig.xml", "DBPort");
        DosisProperties custom = new DosisProperties();
        custom.loadFromXML(new FileInputStream(dir + "custom/dosisConfig.xml"));
        assertEquals("5433", custom.getProperty("DBPort"));
        assertEquals("stored", custom.getProperty("DBName"));
    }
}
