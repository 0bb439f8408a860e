package siteparsers;

import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Funcs;
import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Record;
import com.lorriren.dosis.rxtranslator.parser.QS1_HL7;
import com.lorriren.dosis.rxtranslator.parser.Parser;
import com.lorriren.dosis.util.data.OrderRequest;

import org.apache.log4j.Logger;

/**
 * Site parser for QS/1 HL7 orders: parses with QS1_HL7, commits the order and answers
 * with an HL7 ACK whose MSA-4 is the new order's trxid (NACK when it cannot be stored).
 */
public class QS1HL7 implements Parser {

    static Logger log = Logger.getLogger(QS1HL7.class.getName());
    QS1_HL7 parser = new QS1_HL7();
    Hl7Funcs funcs = new Hl7Funcs();

    public void processTestMessage() {
        parser.processTestMessage();
    }

    /**
     * The ack flag is never read; every call answers with an ACK or a NACK string.
     */
    public String processMessage(String msg, boolean ack) {
        Hl7Record rec = parser.initMessage(msg);
        if (rec == null) {
            return funcs.getBadMsgNack();
        }
        OrderRequest ord = parser.parseMessage(rec);
        // A message that parses to no order and an order whose commit fails both get the same NACK
        // for the record, so the sender cannot tell them apart.
        if (ord == null || !ord.commit()) {
            return funcs.getNack(rec);
        }
        return funcs.getAck(rec, ord.getOrderTrxid());
    }
}
