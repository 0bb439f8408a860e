package com.lorriren.dosis.rxtranslator.msg.hl7util;

import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Record;
import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Segment;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds the HL7 ACK or NACK text (without MLLP framing) for a received message: MSH addressed
 * back to the sender, then MSA with AA (ack), AR (nack) or AE (message not understood). MSA-4
 * carries the trxid of the order the message made, which the Rx splitter stores.
 */
public class FormatAck {

    /**
     * Used as they stand for a message that could not be read.
     */
    private String sendApp = "", sendFac = "", recvApp = "DOSIS", recvFac = "", ctlId = "", procId = "P",
            version = "2.3.1", trxid = "";
    private boolean badMsg = false;

    /**
     * For a message that could not be read.
     */
    public FormatAck() {
        badMsg = true;
    }

    public FormatAck(String msg) throws IllegalArgumentException {
        Hl7Segment msh = new Hl7Record(msg).get("MSH");
        // Index n here is MSH-(n+1): 2 is MSH-3, 9 is MSH-10 (control id), 11 is MSH-12.
        sendApp = msh.field(2).toString();
        sendFac = msh.field(3).toString();
        recvApp = msh.field(4).toString();
        recvFac = msh.field(5).toString();
        ctlId = msh.field(9).toString();
        procId = msh.field(10).toString();
        version = msh.field(11).toString();
    }

    public FormatAck(String msg, int trxid) throws IllegalArgumentException {
        this(msg);
        this.trxid = String.valueOf(trxid);
    }

    private String build(String code) {
        String ts = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // Sender and receiver are swapped to address the sender. ctlId is both MSH-10 of the reply
        // and MSA-2. Values go in unescaped, and the time is in the local time zone.
        return "MSH|^~\\&|" + recvApp + "|" + recvFac + "|" + sendApp + "|" + sendFac + "|" + ts + "||ACK|" + ctlId
                + "|" + procId + "|" + version + "\rMSA|" + code + "|" + ctlId + "||" + trxid + "|\r";
    }

    public String getAck() {
        return build("AA");
    }

    public String getNack() {
        // AE only comes from the no-argument constructor.
        return build(badMsg ? "AE" : "AR");
    }
}
