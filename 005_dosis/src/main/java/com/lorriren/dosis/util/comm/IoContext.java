/*
 * Carries caller data that is handed back with callbacks: an int and text, or any object,
 * depending on which constructor is used. Fields not given keep 0 or null.
 */
package com.lorriren.dosis.util.comm;

/** 
 * Object to contain any context data related to io object
 */
public class IoContext {
    private int intContext;
    private String textContext;
    private Object object;

    public Object getObject() {
        return object;
    }

    /**
     * This is the only place the object can be set, as it has no setter.
     */
    public IoContext(Object object) {
        this.object = object;
    }

    public IoContext(int intContext, String textContext) {
        this.intContext = intContext;
        this.textContext = textContext;
    }

    public IoContext(int intContext) {
        this.intContext = intContext;
    }
    public IoContext(String textContext) {
        this.textContext = textContext;
    }
    
    public int getIntContext() {
        return intContext;
    }

    public void setIntContext(int intContext) {
        this.intContext = intContext;
    }

    public String getTextContext() {
        return textContext;
    }

    public void setTextContext(String textContext) {
        this.textContext = textContext;
    }
}
