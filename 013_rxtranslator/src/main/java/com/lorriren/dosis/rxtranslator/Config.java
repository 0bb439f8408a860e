/*
 * Loads the RxTranslator settings from two property files with the same name. One is a base file
 * in the config directory and the other is an override file in its custom/ subdirectory. Every
 * lookup goes through getPropValue, so an override value beats the base value. Typed getters each
 * wrap one key, while getCommSettings and setCommSettings turn the numbered x_ keys into a list of
 * CommSettings channel descriptions and back. Framing characters are stored as printable <0xHH>
 * tokens and become raw control characters on read, and isChanged watches the base file's
 * timestamp so callers know when reloadProperties is due.
 */
package com.lorriren.dosis.rxtranslator;

import com.lorriren.dosis.util.DosisProperties;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.comm.SerialUtils;
import com.lorriren.dosis.util.data.CommSettings;
import com.lorriren.dosis.util.data.DosisConfig;

import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.apache.mina.transport.serial.SerialAddress;

public class Config implements Globals {
    /**
     * Static, yet reassigned by every Config constructor call.
     */
    static Logger log;
    DosisProperties props;
    DosisProperties customProps;
    public DosisConfig dosisSet;
    public String configDir = "";
    private String customDir = "custom/";
    public static final String PREFS_FILE = "rxtranslator.xml";
    private long lastModified;

    public Config(String cfgDir) {
        log = Logger.getLogger(getClass().getName());

        // A null or whitespace-only argument keeps configDir empty, so both files resolve relative
        // to the working directory and customDir stays at plain custom/.
        if (cfgDir != null && cfgDir.trim().length() > 0) {
            configDir = cfgDir;
            customDir = configDir + "custom/";
        }
        dosisSet = new DosisConfig(configDir, "RxTranslator");
        props = dosisSet.loadProperties(configDir + PREFS_FILE);
        customProps = dosisSet.loadProperties(customDir + PREFS_FILE);
        // Only the base file's timestamp is recorded, so edits made only to the custom override
        // file are never reported by isChanged.
        lastModified = dosisSet.getPropertiesLastModified(configDir + PREFS_FILE);
    }

    public void storeProperties() {
        // Only customProps is written, to the override file under customDir.
        dosisSet.saveProperties(customDir + PREFS_FILE, customProps);
    }

    public void reloadProperties() {
        props = dosisSet.loadProperties(configDir + PREFS_FILE);
        customProps = dosisSet.loadProperties(customDir + PREFS_FILE);
    }

    public String getPropValue(String valKey) {
        // The base value is passed as the default, so a key in the custom file wins, and a key in
        // neither file yields null, which is what ends the scan in getCommSettings.
        return customProps.getProperty(valKey, props.getProperty(valKey));
    }

    public boolean isChanged() {
        boolean retval = false;
        // The stored timestamp is refreshed on detection, so one edit makes this return true once;
        // later calls return false until the file changes again.
        if (dosisSet.getPropertiesLastModified(configDir + PREFS_FILE) != lastModified) {
            log.info("Config file modified. Need to reload settings.");
            retval = true;
            lastModified = dosisSet.getPropertiesLastModified(configDir + PREFS_FILE);
        }
        return retval;
    }

    public String getParserSourceDir() {
        return getPropValue("ParserSourceDir");
    }

    public String getParserName() {
        return getPropValue("ParserName");
    }

    public String getTestingMode() {
        return getPropValue("Testing Mode");
    }

    public String getDispenseScripts() {
        return getPropValue("Dispense Scripts");
    }

    public String getPrintLabels() {
        return getPropValue("Print Labels");
    }

    public String getSecondaryDBAddress() {
        return getPropValue("Secondary DB IP Address");
    }

    public String getSecondaryDBPort() {
        return getPropValue("Secondary DB IP Port");
    }

    public String getArchiveDir() {
        return getPropValue("File Poll Archive Path");
    }

    private int getInt(String value) {
        // Any text that is not a plain decimal int maps to 0, including null, which parseInt also
        // rejects with NumberFormatException; for example "9600" gives 9600 and "" gives 0.
        int retVal = 0;
        try {
            retVal = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            retVal = 0;
        }
        return retVal;
    }

    public ArrayList<CommSettings> getCommSettings() {
        ArrayList<CommSettings> commList = new ArrayList<CommSettings>();

        // Channels are numbered from 0 without gaps: the loop stops at the first index whose
        // x_Comm Type key is missing, so with keys for 0, 1 and 3 only channels 0 and 1 are read.
        int i = 0;
        String ctr = "0";
        try {
            while (getPropValue("x_Comm Type" + String.valueOf(i)) != null) {
                ctr = String.valueOf(i);
                CommSettings tmp = new CommSettings();
                tmp.commType = getInt(getPropValue("x_Comm Type" + ctr));
                tmp.socketDirection = getInt(getPropValue("x_Comm Direction" + ctr));
                tmp.ipAddress = getPropValue("x_IP Address" + ctr);
                tmp.ipPort = getInt(getPropValue("x_IP Port" + ctr));
                tmp.serialPort = getPropValue("x_Comm Port" + ctr);
                tmp.baudRate = getInt(getPropValue("x_Baud Rate" + ctr));
                tmp.parity = translateStringToParity(getPropValue("x_Parity" + ctr));
                tmp.dataBits = translateIntToDataBits(getInt(getPropValue("x_Data Bits" + ctr)));
                tmp.stopBits = translateIntToStopBits(getInt(getPropValue("x_Stop Bits" + ctr)));
                tmp.flowControl = translateStringToFlowControl(getPropValue("x_Flow Control" + ctr));
                tmp.directory = getPropValue("x_FileParse Directory" + ctr);
                tmp.fileExtension = getPropValue("x_FileParse Extension" + ctr);
                tmp.pollInterval = getInt(getPropValue("x_FileParse Poll Interval" + ctr));
                tmp.xmlEncoding = getPropValue("x_FileParse XML Encoding" + ctr);
                tmp.autofsMount = convertSettingToBoolean(getPropValue("x_FileParse Autofs Mount" + ctr));
                tmp.sendSingleRecord = convertSettingToBoolean(getPropValue("x_FileParse Send Single Record" + ctr));
                tmp.sendEOFMarker = convertSettingToBoolean(getPropValue("x_FileParse Send EOF Marker" + ctr));
                // These conversions dereference the value, so a channel missing a framing key
                // throws; the catch below logs it and the channels read before it are still
                // returned.
                tmp.messageTerminator = convertToNonPrintableChars(getPropValue("x_MessageTerminator" + ctr));
                tmp.bufferStart = convertToNonPrintableChars(getPropValue("x_BufferStart" + ctr));
                tmp.bufferEnd = convertToNonPrintableChars(getPropValue("x_BufferEnd" + ctr));
                tmp.messageLength = getPropValue("x_MessageLength" + ctr);
                tmp.prefixedString = getPropValue("x_PrefixedString" + ctr);
                tmp.headerLength = getPropValue("x_HeaderLength" + ctr);
                tmp.charEncoding = getPropValue("x_CharacterSetEncoding" + ctr);
                commList.add(tmp);
                i++;
            }
        } catch (Exception ex) {
            log.error("An Error occurred getting settings.", ex);
        } finally {
            // Returning from finally hands back whatever was collected, even after an error.
            return commList;
        }
    }

    public void setCommSettings(ArrayList<CommSettings> commList) {
        try {
            //Removal of all x_ prefixed properties
            Enumeration e = props.propertyNames();
            while (e.hasMoreElements()) {
                String tmp = (String) e.nextElement();
                // Only the base set is cleared and rebuilt; x_ keys in customProps remain and
                // still take precedence over these values when read through getPropValue.
                if (tmp.startsWith("x_")) {
                    props.remove(tmp);
                }
            }

            String ctr = "0";
            // The list position becomes the key suffix, so list order decides channel numbers and
            // the rewritten keys run contiguously from 0, as getCommSettings requires.
            for (int i = 0; i < commList.size(); i++) {
                ctr = String.valueOf(i);

                props.setProperty("x_Comm Type" + ctr, String.valueOf(commList.get(i).commType));
                props.setProperty("x_MessageTerminator" + ctr, convertFromNonPrintableChars(commList.get(i).messageTerminator));
                props.setProperty("x_BufferStart" + ctr, convertFromNonPrintableChars(commList.get(i).bufferStart));
                props.setProperty("x_BufferEnd" + ctr, convertFromNonPrintableChars(commList.get(i).bufferEnd));
                // Only the fields for the channel's type and the framing keys are written.
                // File-poll settings and the length, prefix and encoding keys are never written,
                // so they are lost from props on rewrite.
                switch (commList.get(i).commType) {
                case 1: // TCP
                    props.setProperty("x_Comm Direction" + ctr, String.valueOf(commList.get(i).socketDirection));
                    props.setProperty("x_IP Address" + ctr, commList.get(i).ipAddress);
                    props.setProperty("x_IP Port" + ctr, String.valueOf(commList.get(i).ipPort));
                    break;

                case 2: // Serial
                    props.setProperty("x_Comm Port" + ctr, commList.get(i).serialPort);
                    props.setProperty("x_Baud Rate" + ctr, String.valueOf(commList.get(i).baudRate));
                    // The serial enums are stored as ordinals, so the saved number depends on the
                    // declared order of the library's enum constants.
                    props.setProperty("x_Parity" + ctr, String.valueOf(commList.get(i).parity.ordinal()));
                    props.setProperty("x_Data Bits" + ctr, String.valueOf(commList.get(i).dataBits.ordinal()));
                    props.setProperty("x_Stop Bits" + ctr, String.valueOf(commList.get(i).stopBits.ordinal()));
                    props.setProperty("x_Flow Control" + ctr, String.valueOf(commList.get(i).flowControl.ordinal()));
                    break;
                default:

                    break;
                }
            }
        } catch (Exception ex) {
            log.error("An Error occurred setting properties.", ex);
        }
    }

    public SerialAddress.DataBits translateIntToDataBits(int val) {
        return SerialUtils.xlateIntToDataBits(val);
    }

    public SerialAddress.StopBits translateIntToStopBits(int val) {
        return SerialUtils.xlateIntToStopBits(val);
    }

    public SerialAddress.Parity translateStringToParity(String val) {
        return SerialUtils.xlateStringToParity(val);
    }

    public SerialAddress.FlowControl translateStringToFlowControl(String val) {
        return SerialUtils.xlateStringToFlowControl(val);
    }

    public boolean convertSettingToBoolean(String val) {
        boolean retval = false;
        // Case-insensitive: "true", "TRUE" and "True" give true; null or any other text gives
        // false.
        if (val != null && val.equalsIgnoreCase("TRUE")) {
            retval = true;
        }
        return retval;
    }

    public String convertFromNonPrintableChars(String conv) {
        String tmpConv = ""; char tmpChr = 0;
        for (int i = 0; i < conv.length(); i++) {
            tmpChr = conv.charAt(i);
            // Characters below 32 become <0xHH>; OR-ing with 0x100 forces three hex digits so
            // dropping the first leaves a zero-padded pair, e.g. carriage return 13 gives "10d",
            // then "0d", then <0x0D>.
            if (tmpChr < 32)
                tmpConv += "<0x" + Integer.toHexString((0x100 | tmpChr)).substring(1).toUpperCase() + ">";
            else
                tmpConv += String.valueOf(tmpChr);
        }
        return tmpConv;
    }

    public String convertToNonPrintableChars(String conv) {
        int idx = 0;
        String chrConv = "";
        int chrVal = 0;
        // Each pass decodes the first <0x token and replaces it; the regex also accepts a token
        // lacking the closing >, so "<0x0D><0x0A>" becomes carriage return plus line feed after
        // two passes.
        idx = conv.indexOf("<0x");
        while (idx >= 0) {
            // The two characters after <0x are parsed as hex; fewer than two remaining throws
            // StringIndexOutOfBoundsException and non-hex digits throw NumberFormatException.
            chrConv = conv.substring((idx + 3), (idx + 5));
            chrVal = Integer.parseInt(chrConv, 16);
            chrConv = "" + (char) chrVal;
            conv = conv.replaceFirst("\\<0x\\w\\w\\>?", chrConv);
            idx = conv.indexOf("<0x");
        }
        return conv;
    }
}
