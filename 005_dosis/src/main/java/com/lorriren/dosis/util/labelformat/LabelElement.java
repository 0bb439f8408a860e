package com.lorriren.dosis.util.labelformat;

/**
 * One element of a label (text or barcode), placed at x/y dots from the label's top left corner.
 */
public abstract class LabelElement {

    /**
     * Starts empty rather than null.
     */
    private String description = "";
    /**
     * Positions are in dots. LabelImager has already added its x/y offsets when it stores them.
     */
    private int x = 0;
    private int y = 0;

    public abstract String getElementType();

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
