package siteparsers;

import com.lorriren.dosis.rxtranslator.Main;
import com.lorriren.dosis.rxtranslator.msg.pdx.FormatResp;
import com.lorriren.dosis.rxtranslator.msg.pdx.PDXFuncs;
import com.lorriren.dosis.rxtranslator.msg.pdx.PDXRecord;
import com.lorriren.dosis.rxtranslator.msg.pdx.PDXSegment;
import com.lorriren.dosis.rxtranslator.parser.Parser;
import com.lorriren.dosis.util.data.OrderRequest;

import org.apache.log4j.Logger;

/**
 * Site parser for PDX orders (length-prefixed socket): a TXD segment (1 store, 2 Rx number,
 * 3 fill, 4 NDC, 5 drug name, 6 quantity, 7 days, 8 patient last^first, 15 the host's order
 * reference) becomes an order; the reply is an RXR response, NWS when stored, NWF when not.
 */
public class PDX implements Parser {

    static Logger log = Logger.getLogger(PDX.class.getName());

    public void processTestMessage() {
        log.info("PDX has no test message.");
    }

    public String processMessage(String msg, boolean ack) {
        msg = msg.trim();
        PDXSegment txd = new PDXRecord(msg).get("TXD");
        // A message without a TXD segment gets an empty reply and creates no order.
        if (txd == null) {
            return "";
        }
        OrderRequest ord = new OrderRequest(Main.db.conn);
        ord.rxNumber = txd.field(2).toString();
        ord.fillInstance = String.valueOf(PDXFuncs.tryParseInt(txd.field(3).toString()));
        ord.ordDrug.drugNumber = txd.field(4).toString();
        ord.ordDrug.drugName = txd.field(5).toString();
        ord.quantity = String.valueOf(PDXFuncs.tryParseFloat(txd.field(6).toString()));
        ord.days = String.valueOf(PDXFuncs.tryParseInt(txd.field(7).toString()));
        ord.daw = "False";
        ord.prn = "False";
        // A limit of -1 keeps trailing empty fields, so "SMITH^" gives SMITH and an empty first
        // name. A value with no caret leaves the first name empty.
        String[] pat = txd.field(8).toString().split("\\^", -1);
        ord.ordPatient.patLastName = pat[0];
        ord.ordPatient.patFirstName = pat.length > 1 ? pat[1] : "";
        // With an empty Rx number, commit is never called and the reply is NWF.
        boolean stored = ord.rxNumber.length() > 0 && ord.commit();
        // The reply echoes the trimmed request message.
        return new FormatResp("RXR", stored ? "NWS" : "NWF", stored ? "OK" : "NOT STORED", msg).getResp();
    }
}
