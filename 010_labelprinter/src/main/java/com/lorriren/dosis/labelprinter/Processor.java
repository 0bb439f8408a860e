/*
 * Runs the label printer process: it listens for database notifications, keeps connections to one
 * internal printer and a list of external network printers, and prints queued labels on the
 * internal printer. The constructor registers the notification channels, connects the printers
 * and, outside standalone mode, loads firmware and status values into shared memory for the
 * supervising process. It then runs procQueue once and again on a timer every dbPollTime
 * milliseconds. Each procQueue pass handles the pending commands; when a sealed fill item is
 * waiting, it renders that item's label through a FreeMarker template, prints it, waits for the
 * printer to confirm it, then removes the queue entry and marks the fill request labeled. Label
 * counts are persisted in Main.lblCnt and mirrored into shared memory; procQueue is synchronized
 * so timer runs and outside calls never overlap.
 */
package com.lorriren.dosis.labelprinter;

import com.lorriren.dosis.ipc.SharedMem;
import com.lorriren.dosis.labelTemplate.DateAdd;
import com.lorriren.dosis.labelTemplate.DateDiff;
import com.lorriren.dosis.labelTemplate.FormatAdaptiveMultiLine;
import com.lorriren.dosis.labelTemplate.FormatMultiLine;
import com.lorriren.dosis.labelTemplate.FormatName;
import com.lorriren.dosis.labelTemplate.FormatSig;
import com.lorriren.dosis.labelTemplate.FormatZebraMultiLine;
import com.lorriren.dosis.labelTemplate.LeftCrop;
import com.lorriren.dosis.labelTemplate.RightCrop;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.ThreadUtil;
import com.lorriren.dosis.util.comm.CommHelper;
import com.lorriren.dosis.util.data.CanisterDrugItem;
import com.lorriren.dosis.util.data.DbMultiNotifyListener;
import com.lorriren.dosis.util.data.DbUtil;
import com.lorriren.dosis.util.data.LabelQueueItem;
import com.lorriren.dosis.util.data.Notify;
import com.lorriren.dosis.util.data.PrescriptionLabelItem;
import com.lorriren.dosis.util.data.PrinterSettings;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class Processor implements Globals {
    /**
     * Notification channel names: setupNotifys registers each one, and procQueue tests each one by
     * name with readNotified on every pass.
     */
    private static final String NOTIFY_PRINT_LABEL          = "printlabel";
    private static final String NOTIFY_RESET_COUNT          = "labelresetcount";
    private static final String NOTIFY_TEST_LABEL           = "testlabel";
    private static final String NOTIFY_RELOAD_EXT_PRINTER   = "reloadextprinter";
    private static final String NOTIFY_DEAD_BLISTER_LABEL   = "deadblisterlabel";
    private static final String NOTIFY_ADJUST_PRINTHEAD     = "adjustprinthead";
    private static final String NOTIFY_ADJUST_EXT_PRINTHEAD = "adjustextprinthead";
    
    /**
     * Static, but assigned in the constructor, so it stays null until the first Processor is
     * built.
     */
    private static Logger log;
    
    /**
     * Built when the object is created from Main.db.conn, so the database connection must already
     * be open before a Processor is constructed.
     */
    private         DbUtil util = new DbUtil(Main.db.conn);
    private         DbMultiNotifyListener listenLabeller;
    private         ArrayList<Notify> notifyList;
    private         SharedMem sharedMem;
    private         Timer labelPollTimer = new Timer();
    
    private NetPrinter  internalPrinter;
    /**
     * The queue item taken from the database in the current procQueue pass; it is the item later
     * removed, or requeued, after the print attempt.
     */
    private LabelQueueItem internalLabel;
    
    private ArrayList<NetPrinter> externalPrinters = new ArrayList<>();
    
    /**
     * Poll period in milliseconds, kept as the config string; it is parsed both for the timer
     * schedule and for the failsafe countdown, so it must be a positive integer.
     */
    private String  dbPollTime       = "";
    private ThreadUtil    concur;
    /**
     * Last known link state of the internal printer, mirrored to shared memory; it is set on
     * connect and cleared on shutdown, on printer errors and on status polls where the printer
     * does not answer.
     */
    private boolean internalPrinterConnected = false;
    /**
     * When true, the next procQueue pass reloads the external printer list as if the reload
     * notification had arrived, then clears the flag.
     */
    private boolean resetPrinterList = false;
    
    /**
     * Countdown of procQueue passes until the database is checked directly for a sealed item. It
     * starts at 0, so the first pass takes it to -1 and does that check at once.
     */
    private int     pollTimeFailsafe = 0;
    
    public Processor () {
        
        log = Logger.getLogger(this.getClass().getName());
                
        concur = new ThreadUtil();
        dbPollTime = Main.cfg.getDbPollInterval();
        if (!Main.standalone) {
            // Shared memory is only created outside standalone mode; every other use of sharedMem
            // is guarded by the same Main.standalone test.
            sharedMem = new SharedMem(3,true);
            log.debug("Shared Memory for Label Printer is set.");
            sharedMem.sendInitializedSignal(Main.superMonPid);
        }
        setupNotifys();
        connectPrinters();
        log.info("Printers connected.");
        if (!Main.standalone) {
            // These read firmware and status from internalPrinter and write into sharedMem, so
            // they must follow both the SharedMem setup and connectPrinters.
            initFirmwareSettings();
            loadSharedMemSettings();
            sharedMem.sendSystemRunningSignal(Main.superMonPid);
        }
        // One immediate pass, then the timer repeats it with both the first delay and the period
        // equal to dbPollTime; a non-numeric value throws NumberFormatException here, and
        // java.util.Timer rejects a period of zero or less.
        procQueue();
        labelPollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                procQueue();
            }
        }, Integer.valueOf(dbPollTime), Integer.valueOf(dbPollTime));
    }
    
    /**
     * Releases shared memory, then the internal and external printers. Any exception is logged, so
     * if the internal disconnect throws, the external printers are left as they are.
     */
    public void LabelPrinterShutdown() {
        try {
            if ((!Main.standalone) && (sharedMem != null)) {
                sharedMem.cleanupSharedMem();
            }
            internalPrinter.disconnect();
            internalPrinterConnected = false;
            disconnectExternalPrinters();
        } catch (Exception ex) {
            log.error("An exception occurred shutting down the Label Printer process.", ex);
        }
    }
    
    /**
     * Each name added here must match a readNotified check in procQueue. If the listener cannot be
     * created, the error is logged and listenLabeller stays null.
     */
    private void setupNotifys () {
        notifyList = new ArrayList<>();
        notifyList.add(new Notify(NOTIFY_PRINT_LABEL));
        notifyList.add(new Notify(NOTIFY_RESET_COUNT));
        notifyList.add(new Notify(NOTIFY_TEST_LABEL));
        notifyList.add(new Notify(NOTIFY_RELOAD_EXT_PRINTER));
        notifyList.add(new Notify(NOTIFY_DEAD_BLISTER_LABEL));
        notifyList.add(new Notify(NOTIFY_ADJUST_PRINTHEAD));
        notifyList.add(new Notify(NOTIFY_ADJUST_EXT_PRINTHEAD));
        try {
            listenLabeller = new DbMultiNotifyListener(Main.db.conn,notifyList);
        } catch (SQLException ex) {
            log.error("A SQL Exception occurred setting up the labeller notify listeners", ex);
        }
    }
    
    /**
     * Copies the internal printer's firmware string to shared memory and saves its top-of-form and
     * shift-left values as database parameters, which adjustInternalPrinthead reads back later.
     * Only the firmware value is tested for null; a null from the other two getters lands in the
     * catch below and skips the rest.
     */
    private void initFirmwareSettings() {
        try {
            String firmRev = internalPrinter.getPrinterFirmwareRevision();
            if ((firmRev != null) && (firmRev.length() > 0)) {
                loadFirmwareRevValues(firmRev);
            }
            String topOfForm = internalPrinter.getPrinterTOF();
            if (topOfForm.length() > 0) {
                log.debug("Internal printer top of form setting = " + topOfForm);
                util.setParameter("internalPrinterTOF", topOfForm);
            }
            String shiftLeft = internalPrinter.getPrinterShiftLeft();
            if (shiftLeft.length() > 0) {
                log.debug("Internal printer shift left setting = " + shiftLeft);
                util.setParameter("internalPrinterShiftLeft", shiftLeft);
            }
        } catch (Exception ex) {
            log.error("An unexpected error occurred loading firmware settings for Internal LabelPrinter.",ex);
        }
    }
    
    /**
     * Refreshes the status bits, then publishes the stored label counts. A negative labels-left
     * value is published as 0; a non-numeric count string throws and is only logged.
     */
    private void loadSharedMemSettings () {
        try {
            updateSharedMemBits();
            sharedMem.setLBLLabelsPrinted(Integer.valueOf(Main.lblCnt.getLabelsPrintedCount()));
            if (Integer.valueOf(Main.lblCnt.getLabelsLeftOnRoll()) >= 0) {
                sharedMem.setLBLLabelsLeft(Integer.valueOf(Main.lblCnt.getLabelsLeftOnRoll()));
            } else {
                sharedMem.setLBLLabelsLeft(0);
            }
            log.debug("Shared Memory Settings for Internal Label Printer Loaded.");
        } catch (Exception ex) {
            log.error("An unexpected error occurred loading shared memory settings for Internal LabelPrinter.",ex);
        }
    }
    
    /**
     * Refreshes the printer flags with setPrinterStatus, then writes each one to shared memory in
     * its positive sense, for example labelsOut true becomes "has labels" false.
     */
    private void updateSharedMemBits () {
        log.trace("Updating shared memory statuses.");
        internalPrinter.setPrinterStatus();
        sharedMem.setLBLOKStatus(internalPrinter.printerReady);
        sharedMem.setLBLPeelerClear(!internalPrinter.labelWaiting);
        sharedMem.setLBLHasLabels(!internalPrinter.labelsOut);
        sharedMem.setLBLPrintHeadClosed(!internalPrinter.printHeadOpen);
        // Any of these flags means the printer answered, so it counts as connected. Otherwise the
        // stored value is only cleared when the printer itself reports no connection; a connected
        // printer that reports nothing keeps the previous value.
        if ((internalPrinter.printerReady) || (internalPrinter.labelsOut) || (internalPrinter.printHeadOpen)) {
            internalPrinterConnected = true;
        } else {
            if (!internalPrinter.isConnected) {
                internalPrinterConnected = false;
            }
        }
        sharedMem.setLBLConnectedStatus(internalPrinterConnected);
    }
    
    /**
     * Splits on single spaces and needs at least six tokens: token 0 is the part number, 1 the
     * revision, 2 to 4 are joined with spaces as the date, and 5 is the time; extra tokens are
     * ignored. With fewer than six tokens shared memory is left unchanged, and a double space
     * yields an empty token that shifts every later field.
     */
    private void loadFirmwareRevValues(String revVal) {
        String [] mainParts = revVal.split(" ");
        if (mainParts.length > 5) {
            sharedMem.setLBLFirmwarePN(mainParts[0].trim());
            log.debug("Setting SharedMem Firmwawre Partnumber = " + mainParts[0].trim());
            sharedMem.setLBLFirmwareRev(mainParts[1].trim());
            log.debug("Setting SharedMem Firmwawre Revision = " + mainParts[1].trim());
            sharedMem.setLBLFirmwareDate(mainParts[2].trim()
                    + " " + mainParts[3].trim()
                    + " " + mainParts[4].trim());
            log.debug("Setting SharedMem Firmwawre Date = " + mainParts[2].trim()
                    + " " + mainParts[3].trim()
                    + " " + mainParts[4].trim());
            sharedMem.setLBLFirmwareTime(mainParts[5].trim());
            log.debug("Setting SharedMem Firmware Time = " + mainParts[5].trim());
        }
    }
    
    /**
     * Counts are stored as strings, so each one is parsed, changed and written back. Labels left
     * stops at 0: with "0" stored, 0 - 1 = -1 fails the check and "0" is written. The counts are
     * saved to the properties file before shared memory is updated.
     */
    private void incrementSMLabelCounts() {
        Main.lblCnt.setLabelsPrintedCount(String.valueOf(Integer.valueOf(Main.lblCnt.getLabelsPrintedCount())+1));
        if (Integer.valueOf(Main.lblCnt.getLabelsLeftOnRoll())-1 >= 0) {
            Main.lblCnt.setLabelsLeftOnRoll(String.valueOf(Integer.valueOf(Main.lblCnt.getLabelsLeftOnRoll())-1));
        } else {
            Main.lblCnt.setLabelsLeftOnRoll("0");
        }
        Main.lblCnt.storeProperties();
        if (!Main.standalone) {
            sharedMem.setLBLLabelsPrinted(Integer.valueOf(Main.lblCnt.getLabelsPrintedCount()));
            sharedMem.setLBLLabelsLeft(Integer.valueOf(Main.lblCnt.getLabelsLeftOnRoll()));
        }
    }
    
    /**
     * Printed goes back to 0 and labels left to the per-roll size; the parse round trip throws
     * NumberFormatException if labels-per-roll is not numeric.
     */
    private void resetSMLabelCounts() {
        Main.lblCnt.setLabelsPrintedCount("0");
        Main.lblCnt.setLabelsLeftOnRoll(String.valueOf(Integer.valueOf(Main.lblCnt.getLabelsPerRoll())));
        Main.lblCnt.storeProperties();
        if (!Main.standalone) {
            sharedMem.setLBLLabelsPrinted(Integer.valueOf(Main.lblCnt.getLabelsPrintedCount()));
            sharedMem.setLBLLabelsLeft(Integer.valueOf(Main.lblCnt.getLabelsLeftOnRoll()));
        }
    }
    
    /**
     * Prints only if the freshly polled status says ready; otherwise it returns without logging. A
     * format path ending in "TEM", in any case, is rendered as an image and sent with printImage;
     * any other path is sent as raw printer commands. The count only goes up when the send
     * succeeds.
     */
    private void printInternalTestLabel() {
        internalPrinter.setPrinterStatus();
        if (internalPrinter.printerReady) {
            PrescriptionLabelItem labelData = new PrescriptionLabelItem(Main.db.conn);
            log.debug("loading test label data.");
            labelData.loadTestLabelData();
            log.info("Sending TEST label to internal printer.");
            if (Main.cfg.getPrescriptionLabelFormatPath().toUpperCase().endsWith("TEM")) {
                if (internalPrinter.printImage(processLabelTemplate(labelData.getHashMap(),Main.cfg.getPrescriptionLabelFormatPath(),true),true,true)) {
                    log.info("TEST label printed successfully.");
                    incrementSMLabelCounts();
                } else {
                    log.error("Could not send TEST label image to printer. Check printer.");
                }
            } else {
                if (internalPrinter.sendToPrinter(processLabelTemplate(labelData.getHashMap(),Main.cfg.getPrescriptionLabelFormatPath(),true))) {
                    log.info("TEST label printed successfully.");
                    incrementSMLabelCounts();
                } else {
                    log.error("Could not send TEST label to printer. Check printer.");
                }
            }
        }
    }
    
    /**
     * The dead blister file is sent as it is, with no template processing. If the file cannot be
     * read, processDeadLabel returns null and that null is what gets sent.
     */
    private void printDeadBlisterLabel() {
        internalPrinter.setPrinterStatus();
        
        if (internalPrinter.printerReady) {
            log.info("Sending Dead Blister label to internal printer.");
            if (internalPrinter.sendToPrinter(processDeadLabel(Main.cfg.getDeadBlisterLabelPath()))) {
                log.info("Dead Blister label printed successfully.");
                incrementSMLabelCounts();
            } else {
                log.error("Could not send Dead Blister label to printer. Check printer.");
            }
        }
    }
    
    /**
     * Turns null into "" so that template map values are never null.
     */
    private String stringValOrEmpty(String val) {
        if (val == null) {
            return "";
        }
        return val;
    }
    
    /**
     * Works only when the printer is ready and both saved parameters are non-empty. The first
     * command block writes the offsets into the printer, and only if that send succeeds are the
     * second block and the alignment label sent. The alignment label is rendered with haltCmd
     * false, so its haltcmd is "END"; the results of those last two sends are not checked.
     */
    private void adjustInternalPrinthead() {
        String tof = "";
        String shiftLeft = "";
        internalPrinter.setPrinterStatus();
        
        if (internalPrinter.printerReady) {
            tof = util.getParameter("internalPrinterTOF");
            shiftLeft = util.getParameter("internalPrinterShiftLeft");
            if ((tof.length() > 0) && (shiftLeft.length() > 0)) {
                HashMap<String,Object> root = new HashMap<>();
                root.put("topOfForm",stringValOrEmpty(tof));
                root.put("shiftLeft",stringValOrEmpty(shiftLeft));
                if (internalPrinter.sendToPrinter("! 0 0 0 0\r\n" +
                        "V TOF " + tof + "\r\n" +
                        "V SHIFT LEFT " + shiftLeft + "\r\n" +
                        "V WRITE\r\n" +
                        "END")) {
                    internalPrinter.sendToPrinter("! 0 100 200 1\r\n" +
                            "INDEX\r\n" +
                            "END");
                    internalPrinter.sendToPrinter(processLabelTemplate(root,Main.cfg.getAlignmentLabelPath(),false));
                } else {
                    log.error("Could not set printhead alignment values in printer. Check printer.");
                }
            }
        }
    }
    
    /**
     * Only printers whose type is "Cognitive" (any case) are adjusted, one at a time. Each gets
     * its own connect, and a disconnect even when the connect fails. All external printers share
     * the single externalPrinterTOF and externalPrinterShiftLeft pair, which is re-read on each
     * pass of the loop.
     */
    private void adjustExternalPrinthead() {
        String tof = "";
        String shiftLeft = "";
        
        for (int i=0; i<externalPrinters.size(); i++) {
            NetPrinter externalPrinter = externalPrinters.get(i);
            if ((externalPrinter != null) && (externalPrinter.settings.printerType !=null)) {
                // only Cognitive printers are adjusted
                if (externalPrinter.settings.printerType.equalsIgnoreCase("Cognitive")) {
                    if (externalPrinter.connect()) {
                        tof = util.getParameter("externalPrinterTOF");
                        shiftLeft = util.getParameter("externalPrinterShiftLeft");
                        if ((tof.length() > 0) && (shiftLeft.length() > 0)) {
                            HashMap<String,Object> root = new HashMap<>();
                            root.put("topOfForm",stringValOrEmpty(tof));
                            root.put("shiftLeft",stringValOrEmpty(shiftLeft));
                            if (externalPrinter.sendToPrinter("! 0 0 0 0\r\n" +
                                    "V TOF " + tof + "\r\n" +
                                    "V SHIFT LEFT " + shiftLeft + "\r\n" +
                                    "V WRITE\r\n" +
                                    "END")) {
                                externalPrinter.sendToPrinter("! 0 100 200 1\r\n" +
                                        "INDEX\r\n" +
                                        "END");
                                externalPrinter.sendToPrinter(processLabelTemplate(root,Main.cfg.getAlignmentLabelPath(),false));
                            } else {
                                log.error("Could not set printhead alignment values in external printer. Check printer.");
                            }
                        }
                    } else {
                        log.error("Could not connect to external printer to adjust printhead alignment. Check printer.");
                    }
                    externalPrinter.disconnect();
                }
            }
        }
    }
    
    /**
     * One exception ends the loop, so the printers after it are not disconnected.
     */
    private void disconnectExternalPrinters() {
        try {
            for (int i=0; i<externalPrinters.size();i++) {
                NetPrinter tmp = externalPrinters.get(i);
                tmp.disconnect();
            }
        } catch (Exception ex) {
            log.error("Error disconnecting external printers.", ex);
        }
    }
    
    /**
     * Rebuilds externalPrinters from the database list, matching entries by IP address. With
     * resetAll true the list starts empty, so every entry is new unless an earlier entry with the
     * same address was already added; for example, two rows with the same IP give one NetPrinter.
     * Each printer is connected only to probe it and is disconnected at the end of each pass.
     */
    private void getExternalPrinterList(boolean resetAll) {
        ArrayList<PrinterSettings> printList = new ArrayList<>();
        printList = util.getExternalPrinters();
        boolean addNew = false;
        
        if (resetAll) { externalPrinters.clear(); }
            for (int i=0; i<printList.size(); i++) {
                NetPrinter tmp = null;
                for (int j=0; j<externalPrinters.size(); j++) {
                    if (printList.get(i).ipAddress.equals(externalPrinters.get(j).settings.ipAddress)) {
                        tmp = externalPrinters.get(j);
                        log.debug("External Printer found in list: ip = " + tmp.settings.ipAddress);
                        addNew = false;
                        break;
                    }
                }
                if (tmp == null) {
                    tmp = new NetPrinter(printList.get(i));
                    log.debug("External Printer not found. Adding new one to list. name = " + tmp.settings.printerName);
                    addNew = true;
                }
            
                
                // Status values passed on: 2 when a Cognitive printer reports no labels, 3 when
                // the connection fails, and 1 in every other case.
                if (tmp.connect()) {
                    log.info("External Printer " + tmp.settings.ipAddress + " connected.");
                    if (tmp.settings.printerType != null) {
                        if (tmp.settings.printerType.equalsIgnoreCase("Cognitive")) {
                            tmp.setPrinterStatus();
                            if (tmp.labelsOut) {
                                util.updateExternalPrinterStatus(tmp.settings.printerId,2);
                            } else {
                                util.updateExternalPrinterStatus(tmp.settings.printerId,1);
                            }
                            // For Cognitive printers the firmware is saved per printer ID, but the
                            // offset parameters are shared, so with several Cognitive printers the
                            // last one probed sets them.
                            util.updateExternalPrinterFirmware(tmp.settings.printerId,tmp.getPrinterFirmwareRevision());
                            String topOfForm = tmp.getPrinterTOF();
                            if (topOfForm.length() > 0) {
                                util.setParameter("externalPrinterTOF", topOfForm);
                            }
                            String shiftLeft = tmp.getPrinterShiftLeft();
                            if (shiftLeft.length() > 0) {
                                util.setParameter("externalPrinterShiftLeft", shiftLeft);
                            }
                       } else {
                            util.updateExternalPrinterStatus(tmp.settings.printerId, 1);
                        }
                    } else {
                        util.updateExternalPrinterStatus(tmp.settings.printerId, 1);
                    }
                } else {
                    log.error("Warning! Could not connect to external printer " + tmp.settings.printerName);
                    util.updateExternalPrinterStatus(tmp.settings.printerId,3);
                    // A printer that fails to connect is never added. When resetAll is false, one
                    // already in the list stays there.
                    addNew = false;
                }
                if (addNew) { 
                    externalPrinters.add(tmp); 
                    log.debug("External printer: " + tmp.settings.printerName + " / " + tmp.settings.ipAddress + " -- added to list of valid printers.");
                }
                tmp.disconnect();
            }
    }
    
    /**
     * Builds the internal printer's settings from the config, with the type fixed to "Cognitive";
     * a non-numeric port, offset or darkness value throws NumberFormatException. A failed connect
     * is logged and the process carries on with the printer marked as not connected.
     */
    public void connectPrinters() {
        PrinterSettings internalPrinterSettings = new PrinterSettings();
        internalPrinterSettings.printerName = "Default";
        internalPrinterSettings.ipAddress = Main.cfg.getInternalPrinterIpAddress();
        internalPrinterSettings.ipPort = Integer.valueOf(Main.cfg.getInternalPrinterIpPort());
        internalPrinterSettings.printerType = "Cognitive";
        internalPrinterSettings.xOffset = Integer.valueOf(Main.cfg.getInternalPrinterXOffset());
        internalPrinterSettings.yOffset = Integer.valueOf(Main.cfg.getInternalPrinterYOffset());
        internalPrinterSettings.darkness = Integer.valueOf(Main.cfg.getInternalPrinterDarkness());
        internalPrinterSettings.printSpeed = Main.cfg.getInternalPrinterPrintSpeed();
        internalPrinterSettings.printDriverHeader = Main.cfg.getInternalPrinterPrintHeader();
        internalPrinterSettings.printDriverFooter = Main.cfg.getInternalPrinterPrintFooter();
        
        internalPrinter = new NetPrinter(internalPrinterSettings);
        
        

        if (!internalPrinter.connect()) {
            log.error("Warning! Could not connect to internal printer!");
            internalPrinter.disconnect();
            internalPrinterConnected = false;
        } else {
            log.info("Internal Printer connected.");
            internalPrinterConnected = true;
        }
        
        getExternalPrinterList(true);
    }
    
    /**
     * Example: queued at 10:00:00, the limit is 10:05:00; at exactly 10:05:00 compareTo gives 0
     * and the result is true, while at 10:05:01 it is false.
     */
    private boolean isItemCurrent(Date queueDate) {
        /* Determines if a label has been sitting in the queue for 5 minutes or more.
            if it does, the result is false.
        */
        boolean retval = false;
        Calendar calEntered = Calendar.getInstance();
        Calendar calCurrent = Calendar.getInstance();
        
        calEntered.setTime(queueDate);
        calEntered.add(Calendar.MINUTE,5);
        if (calCurrent.compareTo(calEntered) <= 0) {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Linear search by IP address; it returns the first match, or null if no external printer has
     * that address.
     */
    public NetPrinter getPrinterForLabel(LabelQueueItem itm) {
        NetPrinter retval = null;

        for (int i=0; i<externalPrinters.size(); i++) {
            if (externalPrinters.get(i).settings.ipAddress.equals(itm.printer.ipAddress)) {
                retval = externalPrinters.get(i);
                break;
            }
        }
        return retval;
    }
    
    /**
     * One polling pass, run by the timer and by the constructor. Only SQLException is caught. Any
     * other runtime exception propagates to the caller, and an uncaught exception in a
     * java.util.Timer task stops the timer's later runs.
     */
    public synchronized void procQueue() {
        boolean notified = false;
        boolean internalLabelPrinted = false;
        boolean resetPrinter = false;
        
        try {
            listenLabeller.checkNotifies();
            // Shared memory status is refreshed when the decremented countdown is a multiple of 5.
            // In Java, -1 % 5 is -1, not 0, so a pass that takes the failsafe branch does not
            // refresh here.
            pollTimeFailsafe--;
            if (pollTimeFailsafe % 5 == 0) {
                if (!Main.standalone) {
                    updateSharedMemBits();
                }
            }
            // The failsafe path checks the database for a sealed item directly, so a missed print
            // notification still gets printed. Example: with a 500 ms poll the countdown resets to
            // 10 * (1000 / 500) = 20, giving 21 passes, about 10.5 s, between direct checks. A
            // poll period over 1000 ms makes the integer division give 0, so every pass takes this
            // branch.
            if (pollTimeFailsafe < 0) {
                pollTimeFailsafe = 10 * (1000 / Integer.valueOf(dbPollTime));
                if (util.isCurrentFillItemSealed()) {
                    notified = true;
                }
            } else {
                notified = listenLabeller.readNotified(NOTIFY_PRINT_LABEL);
            }
            
            // The test label and the internal printhead adjustment both clear notified, so a print
            // request seen in the same pass waits for a later notification or failsafe check.
            if (listenLabeller.readNotified(NOTIFY_TEST_LABEL)) {
                notified = false;
                log.info("Received internal testlabel notify. Attempting to print test label.");
                Main.cfg.reloadProperties();
                printInternalTestLabel();
            }
            
            if (listenLabeller.readNotified(NOTIFY_RESET_COUNT)) {
                log.info("Received label count reset notify. Resetting label count for internal printer.");
                resetSMLabelCounts();
            }
            
            if ((listenLabeller.readNotified(NOTIFY_RELOAD_EXT_PRINTER)) ||
                    (resetPrinterList)) {
                log.info("Received reload label settings notify. Reading external printer settings from database.");
                Main.cfg.reloadProperties();
                getExternalPrinterList(true);
                resetPrinterList = false;
            }
            
            if (listenLabeller.readNotified(NOTIFY_DEAD_BLISTER_LABEL)) {
                log.info("Received Dead blister label print notify. Will print dead blister label.");
                Main.cfg.reloadProperties();
                // Printing happens only when the setting equals "False", ignoring case; any other
                // value disables it.
                if (Main.cfg.getDisableLabelPrinting().equalsIgnoreCase("False")) {
                    printDeadBlisterLabel();
                }                
            }
            
            if (listenLabeller.readNotified(NOTIFY_ADJUST_PRINTHEAD)) {
                notified = false;
                log.info("Received internal printhead adjust notify. Attempting to adjust internal printhead.");
                Main.cfg.reloadProperties();
                adjustInternalPrinthead();
            }
            
            if (listenLabeller.readNotified(NOTIFY_ADJUST_EXT_PRINTHEAD)) {
                log.info("Received external printhead adjust notify. Attempting to adjust external printhead.");
                Main.cfg.reloadProperties();
                adjustExternalPrinthead();
            }
            
            // Copies the reloaded config into the live printer settings so edits take effect
            // without a restart; the port is not copied, so only the fields below follow config
            // changes.
            if (notified) {
                Main.cfg.reloadProperties();
                internalPrinter.settings.ipAddress = Main.cfg.getInternalPrinterIpAddress();
                internalPrinter.settings.xOffset = Integer.valueOf(Main.cfg.getInternalPrinterXOffset());
                internalPrinter.settings.yOffset = Integer.valueOf(Main.cfg.getInternalPrinterYOffset());
                internalPrinter.settings.darkness = Integer.valueOf(Main.cfg.getInternalPrinterDarkness());
                internalPrinter.settings.printSpeed = Main.cfg.getInternalPrinterPrintSpeed();
                internalPrinter.settings.printDriverHeader = Main.cfg.getInternalPrinterPrintHeader();
                internalPrinter.settings.printDriverFooter = Main.cfg.getInternalPrinterPrintFooter();
                
                // Both branches end in setPrinterStatus (loadSharedMemSettings calls it through
                // updateSharedMemBits), so the ready checks below use a fresh status.
                if (!Main.standalone) {
                    loadSharedMemSettings();
                } else {
                    internalPrinter.setPrinterStatus();
                }
                if (util.isCurrentFillItemSealed()) {
                    internalLabel = util.getCurrentInternalLabel();
                    if (internalLabel != null) {
                        if (Main.cfg.getDisableLabelPrinting().equalsIgnoreCase("False")) {
                            // Waits up to 5 times, 1 s apart, for the printer to become ready or
                            // to show a label waiting; running out of labels ends the wait early.
                            int retries = 5;
                            while ((!internalPrinter.printerReady) && 
                                    (!internalPrinter.labelWaiting) && 
                                    (retries > 0)) {
                                retries--;
                                concur.myPause(1000);
                                internalPrinter.setPrinterStatus();
                                if (internalPrinter.labelsOut) {
                                    log.error("Ran out of labels.");
                                    retries = 0;
                                }
                            }
                            if (internalPrinter.printerReady) {
                                // Ready with a label already on the peeler is taken as a label
                                // from an earlier timed-out attempt. It is treated as printed, so
                                // the confirmation path below removes this item without printing
                                // it again.
                                if (internalPrinter.labelWaiting) {
                                    internalLabelPrinted = true;
                                    log.info("Label was found on printer from previous timeout. Moving on.");
                                } else {
                                    // Cleared before sending so that the confirmation loop below
                                    // only sees a pickup from this print.
                                    internalPrinter.gotLabel = false;
                                
                                    // Type 1 is the prescription label and type 2 the canister
                                    // drug label. Any other type, or a failed data load, sends
                                    // nothing and changes nothing, so the same item is taken again
                                    // on the next pass.
                                    switch (internalLabel.labelType) {
                                        case 1:
                                            PrescriptionLabelItem labelData = new PrescriptionLabelItem(Main.db.conn);
                                            if (labelData.get(internalLabel.cardViewId, internalLabel.canisterViewId)) {
                                                log.info("Sending label to internal printer: " + internalLabel.cardViewId);
                                                log.info("RX-TRACE: [" + String.valueOf(util.getSealedFillReq()) + "] " + " has had its prescription label sent to the internal printer.");
                                                try {
                                                    // The card instance stays 0 unless the order
                                                    // requests one per card or the card-instance setting
                                                    // is "True"; either condition gives the same
                                                    // fillPackageInstance value.
                                                    int cardInst = 0;
                                                    if (labelData.labelOrder.requestPerCard.equalsIgnoreCase("True")) {
                                                        cardInst = labelData.fillPackageInstance;
                                                    }
                                                    if (Main.cfg.getCardInstanceInfoSetting().equalsIgnoreCase("True")) {
                                                        cardInst = labelData.fillPackageInstance;
                                                    }
                                                    // Rendered once; the path's "TEM" ending then
                                                    // decides between the image print and the raw
                                                    // command send.
                                                    String printData = processLabelTemplate(labelData.getHashMap(cardInst),Main.cfg.getPrescriptionLabelFormatPath(),true);
                                                    if (Main.cfg.getPrescriptionLabelFormatPath().toUpperCase().endsWith("TEM")) {
                                                        if (internalPrinter.printImage(printData,true,true)) {
                                                            internalLabelPrinted = true;
                                                        } else {
                                                            log.error("Could not send rx label image to printer. Check printer.");
                                                        }
                                                    } else {
                                                        if (internalPrinter.sendToPrinter(printData)) {
                                                            internalLabelPrinted = true;
                                                        } else {
                                                            log.error("Could not send label format to printer. Check printer.");
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    log.error("An unexpected error happened trying to print script label: ",ex);
                                                }
                                            }
                                            break;
                                        case 2:
                                            CanisterDrugItem shelfLabelData = new CanisterDrugItem(Main.db.conn);
                                            if (shelfLabelData.getLabelData(internalLabel.canisterViewId,internalLabel.cardViewId,true)) {
                                                log.info("Sending label to internal printer: " + internalLabel.canisterViewId);
                                                log.info("RX-TRACE: [" + String.valueOf(util.getSealedFillReq()) + "] " + " has had its non-prescription label sent to the internal printer.");
                                                    try {
                                                        String printData = processLabelTemplate(shelfLabelData.getHashMap(),Main.cfg.getShelfLabelFormatPath(),true);
                                                        if (Main.cfg.getShelfLabelFormatPath().toUpperCase().endsWith("TEM")) {
                                                            if (internalPrinter.printImage(printData,true,true)) {
                                                                internalLabelPrinted = true;
                                                            } else {
                                                                log.error("Could not send shelf label image to printer. Check printer.");
                                                            }
                                                        } else {
                                                            if (internalPrinter.sendToPrinter(printData)) {
                                                                internalLabelPrinted = true;
                                                            } else {
                                                                log.error("Could not send label format to printer. Check printer.");
                                                            }
                                                        }
                                                    } catch (Exception ex) {
                                                        log.error("An unexpected error happened trying to print shelf label: ",ex);
                                                    }
                                            }
                                            break;
                                        default:
                                            log.error("Unknown Label Type found: " + String.valueOf(internalLabel.labelType) + ". Please check database for error.");
                                            break;
                                    }
                                }
                                // wait for the printer to report that the label actually came out

                                if (internalLabelPrinted) {
                                    // After a 1.5 s pause, polls up to 5 more times at 1 s
                                    // intervals for the label waiting on the peeler or picked up;
                                    // running out of labels ends the loop early.
                                    concur.myPause(1500);
                                    retries = 5;
                                    while ((!internalPrinter.labelWaiting) && 
                                            (!internalPrinter.gotLabel) && 
                                            (retries > 0)) {
                                        retries--;
                                        concur.myPause(1000);
                                        internalPrinter.setPrinterStatus();
                                        if (internalPrinter.labelsOut) {
                                            log.error("Ran out of labels.");
                                            retries = 0;
                                        }
                                    }

                                    // Confirmed: counts go up, the queue item is removed, and the
                                    // fill request moves from Sealed to Labeled.
                                    if ((internalPrinter.labelWaiting) || 
                                        (internalPrinter.gotLabel)) {
                                        if (!Main.standalone) {
                                            updateSharedMemBits();
                                        }
                                        incrementSMLabelCounts();
                                        util.removeLabelQueueItem(internalLabel,true);
                                        util.updateFillRequestToLabeled(internalLabel.cardViewId);
                                        log.info("RX-TRACE: [" + String.valueOf(util.getLabeledFillReq()) + "] " + " status has been changed from Sealed to Labeled.");
                                        internalPrinter.gotLabel = false;
                                    } else {
                                        // Out of labels: the item is removed and counted, but the
                                        // fill request is not marked labeled.
                                        if (internalPrinter.labelsOut) {
                                            if (!Main.standalone) {
                                                updateSharedMemBits();
                                            }
                                            incrementSMLabelCounts();
                                            util.removeLabelQueueItem(internalLabel,true);
                                            log.info("RX-TRACE: [" + String.valueOf(util.getSealedFillReq()) + "] " + "was not able to have a label printed. Labels ran out.");
                                        } else if (internalPrinter.printerError) {
                                            log.error("Printer Error received! Try again.");
                                            internalPrinter.printerError = false;
                                            internalPrinter.sendToPrinter("! 0 0 0 0\r\n" +
                                                "V ETHERNET RESET\r\n" +
                                                "END");
                                            internalPrinter.disconnect();
                                            internalPrinterConnected = false;
                                            util.updateLabelQueueItem(internalLabel,1,true);
                                        } else {
                                            log.error("Label sent to be printed, but timed out printing. No label waiting.");
                                            util.updateLabelQueueItem(internalLabel,1,true);
                                        }
                                    }
                                }
                            } else {
                                // Not ready: a label left on the peeler leaves the item in the
                                // queue. An unconnected printer is disconnected, the item is
                                // requeued and a "resetprinter" notification is sent. A printer
                                // that is connected but not ready is only logged.
                                if (internalPrinter.labelWaiting) {
                                    log.error("Label sitting on peeler. Fix it.");
                                } else {
                                    if (!internalPrinter.isConnected) {
                                        log.error("Printer not responding. Please check.");
                                        internalPrinter.disconnect();
                                        internalPrinterConnected = false;
                                        util.updateLabelQueueItem(internalLabel,1,true);
                                        util.sendDbNotify("resetprinter");
                                    } else {
                                        log.error("Printer connected but not ready. Please check.");
                                    }
                                }
                            }
                        } else {
                            // no printing, just mark as labeled.
                            internalLabelPrinted = true;
                            // With printing disabled the counts still go up and the fill request
                            // is marked labeled, exactly as after a confirmed print.
                            if (!Main.standalone) {
                                updateSharedMemBits();
                            }
                            incrementSMLabelCounts();
                            util.removeLabelQueueItem(internalLabel,true);
                            util.updateFillRequestToLabeled(internalLabel.cardViewId);
                            log.info("RX-TRACE: [" + String.valueOf(util.getLabeledFillReq()) + "] " + " status has been changed from Sealed to Labeled.");
                        }
                    } else {
                        // something strange occurred. No label found?
                        log.error("No label queue item found for the internal printer. Check for database errors.");
                    }
                }
            }
            // Forced false after each pass so that the next pass acts only on a status it has
            // polled itself.
            internalPrinter.printerReady = false;
            
        } catch (SQLException sqlex) {
            log.error("SQL error occurred checking notifications.",sqlex);
        }
    }
    
    /**
     * The "\Z" delimiter makes next() return the whole file as one token. A missing file gives an
     * IOException and a null result; an empty file makes next() throw NoSuchElementException,
     * which is not caught here.
     */
    private String processDeadLabel(String formatPath) {
        try {
            String retval = "";
            File tmpFile = new File(formatPath);
            Scanner scanner = new Scanner(tmpFile).useDelimiter("\\Z");
            retval = scanner.next();
            return retval;
        } catch (IOException iex) {
            log.error("IO Exception occurred",iex);
            return null;
        }
    }
    
    /**
     * Builds a new FreeMarker configuration on each call, loading templates from the directory
     * that holds formatPath. Image templates ("TEM" ending) get the image helper set and an
     * HTML-escaped map; every other template gets the text helpers and a haltcmd value of "HALT"
     * plus "END", or just "END" when haltCmd is false. Any failure is logged and returns null,
     * including a path with no parent directory, which fails when the File is built. The caller's
     * map receives the added entries.
     */
    private String processLabelTemplate(HashMap<String,Object> lblMap,String formatPath, boolean haltCmd) {
        try {
            Configuration lblCfg = new Configuration();
            File tmpFile = new File(formatPath);
            File tmpPath = new File (tmpFile.getParent());
            lblCfg.setDirectoryForTemplateLoading(tmpPath);
            lblCfg.setObjectWrapper(new DefaultObjectWrapper());
            Template temp = lblCfg.getTemplate(tmpFile.getName());
            Writer out = new StringWriter();
            
            if (formatPath.toUpperCase().endsWith("TEM")) {
                lblMap = addImgPrtHelperLibs(lblMap);
                lblMap = CommHelper.htmlEscapeMap(lblMap);
            } else {
                lblMap = addHelperLibs(lblMap);
                if (haltCmd) {
                    lblMap.put("haltcmd", "HALT\r\n" + "END");
                } else {
                    lblMap.put("haltcmd", "END");
                }
            }
            temp.process(lblMap, out);

            return out.toString();
        } catch (TemplateException tex) {
            log.error("Bad Template File: " + formatPath, tex);
        } catch (IOException iex) {
            log.error("IO Exception occurred",iex);
        } catch (Exception uex) {
            log.error("Unhandled exception occurred",uex);
        }
        return null;
    }
    
    /**
     * Puts the text-format helper objects into the caller's map under the names the templates use,
     * and returns that same map.
     */
    private HashMap<String,Object> addHelperLibs(HashMap<String,Object> lblMap) {
        lblMap.put("formatSig", new FormatSig());
        lblMap.put("formatName", new FormatName());
        lblMap.put("formatMultiLine", new FormatMultiLine());
        lblMap.put("formatZebraMultiLine",new FormatZebraMultiLine());
        lblMap.put("formatAdaptiveMultiLine", new FormatAdaptiveMultiLine());
        lblMap.put("leftCrop", new LeftCrop());
        lblMap.put("rightCrop", new RightCrop());
        lblMap.put("dateAdd", new DateAdd());
        lblMap.put("dateDiff", new DateDiff());
        return lblMap;
    }
    
    /**
     * Image templates get only six of the nine helpers; the multi-line formatters are left out, so
     * a "TEM" template that uses them fails in processLabelTemplate and yields null.
     */
    private HashMap<String,Object> addImgPrtHelperLibs(HashMap<String,Object> lblMap) {
        lblMap.put("formatSig", new FormatSig());
        lblMap.put("formatName", new FormatName());
        lblMap.put("leftCrop", new LeftCrop());
        lblMap.put("rightCrop", new RightCrop());
        lblMap.put("dateAdd", new DateAdd());
        lblMap.put("dateDiff", new DateDiff());
        return lblMap;
    }
}
