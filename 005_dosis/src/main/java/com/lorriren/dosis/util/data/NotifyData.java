/*
 * Every construction appends the same seven channel names to one static list shared by all
 * instances, so a second instance repeats each entry; getData returns that list itself.
 */
package com.lorriren.dosis.util.data;

import java.util.ArrayList;

class NotifyData {

    private static ArrayList<String> listenNotify = new ArrayList<>();

    NotifyData() {
        listenNotify.add("QUIT");
        listenNotify.add("new_rx");
        listenNotify.add("web_request");
        listenNotify.add("cabinetrownotify");
        listenNotify.add("handoff");
        listenNotify.add("sealed");
        listenNotify.add("rx_complete");
    }

    public ArrayList<String> getData() {
        return listenNotify;
    }
}
