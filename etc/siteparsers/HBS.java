package siteparsers;

import com.lorriren.dosis.rxtranslator.parser.Parser;
import com.lorriren.dosis.util.data.OrderRequest;

import org.apache.log4j.Logger;

/**
 * Site parser for HBS fixed-width records (each led by a line feed). Answers with the two-digit
 * HBS status code: 00 stored, 01 incomplete record, 10/11 missing NDC or drug, 15 database error.
 */
public class HBS implements Parser {

    static Logger log = Logger.getLogger(HBS.class.getName());
    com.lorriren.dosis.rxtranslator.parser.HBS parser = new com.lorriren.dosis.rxtranslator.parser.HBS();

    public void processTestMessage() {
        log.info("HBS has no test message.");
    }

    public String processMessage(String msg, boolean ack) {
        String rec = parser.initMessage(msg);
        // A null or empty record is answered as incomplete, code 01, before parsing is tried.
        if (rec == null || rec.length() == 0) {
            return com.lorriren.dosis.rxtranslator.parser.HBS.HBS_NACK_INCOMPLETE;
        }
        OrderRequest ord = parser.parseMessage(rec);
        // Any parse failure is reported as a missing drug, not only a missing NDC.
        if (ord == null) {
            return com.lorriren.dosis.rxtranslator.parser.HBS.HBS_NACK_MISSING_DRUG;
        }
        // The order parsed but could not be stored, so database error code 15 is returned.
        if (!ord.commit()) {
            return com.lorriren.dosis.rxtranslator.parser.HBS.HBS_NACK_DATABASE_ERROR;
        }
        return com.lorriren.dosis.rxtranslator.parser.HBS.HBS_ACK_OK;
    }
}
