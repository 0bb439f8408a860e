/*
 * JNA mapping of a native notifier: initialise it, add listen strings, then block in
 * listenForNotifications, which passes each notification's native strings to the callback.
 */
package com.lorriren.dosis.util.data;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;

public interface DbNotifyLibrary extends Library {

    int initializeDbNotify(String application_name);

    int addListenString(String str);

    int listenForNotifications(DbNotifyCallback cb);

    void freePointer(Pointer ptr);

    public static interface DbNotifyCallback extends Callback {

        void callback(Pointer notify_name, Pointer payload);
    }
}
