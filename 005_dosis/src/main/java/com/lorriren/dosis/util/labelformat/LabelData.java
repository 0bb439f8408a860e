package com.lorriren.dosis.util.labelformat;

import java.util.ArrayList;

/**
 * A loaded label format: its size in dots, its pitch (dots per inch) and its elements in drawing
 * order.
 */
public class LabelData {

    private final int width;
    private final int height;
    private final int pitch;
    /**
     * The list is in drawing order, so later elements are drawn over earlier ones.
     */
    private final ArrayList<LabelElement> elements = new ArrayList<>();

    public LabelData(int width, int height, int pitch) {
        this.width = width;
        this.height = height;
        this.pitch = pitch;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPitch() {
        return pitch;
    }

    /**
     * The live list is returned, so callers add elements to it directly.
     */
    public ArrayList<LabelElement> getElements() {
        return elements;
    }
}
