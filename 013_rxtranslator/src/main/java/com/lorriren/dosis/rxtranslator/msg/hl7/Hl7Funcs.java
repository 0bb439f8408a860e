/*
 * Builds framed HL7 acknowledgement and negative-acknowledgement strings from an Hl7Record through
 * FormatAck, and parses numbers, Y/N flags and dates leniently, giving 0, false or null instead of
 * throwing. The ack builders share the static logger set by the constructor, and each returns null
 * when FormatAck rejects its input.
 */
package com.lorriren.dosis.rxtranslator.msg.hl7;

import com.lorriren.dosis.rxtranslator.msg.hl7util.FormatAck;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.data.OrderRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class Hl7Funcs implements Globals {
    /**
     * Static, so every construction reassigns the one logger that all instances share.
     */
    static Logger log;
    public OrderRequest ord;

    public Hl7Funcs() {
        log = Logger.getLogger(getClass().getName());
    }

    public String getAck(Hl7Record hl7msg) {
        try {
            FormatAck fma = new FormatAck(hl7msg.toString());
            // The ack text is wrapped between the 0x0B and 0x1C characters; when FormatAck throws
            // IllegalArgumentException the caller gets null instead of a framed string.
            return "" + (char) 0x0B + fma.getAck() + (char) 0x1C;
        } catch(IllegalArgumentException arg) {
            log.error("Illegal message argument", arg);
            return null;
        }
    }

    public String getAck(Hl7Record hl7msg, int trxid) {
        try {
            FormatAck fma = new FormatAck(hl7msg.toString(), trxid);
            return "" + (char) 0x0B + fma.getAck() + (char) 0x1C;
        } catch(IllegalArgumentException arg) {
            log.error("Illegal message argument", arg);
            return null;
        }
    }

    public String getNack(Hl7Record hl7msg) {
        try {
            FormatAck fma = new FormatAck(hl7msg.toString());
            return "" + (char) 0x0B + fma.getNack() + (char) 0x1C;
        } catch(IllegalArgumentException arg) {
            log.error("Illegal message argument", arg);
            return null;
        }
    }

    public String getBadMsgNack() {
        try {
            FormatAck fma = new FormatAck();
            return "" + (char) 0x0B + fma.getNack() + (char) 0x1C;
        } catch(IllegalArgumentException arg) {
            log.error("Illegal message argument", arg);
            return null;
        }
    }

    public float tryParseFloat(String fl) {
        // Any text Float.parseFloat rejects yields 0, so a caller can't tell a real zero from bad
        // input.
        try { return Float.parseFloat(fl); }
        catch(NumberFormatException ex) { return 0f; }
    }

    public int tryParseInt(String in) {
        try { return Integer.parseInt(in); }
        catch(NumberFormatException ex) { return 0; }
    }

    public boolean convYNtoBool(String yn) {
        // Only "Y" or "y" gives true; "N", blank or any other text gives false.
        return yn.equalsIgnoreCase("Y");
    }

    public Date convertHL7Date(String convDate, String format) {
        try {
            // A new formatter is built on each call from the caller's pattern; text that doesn't
            // match it returns null.
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.parse(convDate);
        } catch(ParseException ex) { return null; }
    }
}
