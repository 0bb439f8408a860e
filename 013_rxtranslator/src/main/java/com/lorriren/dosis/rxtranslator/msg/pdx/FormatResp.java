/*
 * Builds a PDX reply of one MSH and one RSP segment from a fixed template and fills it from an
 * incoming order or cancel message. The constructor parses the incoming text, writes each reply
 * field through resp.get(...).field(n).changeField and calls resp.rebuild after its changes.
 * getResp returns the rebuilt text, so the reply is complete once construction ends.
 */
package com.lorriren.dosis.rxtranslator.msg.pdx;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatResp {

    /**
     * Each blank field holds one space, and field 0 of a segment is its ID. MSH fields 4 to 6 and
     * RSP field 7 are never overwritten, so every reply keeps these template values.
     */
    String respString = "MSH| | | |0|1000|1000| | |\r"
            + "RSP| | | | | | |DOSIS| |\r";
    PDXRecord resp = new PDXRecord(respString);
    
    PDXRecord in;

    public FormatResp(String respType, String subType, String statusMsg, String msg){
        // this is the incoming order message...needed to generate the response
        // values
        in = new PDXRecord(msg);
        
        // fill in the PDX fields with this information 
        resp.get("MSH").field(1).changeField(this.in.get("MSH").field(2).toString());
        // rebuild writes the cached field values back into the record string and drops the segment
        // cache, so the next get reparses that string. getResp sees only the changes made before
        // the last rebuild.
        resp.rebuild();

        resp.get("MSH").field(2).changeField(this.in.get("MSH").field(1).toString());
        resp.rebuild();

        // MSH(3) - Date / Time
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmssSS");
        String date = sdf.format(new Date());
        // SS prints milliseconds with at least two digits, so the text is 16 or 17 characters. 5
        // ms ends in 05 and is kept whole; 123 ms ends in 123 and is cut to 12.
        if (date.length() >= 16) {
            date = date.substring(0,16);
        }
        
        resp.get("MSH").field(3).changeField(date);
        resp.rebuild();
        resp.get("MSH").field(7).changeField(respType);
        resp.rebuild();
        resp.get("MSH").field(8).changeField(subType);
        resp.rebuild();

        // RXR copies RSP fields 1 to 3 from the incoming TXD segment. If that segment is absent,
        // get returns null and this call throws NullPointerException.
        if (respType.equalsIgnoreCase("RXR")) {
            resp.get("RSP")
                    .field(1)
                    .changeField(this.in.get("TXD").field(1)
                            .toString());
            resp.rebuild();
            resp.get("RSP")
                    .field(2)
                    .changeField(this.in.get("TXD").field(2)
                            .toString());
            resp.rebuild();
            resp.get("RSP")
                    .field(3)
                    .changeField(this.in.get("TXD").field(3)
                            .toString());
            resp.rebuild();
            resp.get("RSP").field(4).changeField("NEW");
            resp.rebuild();

            if (subType.equalsIgnoreCase("NWS")) {
                resp.get("RSP").field(8).changeField("I");
                resp.rebuild();
                resp.get("RSP")
                        .field(6)
                        .changeField(this.in.get("TXD").field(15)
                                .toString());
                
            } else if (subType.equalsIgnoreCase("NWF")) {
                resp.get("RSP").field(8).changeField("W");
                resp.rebuild();
                resp.get("RSP").field(6).changeField("0");
            
            // should never get here!
            } else {
                resp.get("RSP").field(8).changeField("E");
                resp.rebuild();
                resp.get("RSP").field(6).changeField("0");
            }
            resp.rebuild();

        } else if (respType.equalsIgnoreCase("CNR")) {
            // CNR follows the RXR path but reads the CND segment, puts CANC in field 4, maps CNS,
            // CNF and anything else to I, W and E, and empties field 6.
            resp.get("RSP")
                    .field(1)
                    .changeField(this.in.get("CND").field(1)
                            .toString());
            resp.rebuild();
            resp.get("RSP")
                    .field(2)
                    .changeField(this.in.get("CND").field(2)
                            .toString());
            resp.rebuild();
            resp.get("RSP")
                    .field(3)
                    .changeField(this.in.get("CND").field(3)
                            .toString());
            resp.rebuild();
            resp.get("RSP").field(4).changeField("CANC");
            resp.rebuild();

            // done...most likely
            if (subType.equalsIgnoreCase("CNS")) {
                resp.get("RSP").field(8).changeField("I");
            // a bump somewhere
            } else if (subType.equalsIgnoreCase("CNF")) {
                resp.get("RSP").field(8).changeField("W");
                // this should never occur
            } else {
                resp.get("RSP").field(8).changeField("E");
            }
            resp.rebuild();
            resp.get("RSP").field(6).changeField("");
            resp.rebuild();

        }

        // This is set for every respType, including one that matches neither branch, where only
        // the MSH fields and this one change.
        resp.get("RSP").field(5).changeField(statusMsg);
        resp.rebuild();
       
    }
    
    public String getResp () {
        
        return resp.toString();
    }
}
