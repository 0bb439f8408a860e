/*
 * Reads and writes settings in a <config name=...> document with one <entry key=...> child per
 * setting, and keeps the root's name attribute from load to save. loadFromXML and
 * updateXMLProperty both go through parse, which rejects any other root element. saveToXML builds
 * a new document from the whole table, while updateXMLProperty edits the custom file's own
 * document so its other entries stay as they are. write serialises either document.
 */
package com.lorriren.dosis.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Properties kept in the settings file format of the dosis programs:
 * a root &lt;config name='...'&gt; with one &lt;entry key="KEY"&gt;value&lt;/entry&gt; per setting.
 */
public class DosisProperties extends Properties {

   private static final long serialVersionUID = 1L;

   private static final String ROOT = "config";
   private static final String ENTRY = "entry";
   private static final String KEY = "key";

   // name attribute of the root element, written back by saveToXML
   private String configName = "";

   public DosisProperties() {
      super();
   }

   /**
    * Overrides the Properties format with the config format; existing properties are not cleared,
    * so loaded entries are added to them or replace them.
    */
   @Override
   public synchronized void loadFromXML(InputStream in) throws IOException {
      try {
         Element root = parse(in);
         // getAttribute yields "" when the root has no name, and saveToXML then writes name="".
         this.configName = root.getAttribute("name");
         // getElementsByTagName finds entry elements at any depth, not only direct children of the
         // root.
         NodeList entries = root.getElementsByTagName(ENTRY);
         for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            // For a key given twice the later entry wins, and an entry without a key attribute is
            // stored under the key "".
            setProperty(entry.getAttribute(KEY), entry.getTextContent());
         }
      } finally {
         in.close();
      }
   }

   public void saveToXML(String fileName) throws IOException {
      try {
         Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         Element root = doc.createElement(ROOT);
         root.setAttribute("name", this.configName);
         doc.appendChild(root);
         // The TreeSet sorts the keys by case-sensitive natural order, so the same settings are
         // always written in the same order.
         for (String key : new TreeSet<String>(stringPropertyNames())) {
            root.appendChild(newEntry(doc, key, getProperty(key)));
         }
         write(doc, new File(fileName));
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         throw new IOException("Could not write " + fileName, e);
      }
   }

   /**
    * Copies the setting keyName from the default file into the custom file, replacing the custom
    * file's entry for that key. Nothing is written when the default file lacks the key.
    */
   public void updateXMLProperty(File defaultFile, File customFile, String keyName) throws IOException {
      DosisProperties defaults = new DosisProperties();
      defaults.loadFromXML(new java.io.FileInputStream(defaultFile));
      String value = defaults.getProperty(keyName);
      if (value == null) {
         return;
      }
      try {
         Element root = parse(new java.io.FileInputStream(customFile));
         Document doc = root.getOwnerDocument();
         NodeList entries = root.getElementsByTagName(ENTRY);
         // The list from getElementsByTagName is live and shrinks on each removal, so walking it
         // forward would skip the entry after each removed one.
         for (int i = entries.getLength() - 1; i >= 0; i--) {
            Element entry = (Element) entries.item(i);
            if (keyName.equals(entry.getAttribute(KEY))) {
               root.removeChild(entry);
            }
         }
         // Duplicate entries for the key collapse into this single one, which goes to the end of
         // the file.
         root.appendChild(newEntry(doc, keyName, value));
         write(doc, customFile);
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         throw new IOException("Could not update " + customFile, e);
      }
   }

   /**
    * Closes the stream in every case, so callers may pass a freshly opened FileInputStream.
    */
   private static Element parse(InputStream in) throws IOException {
      try {
         Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
         if (!ROOT.equals(root.getNodeName())) {
            throw new IOException("Settings root is <" + root.getNodeName() + ">, not <" + ROOT + ">");
         }
         return root;
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         throw new IOException(e.getMessage(), e);
      } finally {
         in.close();
      }
   }

   private static Element newEntry(Document doc, String key, String value) {
      Element entry = doc.createElement(ENTRY);
      entry.setAttribute(KEY, key);
      entry.setTextContent(value);
      return entry;
   }

   /**
    * Overwrites the file with indented UTF-8, and try-with-resources closes the stream even if
    * transform throws.
    */
   private static void write(Document doc, File file) throws Exception {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      try (OutputStream out = new FileOutputStream(file)) {
         t.transform(new DOMSource(doc), new StreamResult(out));
      }
   }
}
