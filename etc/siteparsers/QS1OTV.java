package siteparsers;

import com.lorriren.dosis.rxtranslator.Config;
import com.lorriren.dosis.rxtranslator.Main;
import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Funcs;
import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Record;
import com.lorriren.dosis.rxtranslator.parser.QS1_OTV;
import com.lorriren.dosis.rxtranslator.parser.Parser;
import com.lorriren.dosis.util.data.OrderRequest;

import org.apache.log4j.Logger;

/**
 * Site parser for QS/1 OTV HL7 orders: parses with QS1_OTV, commits the order and answers
 * with an HL7 ACK whose MSA-4 is the new order's trxid (NACK when it cannot be stored).
 */
public class QS1OTV implements Parser {

    static Logger log = Logger.getLogger(QS1OTV.class.getName());
    QS1_OTV parser = new QS1_OTV();
    Hl7Funcs funcs = new Hl7Funcs();

    /**
     * Releases go to the QS/1 host at "Release IP Address" and "Release IP Port" in rxtranslator.xml (custom/ wins).
     */
    public QS1OTV() {
        Config cfg = Main.cfg;
        String ip = cfg.getPropValue("Release IP Address");
        if (ip != null && ip.length() > 0) {
            // A missing "Release Check Interval" falls back to 30000. A present but empty value
            // still fails to parse.
            parser.activateReleases(ip, Integer.parseInt(cfg.getPropValue("Release IP Port")),
                    Integer.parseInt(java.util.Objects.toString(cfg.getPropValue("Release Check Interval"), "30000")));
        }
    }

    public void processTestMessage() {
        log.info("QS1OTV has no test message.");
    }

    public String processMessage(String msg, boolean ack) {
        Hl7Record rec = parser.initMessage(msg);
        if (rec == null) {
            return funcs.getBadMsgNack();
        }
        OrderRequest ord = parser.parseMessage(rec);
        // A parse that yields no order and a failed commit both answer with the record's NACK.
        if (ord == null || !ord.commit()) {
            return funcs.getNack(rec);
        }
        return funcs.getAck(rec, ord.getOrderTrxid());
    }
}
