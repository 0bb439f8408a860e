/*
 * Parses a label XML string into a LabelData of TextElement and BarcodeElement objects, then draws
 * it into a one-bit BufferedImage. loadFormat must succeed before buildLabelImage, which reads the
 * labelData field that loadFormat sets. Each method clears its own result first, so after a
 * failure the getters return null rather than the previous label. Elements are drawn in document
 * order, each under its own translate and rotate, which are undone before the next element.
 */
package com.lorriren.dosis.util.labelformat;

import com.google.zxing.oned.Code128Writer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Turns the text of an image (".TEM") label template into a one-bit label image. The template's
 * output is an XML label, for example:
 * <pre>
 * &lt;label width="800" height="400" pitch="200"&gt;
 *   &lt;text x="10" y="10" size="28" bold="true"&gt;${patName}&lt;/text&gt;
 *   &lt;barcode x="10" y="300" barheight="60" factor="2" caption="true"&gt;${rxnumber}&lt;/barcode&gt;
 * &lt;/label&gt;
 * </pre>
 * Sizes and positions are in dots. A text element may hold several lines. A barcode element's
 * attributes are the settings of BarcodeElement (type, caption, barheight, orientation, factor,
 * captionfont, captionsize); only type "128" (Code 128) is drawn.
 */
public class LabelImager {
    /**
     * Assigned by the constructor and shared by all instances.
     */
    static Logger log;

    private LabelData labelData;
    private BufferedImage labelImage;

    public LabelImager() {
        log = Logger.getLogger(this.getClass().getName());
    }

    /**
     * Parses the label XML; every element is moved by xOff/yOff. Returns false if it is not a
     * valid label.
     */
    public boolean loadFormat(String data, int xOff, int yOff) {
        // Cleared first so that a failed parse leaves getLabelData returning null.
        labelData = null;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(data))).getDocumentElement();
            // A missing size or pitch falls back to 800 by 400 dots at pitch 200.
            LabelData lbl = new LabelData(intAttr(root, "width", 800), intAttr(root, "height", 400),
                    intAttr(root, "pitch", 200));
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                // Only direct children of the root are read, and whitespace, text and comment
                // nodes between them are skipped.
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element e = (Element) nodes.item(i);
                LabelElement el;
                if (e.getTagName().equals("text")) {
                    TextElement txt = new TextElement();
                    // trim drops the indentation around the content, but inner newlines remain and
                    // become separate lines in drawLines.
                    txt.setText(e.getTextContent().trim());
                    if (e.hasAttribute("font")) {
                        txt.setFont(e.getAttribute("font"));
                    }
                    // Passing the current size as the default keeps TextElement's 20 when the
                    // attribute is absent.
                    txt.setSize(intAttr(e, "size", txt.getSize()));
                    // A missing attribute reads as "", which parseBoolean turns into false; only
                    // "true" in any case turns bold on.
                    txt.setBold(Boolean.parseBoolean(e.getAttribute("bold")));
                    txt.setOrientation(intAttr(e, "orientation", 0));
                    el = txt;
                } else if (e.getTagName().equals("barcode")) {
                    BarcodeElement bc = new BarcodeElement();
                    bc.setValue(e.getTextContent().trim());
                    if (e.hasAttribute("type")) {
                        bc.setType(e.getAttribute("type"));
                    }
                    bc.setCaption(Boolean.parseBoolean(e.getAttribute("caption")));
                    bc.setBarheight(intAttr(e, "barheight", bc.getBarheight()));
                    bc.setOrientation(intAttr(e, "orientation", 0));
                    if (e.hasAttribute("factor")) {
                        bc.setFactor(Float.parseFloat(e.getAttribute("factor")));
                    }
                    if (e.hasAttribute("captionfont")) {
                        bc.setCaptionfont(e.getAttribute("captionfont"));
                    }
                    bc.setCaptionsize(intAttr(e, "captionsize", bc.getCaptionsize()));
                    el = bc;
                } else {
                    // Any tag other than text or barcode rejects the whole label.
                    log.error("Unknown label element: " + e.getTagName());
                    return false;
                }
                // The offsets shift every element, e.g. x="10" with xOff 5 places it at 15.
                el.setX(intAttr(e, "x", 0) + xOff);
                el.setY(intAttr(e, "y", 0) + yOff);
                lbl.getElements().add(el);
            }
            labelData = lbl;
            return true;
        } catch (Exception ex) {
            log.error("Could not load label format.", ex);
        }
        return false;
    }

    /**
     * Draws the loaded label in black on white. Returns false if no label is loaded or an element
     * cannot be drawn.
     */
    public boolean buildLabelImage() {
        labelImage = null;
        if (labelData == null) {
            return false;
        }
        // TYPE_BYTE_BINARY stores one bit per pixel, and a new image starts with every pixel
        // black.
        BufferedImage img = new BufferedImage(labelData.getWidth(), labelData.getHeight(),
                BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = img.createGraphics();
        try {
            g.setColor(Color.WHITE);
            // The white fill is needed because the image would otherwise print as solid black.
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.setColor(Color.BLACK);
            for (LabelElement el : labelData.getElements()) {
                // Saved so that this element's translate and rotate do not carry over to the next
                // one.
                AffineTransform saved = g.getTransform();
                g.translate(el.getX(), el.getY());
                if (el instanceof TextElement) {
                    TextElement txt = (TextElement) el;
                    // The rotation is about the element's x/y because translate came first; with y
                    // pointing down, orientation 90 turns the text clockwise so it runs downward.
                    g.rotate(Math.toRadians(txt.getOrientation()));
                    g.setFont(new Font(txt.getFont(), txt.isBold() ? Font.BOLD : Font.PLAIN, txt.getSize()));
                    drawLines(g, txt.getText(), 0);
                } else {
                    BarcodeElement bc = (BarcodeElement) el;
                    if (!bc.getType().equals("128")) {
                        log.error("Unsupported barcode type: " + bc.getType());
                        // An unsupported type fails the whole image, and finally still disposes
                        // the graphics.
                        return false;
                    }
                    g.rotate(Math.toRadians(bc.getOrientation()));
                    boolean[] bars = new Code128Writer().encode(bc.getValue());
                    // The factor is rounded to a whole module width in dots, at least 1: 2.4 gives
                    // 2, and 0.3 rounds to 0 and becomes 1.
                    int module = Math.max(1, Math.round(bc.getFactor()));
                    for (int i = 0; i < bars.length; i++) {
                        if (bars[i]) {
                            // Each true module becomes a bar module dots wide, so with module 2
                            // the module at index 10 fills x 20 to 21 across the full bar height.
                            g.fillRect(i * module, 0, module, bc.getBarheight());
                        }
                    }
                    if (bc.isCaption()) {
                        g.setFont(new Font(bc.getCaptionfont(), Font.PLAIN, bc.getCaptionsize()));
                        // The caption starts 2 dots below the bottom of the bars.
                        drawLines(g, bc.getValue(), bc.getBarheight() + 2);
                    }
                }
                g.setTransform(saved);
            }
            labelImage = img;
            return true;
        } catch (Exception ex) {
            // Also catches values Code128Writer refuses to encode, leaving labelImage null.
            log.error("Could not build label image.", ex);
        } finally {
            g.dispose();
        }
        return false;
    }

    public BufferedImage getLabelImage() {
        return labelImage;
    }

    public LabelData getLabelData() {
        return labelData;
    }

    /**
     * top is the upper edge of the first line: with ascent 16 and height 20, lines are drawn on
     * baselines 16, 36, 56 and so on.
     */
    private void drawLines(Graphics2D g, String text, int top) {
        FontMetrics fm = g.getFontMetrics();
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            // trim also strips the \r left over from \r\n line ends.
            g.drawString(lines[i].trim(), 0, top + fm.getAscent() + i * fm.getHeight());
        }
    }

    /**
     * A present but non-numeric value, including "", throws NumberFormatException, which
     * loadFormat catches and turns into false.
     */
    private static int intAttr(Element e, String name, int dflt) {
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name).trim()) : dflt;
    }
}
