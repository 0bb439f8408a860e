package siteparsers;

import com.lorriren.dosis.rxtranslator.parser.Frameworks_Batch;
import com.lorriren.dosis.rxtranslator.parser.Parser;
import com.lorriren.dosis.util.data.OrderRequest;

import org.apache.log4j.Logger;

/**
 * Site parser for Frameworks batch files: one pipe-delimited order a line (polled folder, one
 * record a call). Returns "" when the order is stored, so the file is deleted, and "NACK" when not.
 */
public class FrameworksBatch implements Parser {

    static Logger log = Logger.getLogger(FrameworksBatch.class.getName());
    Frameworks_Batch parser = new Frameworks_Batch();

    public void processTestMessage() {
        log.info("FrameworksBatch has no test message.");
    }

    public String processMessage(String msg, boolean ack) {
        OrderRequest ord = parser.parseMessage(parser.initMessage(msg));
        // Both a parse failure and a failed commit return NACK. The raw record is logged so it can
        // be traced.
        if (ord == null || !ord.commit()) {
            log.error("RX-TRACE: batch record refused: " + msg);
            return "NACK";
        }
        log.info("RX-TRACE: Rx " + ord.rxNumber + " processed successfully, trxid " + ord.getOrderTrxid());
        return "";
    }
}
