package com.lorriren.dosis.rxtranslator.parser;

import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Record;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.data.OrderRequest;

/**
 *
 * Combines the HL7 and batch parsers, delegating each call to the matching
 * sub-parser.
 *
 */
public class Frameworks_Combo extends Frameworks_Common implements Globals {

    private Frameworks_Batch batchParser;
    private Frameworks_HL7 hl7Parser;

    /**
     * prepares for parsing by creating the batch and HL7 parsers.
     *
     */
    public Frameworks_Combo() {
        
        batchParser = new Frameworks_Batch();
        hl7Parser = new Frameworks_HL7();
    }

    /**
     * Delegates to Frameworks_HL7 initMessage and passes the return value back
     * up through the chain.
     *
     * @param msg
     *
     * @return Hl7Record
     *
     */
    public Hl7Record initHL7Message(String msg) {

        // Returns whatever Frameworks_HL7 produces, including any null for a rejected message.
        return hl7Parser.initMessage(msg);
    }

    /**
     * Delegats to Frameworks_Batch initMessage and passes the return value back
     * up thorugh the chain.
     * @param msg
     *
     * @return String
     *
     */
    public String initBatchMessage(String msg) {

        // The result is the raw text with carriage returns removed, and it is meant to be passed
        // to parserBatchMessage.
        return batchParser.initMessage(msg);
    }

    /**
     * Delegates to the Frameworks_HL7 parseMessage method and passes the return
     * value back up the chain.
     *
     * @param hl7msg
     *
     * @return OrderRequest
     *
     */
    public OrderRequest parseHL7Message(Hl7Record hl7msg) {

        // Expects the record produced by initHL7Message.
        return hl7Parser.parseMessage(hl7msg);
    }

    /**
     * Delegates to the Frameworks_Batch parseMessage method and passes the
     * return value back up the chain.
     *
     * @param msg
     * @return OrderRequest
     *
     */
    public OrderRequest parserBatchMessage(String msg) {

        // Returns null when the batch line has no Rx number, so callers must check for it.
        return batchParser.parseMessage(msg);

    }
}
