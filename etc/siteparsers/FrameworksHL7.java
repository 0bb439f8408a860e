package siteparsers;

import com.lorriren.dosis.rxtranslator.Config;
import com.lorriren.dosis.rxtranslator.Main;
import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Funcs;
import com.lorriren.dosis.rxtranslator.msg.hl7.Hl7Record;
import com.lorriren.dosis.rxtranslator.parser.Frameworks_HL7;
import com.lorriren.dosis.rxtranslator.parser.Parser;
import com.lorriren.dosis.util.data.OrderRequest;

import org.apache.log4j.Logger;

/**
 * Site parser for Frameworks HL7 orders (RDE): parses with Frameworks_HL7, commits the order and answers
 * with an HL7 ACK whose MSA-4 is the new order's trxid (NACK when it cannot be stored).
 */
public class FrameworksHL7 implements Parser {

    static Logger log = Logger.getLogger(FrameworksHL7.class.getName());
    Frameworks_HL7 parser = new Frameworks_HL7();
    Hl7Funcs funcs = new Hl7Funcs();

    /**
     * Completed cards are reported to the pharmacy's MS SQL database named by "Release DB IP Address",
     * "Release DB Port", "Release DB User" and "Release DB Password" in rxtranslator.xml (custom/ wins);
     * "Release Labels" TRUE reports label prints too.
     */
    public FrameworksHL7() {
        Config cfg = Main.cfg;
        String ip = cfg.getPropValue("Release DB IP Address");
        // Releases stay off unless an IP address is set. User, password and port are passed on
        // exactly as read.
        if (ip != null && ip.length() > 0) {
            parser.activateReleases(cfg.getPropValue("Release DB User"), cfg.getPropValue("Release DB Password"), ip,
                    cfg.getPropValue("Release DB Port"), "TRUE".equalsIgnoreCase(cfg.getPropValue("Release Labels")));
        }
    }

    public void processTestMessage() {
        log.info("FrameworksHL7 has no test message.");
    }

    public String processMessage(String msg, boolean ack) {
        Hl7Record rec = parser.initMessage(msg);
        // getBadMsgNack is used here because there is no parsed record to build a reply from.
        if (rec == null) {
            return funcs.getBadMsgNack();
        }
        OrderRequest ord = parser.parseMessage(rec);
        // commit is reached only for a parsed order. Either failure gives a NACK that echoes the
        // record.
        if (ord == null || !ord.commit()) {
            return funcs.getNack(rec);
        }
        return funcs.getAck(rec, ord.getOrderTrxid());
    }
}
