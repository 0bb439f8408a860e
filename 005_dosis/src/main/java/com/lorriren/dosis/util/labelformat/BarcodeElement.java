package com.lorriren.dosis.util.labelformat;

/**
 * Label element holding barcode settings; every field starts with a default, so a new instance is
 * usable before any setter is called.
 */
public class BarcodeElement extends LabelElement {

    /**
     * Defaults to "128"; the string is stored as given and nothing here checks it against a known
     * set.
     */
    private String type = "128";
    private boolean caption = false;
    private int barheight = 30;
    private String value = "";
    private int orientation = 0;
    private float factor = 1.0f;
    //Font
    private String captionfont = "SansSerif";
    private int captionsize = 8;
    private String sample = "";

    /**
     * Sets the shared description to "Barcode", matching what getElementType returns.
     */
    public BarcodeElement() {
        super.setDescription("Barcode");
    }


    
    @Override
    public String getElementType() {
        return "Barcode";
    }

        /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the caption
     */
    public boolean isCaption() {
        return caption;
    }

    /**
     * @param caption the caption to set
     */
    public void setCaption(boolean caption) {
        this.caption = caption;
    }

    /**
     * @return the barheight
     */
    public int getBarheight() {
        return barheight;
    }

    /**
     * @param barheight the barheight to set
     */
    public void setBarheight(int barheight) {
        this.barheight = barheight;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the orientation
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * @param orientation the orientation to set
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * @return the factor
     */
    public float getFactor() {
        return factor;
    }

    /**
     * @param factor the factor to set
     */
    public void setFactor(float factor) {
        this.factor = factor;
    }

    /**
     * @return the captionfont
     */
    public String getCaptionfont() {
        return captionfont;
    }

    /**
     * @param captionfont the captionfont to set
     */
    public void setCaptionfont(String captionfont) {
        this.captionfont = captionfont;
    }

    /**
     * @return the captionsize
     */
    public int getCaptionsize() {
        return captionsize;
    }

    /**
     * @param captionsize the captionsize to set
     */
    public void setCaptionsize(int captionsize) {
        this.captionsize = captionsize;
    }

    /**
     * @return the sample
     */
    public String getSample() {
        return sample;
    }

    /**
     * @param sample the sample to set
     */
    public void setSample(String sample) {
        this.sample = sample;
    }

    

}
