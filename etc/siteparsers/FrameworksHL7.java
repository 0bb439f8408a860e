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
     * "Release DB Port", "Release DB User" and "Release DB Password" in rxtranslator.xml; "Release Labels"
     * TRUE reports label prints too.
     */
    public FrameworksHL7() {
        java.util.Properties p = Main.cfg.dosisSet.loadProperties(Main.cfg.configDir + Config.PREFS_FILE);
        String ip = p.getProperty("Release DB IP Address", "");
        if (ip.length() > 0) {
            parser.activateReleases(p.getProperty("Release DB User"), p.getProperty("Release DB Password"), ip,
                    p.getProperty("Release DB Port"), "TRUE".equalsIgnoreCase(p.getProperty("Release Labels")));
        }
    }

    public void processTestMessage() {
        log.info("FrameworksHL7 has no test message.");
    }

    public String processMessage(String msg, boolean ack) {
        Hl7Record rec = parser.initMessage(msg);
        if (rec == null) {
            return funcs.getBadMsgNack();
        }
        OrderRequest ord = parser.parseMessage(rec);
        if (ord == null || !ord.commit()) {
            return funcs.getNack(rec);
        }
        return funcs.getAck(rec, ord.getOrderTrxid());
    }
}
