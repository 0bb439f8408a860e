package com.lorriren.dosis.util.labelformat;

import java.io.ByteArrayOutputStream;

/**
 * Three separate buffers for command header, image body and footer. Each starts empty, so unused
 * parts can be written out as zero bytes.
 */
public class LabelByteData {
    private ByteArrayOutputStream lblHeader = new ByteArrayOutputStream();
    private ByteArrayOutputStream lblBody = new ByteArrayOutputStream();
    private ByteArrayOutputStream lblFooter = new ByteArrayOutputStream();

    /**
     * @return the lblHeader
     */
    public ByteArrayOutputStream getLblHeader() {
        return lblHeader;
    }

    /**
     * @param lblHeader the lblHeader to set
     */
    public void setLblHeader(ByteArrayOutputStream lblHeader) {
        // The setters replace the whole buffer, so any data already written to the old buffer is
        // dropped.
        this.lblHeader = lblHeader;
    }

    /**
     * @return the lblBody
     */
    public ByteArrayOutputStream getLblBody() {
        return lblBody;
    }

    /**
     * @param lblBody the lblBody to set
     */
    public void setLblBody(ByteArrayOutputStream lblBody) {
        this.lblBody = lblBody;
    }

    /**
     * @return the lblFooter
     */
    public ByteArrayOutputStream getLblFooter() {
        return lblFooter;
    }

    /**
     * @param lblFooter the lblFooter to set
     */
    public void setLblFooter(ByteArrayOutputStream lblFooter) {
        this.lblFooter = lblFooter;
    }


}
