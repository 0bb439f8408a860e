package siteparsers;

import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Funcs;
import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Record;
import com.lorriren.dosis.rxtranslator.parser.Newtech;
import com.lorriren.dosis.rxtranslator.parser.Parser;
import com.lorriren.dosis.util.data.OrderRequest;

import org.apache.log4j.Logger;

/**
 * Site parser for Newtech HL7 orders: parses with Newtech, commits the order and answers
 * with an HL7 ACK whose MSA-4 is the new order's trxid (NACK when it cannot be stored).
 */
public class NewtechHL7 implements Parser {

    static Logger log = Logger.getLogger(NewtechHL7.class.getName());
    Newtech parser = new Newtech();
    Hl7Funcs funcs = new Hl7Funcs();

    public void processTestMessage() {
        log.info("NewtechHL7 has no test message.");
    }

    public String processMessage(String msg, boolean ack) {
        Hl7Record rec = parser.initMessage(msg);
        // getBadMsgNack is used when no record could be built from the message.
        if (rec == null) {
            return funcs.getBadMsgNack();
        }
        OrderRequest ord = parser.parseMessage(rec);
        // A parse failure and a failed commit both produce the same NACK.
        if (ord == null || !ord.commit()) {
            return funcs.getNack(rec);
        }
        return funcs.getAck(rec, ord.getOrderTrxid());
    }
}
