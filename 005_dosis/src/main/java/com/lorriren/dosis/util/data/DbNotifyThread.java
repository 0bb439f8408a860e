/*
 * Runs a native database notification listener on its own thread and passes each notification to a
 * subclass's string callback. Listen strings are queued with addListen or the constructor.
 * listen() starts the thread, and run loads the library, initialises it with the application name,
 * submits every queued string and then blocks in listenForNotifications. Strings queued after run
 * has submitted them are not sent. Failures there are logged and end the thread.
 */
package com.lorriren.dosis.util.data;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class DbNotifyThread extends Thread implements DbNotifyLibrary.DbNotifyCallback {

   /**
    * Stack frame 1 is this class's static initializer, so the logger is named after
    * DbNotifyThread.
    */
   private static final Logger logger = Logger.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());

   private final ArrayList<String> listenMap = new ArrayList<String>();
   private static DbNotifyLibrary dbNotifyLib = null;
   private final String app_name;

   public static DbNotifyLibrary getDbNotifyLib() {
      return dbNotifyLib;
   }

   public DbNotifyThread(String app_name) {
      this.app_name = app_name;
   }

   public DbNotifyThread(String app_name, ArrayList<String> listenMap) {
      this.app_name = app_name;
      this.listenMap.addAll(listenMap);
   }

   public void addListen(String listen)
   {
       listenMap.add(listen);
   }

   private void initialize() {
      // Static, so the library is loaded once and shared by every listener thread in the JVM; each
      // thread still calls initializeDbNotify.
      if(dbNotifyLib == null) {
          dbNotifyLib = Native.loadLibrary("dbnotify", DbNotifyLibrary.class);
      }

      dbNotifyLib.initializeDbNotify(app_name);
   }

   public void submitListenRequests() {
      for(String listenTo : listenMap) {
         logger.info("Adding: " + listenTo);
         dbNotifyLib.addListenString(listenTo);
      }
   }

   public void run() {
      logger.info("Run...");
      try{
      initialize();
      submitListenRequests();
      dbNotifyLib.listenForNotifications(this);
    } catch(Exception ex) {
        logger.error("dbNotifyLib.listenForNotifications(this) call failed...",ex);
      }

   }

   // callers should subclass and fill this
   public abstract void callback(String notification, String payload);

   public void callback(Pointer notification, Pointer payload) {
      // call the subclasses abstract call
      callback(notification.getString(0), payload.getString(0));

      // getString has already copied both texts into Java strings, so the subclass may keep them
      // after the native memory is freed here.
      getDbNotifyLib().freePointer(notification);
      getDbNotifyLib().freePointer(payload);
   }

   public void listen() {
      // A Thread can be started only once, so each instance can listen only once.
      start();
   }

    static Logger log = null;
}
