package com.lorriren.dosis.pmisinterface.data;

/**
 * One acceptance rule: when the value at data_tag matches test_value, acceptance decides whether
 * the message is taken.
 */
public class MessageAcceptanceLookup {
    



    private int id;
    /**
     * Not read by MessageAcceptanceCheck, which keeps insertion order, so any sorting by this must
     * happen before add is called.
     */
    private int search_order;
    private String data_tag;
    private String test_value;
    private boolean acceptance;
    private String action;

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the search_order
     */
    public int getSearch_order() {
        return search_order;
    }

    /**
     * @param search_order the search_order to set
     */
    public void setSearch_order(int search_order) {
        this.search_order = search_order;
    }

    /**
     * @return the data_tag
     */
    public String getData_tag() {
        return data_tag;
    }

    /**
     * @param data_tag the data_tag to set
     */
    public void setData_tag(String data_tag) {
        this.data_tag = data_tag;
    }

    /**
     * @return the test_value
     */
    public String getTest_value() {
        return test_value;
    }

    /**
     * @param test_value the test_value to set
     */
    public void setTest_value(String test_value) {
        this.test_value = test_value;
    }

    /**
     * @return the acceptance
     */
    public boolean isAcceptance() {
        return acceptance;
    }

    /**
     * @param acceptance the acceptance to set
     */
    public void setAcceptance(boolean acceptance) {
        this.acceptance = acceptance;
    }

    /**
     * @return the action
     */
    public String getAction() {
        return action;
    }

    /**
     * @param action the action to set
     */
    public void setAction(String action) {
        this.action = action;
    }
}
