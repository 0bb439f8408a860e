/*
 * Holds a text element's lines and drawing settings for LabelImager; a font and size the label
 * omits stay SansSerif and 20.
 */
package com.lorriren.dosis.util.labelformat;

/**
 * Label element holding one or more lines of text; y is the top of the first line.
 */
public class TextElement extends LabelElement {

    private String text = "";
    private String font = "SansSerif";
    /**
     * The font size LabelImager passes to Font; the image is drawn unscaled, so it is in dots.
     */
    private int size = 20;
    private boolean bold = false;
    /**
     * Degrees, turned about the element's x/y before drawing.
     */
    private int orientation = 0;

    public TextElement() {
        // Matches getElementType, so a new text element is described as "Text" until
        // setDescription changes it.
        super.setDescription("Text");
    }

    @Override
    public String getElementType() {
        return "Text";
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
