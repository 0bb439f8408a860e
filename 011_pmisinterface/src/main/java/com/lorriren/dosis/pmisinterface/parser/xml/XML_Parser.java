/*
 * Turns an XML message into flat key/value maps and commits one request per MedItem element
 * through the DbParser. parse only builds a DOM document. commitParsed then walks that document
 * with traverse, which keys each text node and attribute by its element path, such as
 * "Root>Order>MedItem>MedCd", adds a "[n" suffix to repeated paths, and writes into whichever map
 * data_map points at. Values met before the first MedItem go to order_data_map and later ones to
 * rx_data_map. Each further MedItem commits the previous one, and createDataMap commits the last
 * one, so parse must run before commitParsed.
 */
package com.lorriren.dosis.pmisinterface.parser.xml;

import com.lorriren.dosis.pmisinterface.HostParser;
import com.lorriren.dosis.pmisinterface.data.DbParser;
import com.lorriren.dosis.pmisinterface.exception.DbParserSQLException;
import com.lorriren.dosis.pmisinterface.exception.RetrieveException;
import com.lorriren.dosis.pmisinterface.exception.RulesException;
import com.lorriren.dosis.pmisinterface.parser.Mapping;
import com.lorriren.dosis.pmisinterface.parser.PmisParser;
import com.lorriren.dosis.util.comm.CommHelper;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XML_Parser implements PmisParser {

    private final static Logger log = Logger.getLogger(HostParser.class.getName());
    //attributes to identify the Parser
    private Document doc = null;
    private String raw_message = null;
     
    /**
     * These address options are read in the constructor; when XML_ADDR_NODENAME_ONLY is set, both
     * stay false.
     */
    private boolean addressIncludes1stAttribute = false;
    private boolean addressIncludesInstanceZero = false;
    private String sig_hoa_delimiter = "";
    private String sig_qty_delimiter = "";
    /**
     * Stays empty unless a SIG_HOA delimiter and a matching mapping both exist; while it is empty,
     * no text value is split.
     */
    private String sig_hoa_tag = "";

    /**
     * Counts how often each address has been seen, so repeated keys get suffixes; it is cleared
     * for each message and at every MedItem that follows a committed one.
     */
    private final Map<String, Instance> instanceMap = new HashMap<>();
    private final DbParser dbParser;
    private boolean addressHasLastNodeOnly = false;
    private final LinkedHashMap <String,String> order_data_map = new LinkedHashMap<>();
    private final LinkedHashMap <String,String> rx_data_map = new LinkedHashMap<>();
    /**
     * Points at order_data_map until the first MedItem and at rx_data_map from then on, up to the
     * end of the message.
     */
    private LinkedHashMap <String,String> data_map = null;         //this is the top level map that is filled by traverse
    
    private final LinkedHashMap<String, Mapping> map_list = new LinkedHashMap<>();
    private final LinkedHashMap<String, Mapping> tag_list = new LinkedHashMap<>();
    private final Map<String, Integer> indexMap = new HashMap<>();
    
    // xml node names
    private final String rxOnElement = "MedItem";
    
    //tag build rules, read from the parser attributes
    private String tag_build_rule_fill_instance = "NONE";
    private String tag_build_rule_rx_number = "NONE";
    private String tag_build_rule_batch_id = "NONE";
    
    
    // an XML parser takes the DbParser
    public XML_Parser(DbParser dbParser) throws DbParserSQLException {
 
        this.dbParser = dbParser;
        
        sig_hoa_delimiter = dbParser.retrieveAttributeText("SIG_HOA_DELIMITER", sig_hoa_delimiter);
        sig_qty_delimiter = dbParser.retrieveAttributeText("SIG_QTY_DELIMITER", sig_qty_delimiter);
        this.tag_build_rule_rx_number = dbParser.retrieveAttributeText("TAG_BUILD_RULE_RX_NUMBER",tag_build_rule_rx_number );
        this.tag_build_rule_fill_instance = dbParser.retrieveAttributeText("TAG_BUILD_RULE_FILL_INSTANCE",tag_build_rule_fill_instance );
        this.tag_build_rule_batch_id = dbParser.retrieveAttributeText("TAG_BUILD_RULE_BATCH_ID",tag_build_rule_batch_id);
        
        
        // When this flag is set, the other two address flags are forced off whatever the database
        // holds.
        this.addressHasLastNodeOnly = dbParser.retrieveAttributeBoolean("XML_ADDR_NODENAME_ONLY",addressHasLastNodeOnly);

        if(this.addressHasLastNodeOnly){
            this.addressIncludes1stAttribute  = false;
            this.addressIncludesInstanceZero  = false;
        }else{
            this.addressIncludes1stAttribute  = dbParser.retrieveAttributeBoolean("XML_ADDR_INCLUDES_ATTRIBUTE",addressIncludes1stAttribute);
            this.addressIncludesInstanceZero  = dbParser.retrieveAttributeBoolean("XML_ADDR_INCLUDES_INSTANCE_ZERO",addressIncludesInstanceZero);
        }
        
        //
        // RETRIEVE THE MAPPINGS:
        dbParser.retrieveParserMappings(this.map_list, this.tag_list);
      
        // Without a HOA delimiter, sig_hoa_tag stays empty and splitSig is never called.
        if(!sig_hoa_delimiter.isEmpty()){
            // use whichever of the 2 SIG_HOA mappings is present
            if(tag_list.containsKey("SIG_HOA")){
                sig_hoa_tag = tag_list.get("SIG_HOA").getMapping();
            } else if(tag_list.containsKey("SIG_HOA_0.1")){
                // Only the part of the mapping before its first dot is kept; for example, a
                // mapping "A>Sig.0.1" gives "A>Sig", the prefix that traverse compares against.
                sig_hoa_tag = tag_list.get("SIG_HOA_0.1").getMapping().replaceFirst("\\..*", "");            
            }
        }
        
    }
    
    @Override
    public void parse(String raw_message) {
        
        //the Xml Parser does not parse one request at a time but can handle multiple requests in a message that are separated by
        // MedItem nodes.  For each MedItem node found in traverse a commitRequest is done.  so the parse will do less!
        this.indexMap.clear();
        this.raw_message = raw_message;
        // A message that fails to parse leaves doc null, which validate reports and createDataMap
        // skips; either way the document from the earlier message is replaced.
        this.doc = parseXMLDocument(raw_message);
    }

    public boolean validate() {
        
        return doc != null;
    }

    private String makeRxOrderidPkgidDrugid(){
        // A missing key becomes the text "null" through concatenation; OrderNumber 123, PkgNum 4
        // and MedCd ABC give "123-4-ABC". These short keys only match entries whose whole address
        // is the node name, as with XML_ADDR_NODENAME_ONLY.
        return this.order_data_map.get("OrderNumber") + "-" + this.order_data_map.get("PkgNum") + "-" + this.rx_data_map.get("MedCd") ; 
    }
  
    private String makeBatchOrderidPkgid(){
        return this.order_data_map.get("OrderNumber") + "-" + this.order_data_map.get("PkgNum") ; 
    }
    
    
    /**
     * Builds the configured UDM values into order_data_map, then commits the order values and the
     * current rx values together. An unknown rule is only logged and leaves that key unset, or
     * holding the value from an earlier MedItem, because order_data_map persists for the whole
     * message.
     */
    public void commitRequest() throws DbParserSQLException{ 
        
        //apply the UDM tag Build Rules
        // if the UDM tag is mapped then build its value
        if(this.map_list.containsKey("UDM_FILL_INSTANCE")){
            switch (this.tag_build_rule_fill_instance){
                case "ALWAYS_ZERO":
                    order_data_map.put("UDM_FILL_INSTANCE", "0");
                    break;
                default:
                    log.error("map_list.containsKey('UDM_FILL_INSTANCE') but an UNKNOWN fill_instance_build_rule:"+tag_build_rule_fill_instance);
                    break;
            }
        }

        if(this.map_list.containsKey("UDM_RX_NUMBER")){
            switch (this.tag_build_rule_rx_number){
                case "ORDERID_PKGID_DRUGID":
                    order_data_map.put("UDM_RX_NUMBER", makeRxOrderidPkgidDrugid());
                    break;
                default:
                    log.error("map_list.containsKey('UDM_RX_NUMBER') but rx_id_build_rule:"+tag_build_rule_rx_number);
                    break;
            }
        }
        if(this.map_list.containsKey("UDM_BATCH_ID")){
            switch (this.tag_build_rule_batch_id){
                case "ORDERID_PKGID":
                    order_data_map.put("UDM_BATCH_ID", makeBatchOrderidPkgid());
                    break;
                default:
                    log.error("map_list.containsKey('UDM_RX_NUMBER') but batch_id_build_rule:"+tag_build_rule_batch_id);
                    break;
            }
        }
        
        // create the rx_data_map and commit it to the db
        rx_data_map.putAll(this.order_data_map);
        // The merge above runs after the rx values are in, so an order key overwrites an rx key of
        // the same name. rx_data_map is emptied only if the commit succeeds.
        dbParser.commitDataMap(this.map_list, rx_data_map);
        rx_data_map.clear();
    }
    
    
    @Override
    public void commitRaw(String raw_message) throws DbParserSQLException {
       if(this.dbParser != null){
            this.dbParser.create();
            // As in the positional parser, create() is called before the encoded raw text is
            // inserted.
            String raw_encoded_message = CommHelper.convertFromNonPrintableChars(raw_message);
            this.dbParser.insertRawMessage(raw_encoded_message);
        }else{
            log.fatal("dbParser is NULL, Something has gone terribly ary!");
            throw new DbParserSQLException("","dbParser is NULL");
        }
    }
    
    @Override
    public void commitParsed() throws DbParserSQLException {
        
        // Commits through createDataMap, one request per MedItem, rather than one map for the
        // whole message.
        createDataMap();  //creates each rx

    }

    @Override
    public String ack() {
        return "TODO:ACK";
    }

    @Override
    public boolean isAckString(String ackString) {
        return true;
    }
    
    @Override
    public String nack() {
        return "TODO:NACK";
    }

    @Override
    public String nackBadMsg() {
        return "TODO:NACK_BAD_MSG";
    }

    @Override
    public boolean hasRequestMessage() {
        return true;
    }
    
    public void createDataMap() throws DbParserSQLException {

        if (doc != null) {
            final Element root = doc.getDocumentElement();
            System.out.println("createDataMap ...");
            // Resets all per-message state and points data_map at order_data_map before walking
            // from the root.
            instanceMap.clear();
            this.rx_data_map.clear();
            this.order_data_map.clear();
            this.data_map = order_data_map;
            traverse(root, 0, "");
            // Commits the last MedItem, or only the order values when the message has no MedItem;
            // earlier MedItems are committed inside traverse.
            this.commitRequest();
        }
    }

    public Document parseXMLDocument(String message) {
        // Any failure, including a factory feature the XML parser does not support, is logged and
        // gives null. Removing \p{Cntrl} also strips tab, CR and LF, even inside text values, and
        // getBytes uses the platform default charset.
        Document retval = null;
        try {
            // first, remove all control characters so the XML parser doesn't fail
            message = message.replaceAll("\\p{Cntrl}", "");
            
            //remove the utf-16 encoding declaration
            //so the XML parser does not complain when the actual xml encoding is different
            message = message.replaceFirst("encoding=\"utf-16\"", "");

            final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setXIncludeAware(false);
            docBuilderFactory.setExpandEntityReferences(false);
            final DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

            final ByteArrayInputStream bs = new ByteArrayInputStream(message.getBytes());

            retval = docBuilder.parse(bs);
            // normalize merges adjacent text nodes, so each element's text reaches traverse as a
            // single #text node.
            retval.getDocumentElement().normalize();
            
           
        } catch (SAXParseException err) { // XML file is not well formed
            log.error("XML parsing error.", err);
        } catch (SAXException e) {
            final Exception x = e.getException();
            log.error("XML Exception.", x == null ? e : x);
        } catch (Exception ex) {
            log.error("Unexpected exception.", ex);
        }
        return retval;
    }

    /**
     * Walks the tree depth-first. The root name starts the address and each child element appends
     * ">" plus its name. The first sighting of an address gets no suffix, or "[0" when instance
     * zero is included; the second gets "[1" and the third "[2".
     */
    public void traverse(Node n, int level, String address) {

        final String value = n.getNodeValue();
        final NamedNodeMap attributes = n.getAttributes();

        if (n.getNodeName().equals("#text")) {
            if(this.addressHasLastNodeOnly){
                // The greedy match removes everything up to the last ">", so "Root>Order>PkgNum"
                // becomes "PkgNum"; only text keys are shortened, and attribute keys keep the full
                // path.
                address = address.replaceFirst(".*>", "");
            }
            final int instance = getInstance(address);
            // A text node is stored at its first sighting even when blank; later blank ones, such
            // as spaces between elements, are skipped.
            if (instance == 0 || !value.trim().isEmpty()) {
                String instance_addr = "";
                if (addressIncludesInstanceZero || instance != 0) {
                    instance_addr = makeInstanceString(instance);
                }
                // The counter is bumped after it is read, so the next text at this address gets
                // the next suffix.
                addInstance(address);
                if (dbParser != null) {
                    // startsWith also matches longer element names that begin with the tag, and
                    // those values are split too.
                    if (!sig_hoa_tag.isEmpty() && address.startsWith(sig_hoa_tag)){
                        splitSig(address, instance_addr, value);
                    }else{
                        data_map.put(address + instance_addr, value);
                    }
                } else {
                    System.out.println(address + instance_addr + " = [" + value + "]");
                }
            }
        } else {
            if(address.isEmpty()){
                address += n.getNodeName();
            }else{
                // The first MedItem only switches the target map, and each later one first commits
                // the values gathered for the previous MedItem. If a MedItem added no values,
                // rx_data_map is still empty, so the next MedItem is treated as the first and no
                // commit happens between them.
                if(n.getNodeName().equals(this.rxOnElement)){
                    //if the rx_data_map is not empty, create the request and commit.
                    if(rx_data_map.isEmpty()){     //ie first instance of MedItem 
                        
                        // the first rx node encountered in the message has traversed
                        // therefore switch away from the order_data_map to the rx_data_map
                        this.data_map = this.rx_data_map;
                        
                    }else{          //  not the first instance of MedItem so save the rx_data_map for the previous rx
                                    //  and create a rx_data_map for the next rx.

                        //this is where the each rx NODE gets COMMITTED
                        try {
                            this.commitRequest();
                        } catch (DbParserSQLException ex) {
                            // A request whose commit failed is marked malformed, as a nacked
                            // message is; the next MedItem still gets its own request and values.
                            log.error("Exception with trying to save request.", ex);
                            try {
                                dbParser.markRequestAsMalformed();
                            } catch (DbParserSQLException ex2) {
                                log.error("Exception with trying to mark request as malformed.", ex2);
                            }
                        }
                        try {
                            // A new request is created after the commit whether or not the commit
                            // failed, so the next MedItem's values go into their own request.
                            dbParser.create();
                        } catch (DbParserSQLException ex) {
                            log.error("Exception with trying to create request.", ex);
                        }
                        // data_map is rx_data_map here; the commit already emptied it on success,
                        // and this also drops the values after a failed commit. Clearing
                        // instanceMap restarts the suffixes, so each MedItem's keys begin without
                        // "[n".
                        this.data_map.clear();              // clear the local rx_data_map
                        this.instanceMap.clear(); 
                    }
                }
                // The MedItem element itself is still appended, so rx keys read like
                // "Root>Order>MedItem>MedCd".
                address += ">" + n.getNodeName();
            }
        }

        // With XML_ADDR_INCLUDES_ATTRIBUTE, the first attribute in the order the DOM returns them
        // joins the address as ":name=value" and is passed to children. The other attributes are
        // then stored under that address alone and told apart only by "[n". Without that option
        // each attribute gets ":name", as in "Root>Order:id".
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            String instance_addr = "";
            if (i == 0 && addressIncludes1stAttribute) {
                address += ":" + attributes.item(i).getNodeName() + "=" + attributes.item(i).getNodeValue();
            } else {
                String attrib = "";
                if (!addressIncludes1stAttribute) {
                    attrib = ":" + attributes.item(i).getNodeName();
                }
                final int instance = getInstance(address + attrib);
                addInstance(address + attrib);
                if (addressIncludesInstanceZero || instance != 0) {
                    instance_addr = makeInstanceString(instance);
                }
                if (dbParser != null) {
                    data_map.put(address + attrib + instance_addr, attributes.item(i).getNodeValue());
                } else {
                    System.out.println(address + attrib + instance_addr + " = " + attributes.item(i).getNodeValue());
                }
            }
        }

        if (n.hasChildNodes()) {
            final NodeList nl = n.getChildNodes();
            final int size = nl.getLength();
            for (int i = 0; i < size; i++) {
                // Children inherit this node's address, including any folded-in attribute, but not
                // changes made by their siblings, since address is a local String.
                traverse(nl.item(i), level + 1, address);
            }
        }
    }

    /**
     * Only the split keys are written; the unsplit value is not stored under the address itself.
     * An empty value still yields one part, with two empty entries.
     */
    private void splitSig(String address, String instance_addr, String value) {
        int hoa_num = 1;
        // Both delimiters are regular expressions. Each part gives keys ".n.0" and ".n.1" with n
        // counting from 1, such as "SIG.1.0" and "SIG.1.1". A part without the qty delimiter
        // gets an empty ".n.1" value.
        for (final String hoa : value.split(sig_hoa_delimiter)) {
            final String[] qty = hoa.split(sig_qty_delimiter);
            data_map.put(address + instance_addr + "." + hoa_num + ".0", qty.length > 0 ? qty[0] : "");
            data_map.put(address + instance_addr + "." + hoa_num + ".1", qty.length > 1 ? qty[1] : "");
            hoa_num++;
        }

    }

    /**
     * Adds only an opening bracket: 2 gives "[2", with no closing bracket.
     */
    private String makeInstanceString(int instance) {
        return "[" + instance;
    }

    // returns the number of times that this address has occurred in the document.
    private int getInstance(String address) {
        // Reads without counting: 0 for an unseen address, otherwise the number of addInstance
        // calls it has had, which callers use as the suffix before bumping it.
        int instance = 0;
        if (instanceMap.containsKey(address)) {
            final Instance i = instanceMap.get(address);
            instance = i.getInstance();
        }

        return instance;
    }

    /**
     * Records one more sighting; a new address starts at 1, so its second sighting reads as 1.
     */
    private void addInstance(String address) {
        Instance instance = null;
        if (instanceMap.containsKey(address)) {
            instance = instanceMap.get(address);
            instance.incr();
        } else {
            instance = new Instance();
            instanceMap.put(address, instance);
        }
    }

    @Override
    public void retrieveData() throws RetrieveException {
    }

    @Override
    public boolean applyRules() throws RulesException {
        return true;
    }

    @Override
    public String getValueFromTag(String tag) {
        // RX_NUMBER and BATCH_ID map to the built UDM values, and any other tag is looked up as a
        // raw key. order_data_map still holds the last message's order values until the next
        // createDataMap.
        switch (tag) {
            case "FILL_INSTANCE":
                return this.getFillInstance();
            case "RX_NUMBER":
                return this.order_data_map.get("UDM_RX_NUMBER");
            case "BATCH_ID":
                return this.order_data_map.get("UDM_BATCH_ID");
            default:
                return this.order_data_map.get(tag);
        }
    }
    
    // support method to return the correct fill_instance value at the order level
    public String getFillInstance(){
        // A FILL_INSTANCE value from the message wins; an absent or empty one falls back to the
        // UDM value, and null comes back when neither exists.
        String instance = this.order_data_map.get("FILL_INSTANCE");
        if(instance == null || instance.isEmpty()){
            instance = this.order_data_map.get("UDM_FILL_INSTANCE");
        }
        return instance;
    }
    
    @Override
    public void setValueFromTag(String tag, String value) {
        log.error("Not supported yet.");
    }

    @Override
    public boolean isRequestComplete() {
        return true;
    }

    // internal classes
    class Instance {

        /**
         * Starts at 1 because an Instance is only created at an address's first sighting.
         */
        private int instance = 1;

        public int getInstance() {
            return instance;
        }

        public void setInstance(int instance) {
            this.instance = instance;
        }

        public void incr() {
            instance++;
        }
    }
}
