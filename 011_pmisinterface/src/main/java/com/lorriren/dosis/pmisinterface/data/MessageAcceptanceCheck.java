/*
 * Decides whether a parsed message is accepted by testing an ordered list of lookup rules against
 * tag values read from a PmisParser. Rules are added through add and kept in insertion order.
 * isMessageAccepted walks them, and the first rule whose pattern matches decides the outcome.
 * toString lists every rule for logging.
 */
package com.lorriren.dosis.pmisinterface.data;

import com.lorriren.dosis.pmisinterface.parser.PmisParser;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class MessageAcceptanceCheck {
    
    private ArrayList<MessageAcceptanceLookup> messageAcceptanceList;
    private static final Logger log = Logger.getLogger(MessageAcceptanceCheck.class.getName());

    
    public MessageAcceptanceCheck(){
        messageAcceptanceList = new ArrayList<MessageAcceptanceLookup>();
    }   
    
    public void add(MessageAcceptanceLookup mal){
        messageAcceptanceList.add(mal);
    }
    
    /**
     * An empty rule list accepts every message; with rules present, a message that matches none of
     * them is rejected.
     */
    public boolean isMessageAccepted(PmisParser pmisParser) {
        if(messageAcceptanceList.isEmpty()){
                return true;
        }
        
        for(MessageAcceptanceLookup messageAcceptanceLookup : messageAcceptanceList){
            try {
                // The match covers the whole value, with each % acting as a wildcard and other
                // regex characters keeping their regex meaning; for example test_value "AB%"
                // becomes "AB.*", which matches "ABC" but not "XABC".
                boolean isMatch = pmisParser.getValueFromTag(messageAcceptanceLookup.getData_tag()).matches(messageAcceptanceLookup.getTest_value().replaceAll("%", ".*"));
                if (!isMatch) {
                    continue;
                }
                log.debug("isMessageAccepted: Matched on id:" + messageAcceptanceLookup.getId()
                        + ", tag:" + messageAcceptanceLookup.getData_tag()
                        + ", test_value:" + messageAcceptanceLookup.getTest_value()
                        + ", value:" + pmisParser.getValueFromTag(messageAcceptanceLookup.getData_tag())
                        + ", accepted:" + messageAcceptanceLookup.isAcceptance());
                return messageAcceptanceLookup.isAcceptance();
            } catch (NullPointerException ex) {
                continue;
            }
        }
        return false;
    }
    
    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("MessageAcceptanceLookup:\n");
        for(MessageAcceptanceLookup messageAcceptanceLookup : messageAcceptanceList){
            sb.append("id:");
            sb.append(messageAcceptanceLookup.getId());
            sb.append(", data_tag:");
            sb.append(messageAcceptanceLookup.getData_tag());
            sb.append(", test_value:");
            sb.append(messageAcceptanceLookup.getTest_value());
            sb.append(", acceptance:");
            sb.append(messageAcceptanceLookup.isAcceptance());
            sb.append(", action:");
            sb.append(messageAcceptanceLookup.getAction());
            sb.append("\n");
        }
        return sb.toString();
    }
}
