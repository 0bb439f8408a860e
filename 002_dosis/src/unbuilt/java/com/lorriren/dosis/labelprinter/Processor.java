/*
 * Drives an internal label printer: it loads printer settings from the database, connects through
 * a network or serial printer object, polls its status and mirrors that status into shared memory
 * and the HAS_LABELS database status. Labels are rendered to PNG by the external labelrender
 * command and sent with printImage. The expected order is the constructor, then startPrintProcess,
 * which connects and loads firmware values when initPrinter was true, then printLabel and the
 * status queries. The flag doPrinterStatusCheck is the shared guard: each status query clears it
 * while running, and print jobs clear it so other callers fall back to the last known printer
 * fields. When doPrinterConnect is false, or getPrinterAndFAxisGone is anything but "False", the
 * queries and printLabel report success without touching hardware.
 */
package com.lorriren.dosis.labelprinter;

import com.lorriren.dosis.ipc.SharedMem;
import com.lorriren.dosis.labelsealer.DbLabelSealer;
import com.lorriren.dosis.labelsealer.Main;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.ThreadUtil;
import com.lorriren.dosis.util.data.DbLabelData;
import com.lorriren.dosis.util.data.DbLabelPrinter;
import com.lorriren.dosis.util.data.DbPrinter;
import com.lorriren.dosis.util.data.LabelFormat;
import com.lorriren.dosis.util.data.PrinterTaskType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.log4j.Logger;

/*
 * this is the main processing logic for a label printer. 
 */

public class Processor implements Globals {
    /**
     * Static, but reassigned by every constructor call, named after the runtime class.
     */
    private static Logger log;
    private SharedMem sharedMem;
    private DbLabelPrinter dbLblFunc;
    private InternalPrinter internalPrinter;
    private ThreadUtil concur;
    /**
     * Set true by a successful connect, or by updateSharedMemBits when any status bit shows the
     * printer answering; set false on disconnect or failed connect, and published to shared memory
     * as the connected status.
     */
    private boolean internalPrinterConnected = false;
    /**
     * Read once from config; every loadInternalPrinter call and every format lookup is keyed by
     * this value.
     */
    private String dafeTag = "";
    private String packingWorkorderTaskId;
    private String packingWorkorderId;
    private DbLabelSealer dbFuncs;
    private DbLabelSealer lsuStatusUpdate;
    /**
     * Last value written to the HAS_LABELS database status; starting at false means a first
     * setLBLHasLabels(false) writes only shared memory, while a first true also writes the
     * database.
     */
    private boolean hasLabels = false;
    /**
     * Fixed by the constructor; when false, all status queries return true and printLabel returns
     * true without any printer I/O.
     */
    private boolean doPrinterConnect;
    /**
     * Starts false and becomes true only in startPrintProcess when connecting; code clears it
     * around each setPrinterStatus call and before each printImage so a status query is not sent
     * while a job is in progress.
     */
    private boolean doPrinterStatusCheck = false;

    public Processor(boolean initPrinter) {
        log = Logger.getLogger(this.getClass().getName());
        concur = new ThreadUtil();
        dafeTag = Main.cfg.dosisSet.getDafeTag();
        dbLblFunc = new DbLabelPrinter(Main.db);
        lsuStatusUpdate = new DbLabelSealer(Main.db);
        // Created before the config check because the preset branch below writes into it.
        sharedMem = new SharedMem(3, false);
        //
        // check if there is a printer connected or not. if new LSU then there is no printer. 
        //
        if ((initPrinter == true) && (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("True"))) {
            // RVA cabin without internal printer.
            sharedMem.setLBLOKStatus(true);
            sharedMem.setLBLPeelerClear(true);
            // Goes through the helper so the HAS_LABELS database status also flips from the
            // initial false to true, not just the shared memory bit.
            setLBLHasLabels(true);
            sharedMem.setLBLPrintHeadClosed(true);
            sharedMem.setLBLConnectedStatus(true);
        }

        // The connection itself is deferred to startPrintProcess; this only records whether
        // hardware should be used.
        doPrinterConnect = initPrinter;

        log.debug("Shared Memory for Label Printer is set.");
        dbFuncs = new DbLabelSealer(Main.db);
    }

    /**
     * Runs an external command and returns its standard output. A non-zero exit is logged and gives
     * an empty string; an IO failure is logged and whatever output was captured is returned.
     */
    private String getSystemCommandResult(String sysCmd) {
        String retval = "";

        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        PumpStreamHandler psh = new PumpStreamHandler(stdout);
        // Command text is split into arguments on whitespace, so every value the generate methods
        // join into it must be free of spaces to stay a single argument.
        CommandLine cmdLine = CommandLine.parse(sysCmd);
        // With default settings the executor reports a non-zero exit as ExecuteException, which is
        // what sends the empty-string path above.
        DefaultExecutor exec = new DefaultExecutor();
        // The single-stream handler pumps both standard output and standard error into the same
        // buffer, so anything the command writes to stderr ends up in the returned text.
        exec.setStreamHandler(psh);

        log.debug("System Command: " + cmdLine.toString());
        try {
            exec.execute(cmdLine);
        } catch (ExecuteException ex) {
            log.error("Error executing command.", ex);
            return "";
        } catch (IOException ioex) {
            log.error("IO Exception.", ioex);
        }
        log.debug("System Command Result: " + stdout.toString());
        retval = stdout.toString();

        return retval;
    }

    /**
     * Guard stays cleared while connecting so no status query runs against a half-open connection.
     */
    public void startPrintProcess() {
        doPrinterStatusCheck = false;
        if (doPrinterConnect == true) {
            connectPrinter();
            log.info("Printers connected.");
            // Re-enabled before the firmware and shared-memory steps because both query the
            // printer and would otherwise use stale fields.
            doPrinterStatusCheck = true;
            initFirmwareSettings();
            loadSharedMemSettings();
        } else {
            // Without hardware the unit is reported as having labels so it is never held back for
            // want of stock.
            setLBLHasLabels(true);
        }
        // Runs on both paths, so the supervisor is signalled even when no printer was connected.
        sharedMem.sendSystemRunningSignal(Main.superMonPid);
    }

    /**
     * Only stored and returned here; no other method of this class reads the packing workorder
     * values.
     */
    public String getPackingWorkorderId() {
        return packingWorkorderId;
    }

    public void setPackingWorkorderId(String packingWorkorderId) {
        this.packingWorkorderId = packingWorkorderId;
    }

    public String getPackingWorkorderTaskId() {
        return packingWorkorderTaskId;
    }

    public void setPackingWorkorderTaskId(String packingWorkorderTaskId) {
        this.packingWorkorderTaskId = packingWorkorderTaskId;
    }


    /**
     * Reports whether the peeler is clear, as the inverse of labelWaiting; the printer is queried
     * only when the guard is true, otherwise the value from the last query is used.
     */
    public boolean isLabelGone() {
        if (doPrinterConnect == true) {
            if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                log.debug("In isLabelGone, checking internal printer status.");
                if (doPrinterStatusCheck) {
                    doPrinterStatusCheck = false;
                    internalPrinter.setPrinterStatus();
                    doPrinterStatusCheck = true;
                } else {
                    log.debug("In isLabelGone, sending label print so cannot check status.");
                }


                log.debug("in isLabelGone, finished checking internal printer status.");
                return !internalPrinter.labelWaiting;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Sends no query; it returns the flag kept up to date by connectPrinter, updateSharedMemBits
     * and the disconnect paths.
     */
    public boolean isPrinterConnected() {
        if (doPrinterConnect == true) {
            if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                return internalPrinterConnected;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Same guarded query as isLabelGone, returning the inverse of labelsOut; shared memory is not
     * updated here.
     */
    public boolean doesPrinterHaveLabels() {
        if (doPrinterConnect == true) {
            if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                if (doPrinterStatusCheck) {
                    doPrinterStatusCheck = false;
                    internalPrinter.setPrinterStatus();
                    doPrinterStatusCheck = true;
                } else {
                    log.debug("in doesPrinterHaveLabels, currently sending print job so cannot query printer.");
                }
                return !internalPrinter.labelsOut;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Same guarded query pattern, returning the inverse of printHeadOpen.
     */
    public boolean isPrintheadClosed() {
        if (doPrinterConnect == true) {
            if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                if (doPrinterStatusCheck) {
                    doPrinterStatusCheck = false;
                    internalPrinter.setPrinterStatus();
                    doPrinterStatusCheck = true;
                } else {
                    log.debug("in isPrintheadClosed, cannot check printer status since sending printjob.");
                }
                return !internalPrinter.printHeadOpen;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    // Releases shared memory and disconnects the internal printer.
    public void LabelPrinterShutdown() {
        try {
            if (sharedMem != null) {
                // Null-checked so shutdown can still reach the printer disconnect.
                sharedMem.cleanupSharedMem();
            }
            // disconnect internal printer
            internalPrinter.disconnect();
            internalPrinterConnected = false;
        } catch (Exception ex) {
            log.error("An exception occurred shutting down the Label Printer process.", ex);
        }
    }

    /**
     * Same as LabelPrinterShutdown but leaves shared memory in place; any failure, including no
     * printer object having been created, is only logged.
     */
    public void disconnect() {
        try {
            // disconnect internal printer
            internalPrinter.disconnect();
            internalPrinterConnected = false;
        } catch (Exception ex) {
            log.error("An exception occurred disconnecting Label Printer socket connection.", ex);
        }
    }

    /**
     * Reads four values from the printer and stores each in the database settings row: firmware
     * revision, top of form, shift left and label present. An empty reply skips that value; a
     * non-numeric reply such as "46x" throws NumberFormatException, which is logged at debug, and
     * the next value is still read. Any other exception lands in the outer catch and stops the
     * remaining reads.
     */
    private void initFirmwareSettings() {
        try {
            // get internal printer firmware and update it in the table
            // everytime a printer connects
            String firmRev = internalPrinter.getPrinterFirmwareRevision();
            if (firmRev != null) {
                if (firmRev.length() > 0) {
                    if (internalPrinter != null) {
                        internalPrinter.settings.updateFirmwareRev(firmRev);
                    }
                }
            }
            String topOfForm = internalPrinter.getPrinterTOF();
            // Unlike the firmware check, no null test is made on these replies, so a null reply
            // would reach the outer catch and skip the later values.
            if (topOfForm.length() > 0) {
                log.debug("Internal printer top of form setting = " + topOfForm);
                if (internalPrinter != null) {
                    try {
                        internalPrinter.settings.updateTopOfForm(Integer.valueOf(topOfForm));
                    } catch (NumberFormatException ex) {
                        log.debug("Internal Printer top of form value invalid: " + topOfForm);
                    }
                }
            }
            String shiftLeft = internalPrinter.getPrinterShiftLeft();
            if (shiftLeft.length() > 0) {
                log.debug("Internal printer shift left setting = " + shiftLeft);
                if (internalPrinter != null) {
                    try {
                        internalPrinter.settings.updateShiftLeft(Integer.valueOf(shiftLeft));
                    } catch (NumberFormatException ex) {
                        log.debug("Internal Printer shift left value invalid: " + shiftLeft);
                    }
                }
            }
            String labelPresent = internalPrinter.getPrinterLabelPresent();
            if (labelPresent.length() > 0) {
                log.debug("Internal printer label present setting = " + labelPresent);
                if (internalPrinter != null) {
                    try {
                        internalPrinter.settings.updateMcomLabelPresent(Integer.valueOf(labelPresent));
                    } catch (NumberFormatException ex) {
                        log.debug("Internal Printer label present value invalid: " + labelPresent);
                    }
                }
            }
        } catch (Exception ex) {
            log.error("An unexpected error occurred loading firmware settings for Internal LabelPrinter.", ex);
        }
    }

    /**
     * Wraps updateSharedMemBits so a failure while querying or writing status is logged instead of
     * propagating to callers such as printLabel.
     */
    public void loadSharedMemSettings() {
        try {
            updateSharedMemBits();
            log.debug("Shared Memory Settings for Internal Label Printer Loaded.");
        } catch (Exception ex) {
            log.error("An unexpected error occurred loading shared memory settings for Internal LabelPrinter.", ex);
        }
    }

    /**
     * Refreshes printer status when the guard allows it, then copies ready, peeler clear, has
     * labels and printhead closed into shared memory and works out the connected flag.
     */
    private void updateSharedMemBits() {
        if (internalPrinter != null) {
            log.trace("Updating shared memory statuses.");
            if (doPrinterStatusCheck) {
                doPrinterStatusCheck = false;
                internalPrinter.setPrinterStatus();
                doPrinterStatusCheck = true;
            } else {
                log.debug("Printing label right now. Can't check status on printer.");
            }
        }
        if (sharedMem != null) {
            if (internalPrinter != null) {
                sharedMem.setLBLOKStatus(internalPrinter.printerReady);
                sharedMem.setLBLPeelerClear(!internalPrinter.labelWaiting);
                // Routed through the helper so the database HAS_LABELS status changes only on a
                // transition.
                setLBLHasLabels(!internalPrinter.labelsOut);
                sharedMem.setLBLPrintHeadClosed(!internalPrinter.printHeadOpen);
                // Any true status bit means the printer answered, so it counts as connected; when
                // none is true only an explicit isConnected false clears the flag. For example,
                // ready, labelsOut and printHeadOpen all false with isConnected true leaves the
                // previous value unchanged.
                if ((internalPrinter.printerReady == true) || (internalPrinter.labelsOut == true) || (internalPrinter.printHeadOpen == true)) {
                    internalPrinterConnected = true;
                } else if (internalPrinter.isConnected == false) {
                    internalPrinterConnected = false;
                }
                sharedMem.setLBLConnectedStatus(internalPrinterConnected);
            } else {
                // Without a printer object the flag is cleared but shared memory is not written,
                // so its connected bit keeps its last value.
                internalPrinterConnected = false;
            }
        }
    }

    /**
     * Reloads settings from the database and pushes them into the image settings, then sends a
     * reset only for printer types containing "MCOM"; other types get the settings reload alone.
     */
    public void resetPrinter() {
        try {
            // Cleared for the whole reset, so the loadSharedMemSettings call below skips its
            // status query and publishes the last known status.
            doPrinterStatusCheck = false;
            internalPrinter.settings = null;
            DbPrinter internalPrinterSet = new DbPrinter(Main.db);
            internalPrinterSet.loadInternalPrinter(dafeTag);
            internalPrinter.settings = internalPrinterSet;
            internalPrinter.updateImgPrinterSettings();
            loadSharedMemSettings();
            if (internalPrinter.settings.getPrinterType().contains("MCOM")) {
                log.info("Sending reset command to internal Microcomm printer.");
                internalPrinter.resetPrinter();
            }
        } catch (Exception ex) {
            log.error("An unexpected error happened trying to reset internal printer: ", ex);
        } finally {
            // Restored even when loading settings or the reset throws, so later status queries are
            // not blocked.
            doPrinterStatusCheck = true;
        }
    }

    /**
     * Refreshes status once and calibrates only if the printer reports ready; otherwise it returns
     * without logging anything.
     */
    public void calibrateGapSensor() {
        if (doPrinterStatusCheck) {
            doPrinterStatusCheck = false;
            internalPrinter.setPrinterStatus();
            doPrinterStatusCheck = true;
        } else {
            log.info("In calibrateGapSensor - cannot check printer status because doing something else already.");
        }
        if (internalPrinter.printerReady) {
            try {
                internalPrinter.settings = null;
                DbPrinter internalPrinterSet = new DbPrinter(Main.db);
                internalPrinterSet.loadInternalPrinter(dafeTag);
                internalPrinter.settings = internalPrinterSet;
                internalPrinter.updateImgPrinterSettings();
                loadSharedMemSettings();
                // Cleared just before calibration so status queries from other callers do not
                // interleave with it; finally restores it.
                doPrinterStatusCheck = false;
                internalPrinter.calibratePrinter();
            } catch (Exception ex) {
                log.error("An unexpected error happened trying to calibrate gap sensor: ", ex);
            } finally {
                doPrinterStatusCheck = true;
            }
        }
    }

    /**
     * Reloads settings, then renders a label from the DOSIS_RX internal format with labelrender's
     * test data and prints it; MCOM printers are sent the image uninverted, all others inverted.
     */
    public void printInternalTestLabel() {
        boolean invertLabel = true;
        if (doPrinterStatusCheck) {
            doPrinterStatusCheck = false;
            internalPrinter.setPrinterStatus();
            doPrinterStatusCheck = true;
        } else {
            log.info("In printInternalTestLabel - cannot check printer status because doing something else already.");
        }
        if (internalPrinter.printerReady) {
            DbLabelData labelData = new DbLabelData(Main.db);
            try {
                internalPrinter.settings = null;
                DbPrinter internalPrinterSet = new DbPrinter(Main.db);
                internalPrinterSet.loadInternalPrinter(dafeTag);
                internalPrinter.settings = internalPrinterSet;
                internalPrinter.updateImgPrinterSettings();
                loadSharedMemSettings();
                if (internalPrinter.settings.getPrinterType().contains("MCOM")) {
                    invertLabel = false;
                }
                log.info("Sending TEST label to internal printer.");
                LabelFormat tmpFmat = new LabelFormat(Main.db);
                tmpFmat.loadFormat(internalPrinter.settings.getTag(), PrinterTaskType.DOSIS_RX.toString(), dafeTag);
                String fmatTag = dbLblFunc.getInternalFormatTag(PrinterTaskType.DOSIS_RX.toString(), dafeTag, internalPrinter.settings.getTag());
                // Cleared immediately before printImage so nothing queries the printer during the
                // send; the finally block re-enables it.
                doPrinterStatusCheck = false;
                if (internalPrinter.printImage(generateTestLabel(fmatTag, internalPrinter.settings.getTag()), true, invertLabel) == true) {
                    log.info("Test label sent to internal printer.");
                } else {
                    log.error("Could not send TEST label image to printer. Check printer.");
                }
            } catch (Exception ex) {
                log.error("An unexpected error happened trying to print TEST label: ", ex);
            } finally {
                doPrinterStatusCheck = true;
            }
        }
    }

    /**
     * Unlike the test label, this does not reload settings from the database and uses the ones
     * already held by the printer object.
     */
    public void printDeadBlisterLabel() {
        boolean invertLabel = true;
        if (doPrinterStatusCheck) {
            doPrinterStatusCheck = false;
            internalPrinter.setPrinterStatus();
            doPrinterStatusCheck = true;
        } else {
            log.info("In printDeadBlisterLabel - cannot check printer status because doing something else already.");
        }
        if (internalPrinter.printerReady) {
            log.info("Sending Dead Blister label to internal printer.");
            LabelFormat tmpFmat = new LabelFormat(Main.db);
            // The format lookups sit outside the try block, so an exception from them propagates
            // to the caller and the guard is left as it was.
            tmpFmat.loadFormat(internalPrinter.settings.getTag(), PrinterTaskType.DEADBLISTER.toString(), dafeTag);
            String fmatTag = dbLblFunc.getInternalFormatTag(PrinterTaskType.DEADBLISTER.toString(), dafeTag, internalPrinter.settings.getTag());
            if (internalPrinter.settings.getPrinterType().contains("MCOM")) {
                invertLabel = false;
            }
            try {
                doPrinterStatusCheck = false;
                if (internalPrinter.printImage(generateDeadBlisterLabel(fmatTag, internalPrinter.settings.getTag()), true, invertLabel) == true) {
                    log.info("Dead Blister label printed successfully.");
                } else {
                    log.error("Could not send Dead Blister label to printer. Check printer.");
                }
            } catch (Exception ex) {
                log.error("An unexpected error happened trying to print Dead Blister label: ", ex);
            } finally {
                doPrinterStatusCheck = true;
            }
        }
    }

    /**
     * Maps null to the empty string and passes any other value through.
     */
    private String stringValOrEmpty(String val) {
        if (val == null) {
            return "";
        }
        return val;
    }

    /**
     * Connects if needed, reloads settings, waits for readiness, then writes alignment values into
     * the printer and prints an ALIGNMENT label. The initial tof, shiftLeft and labelPresent
     * values are replaced from the database settings before use; if the printer never becomes
     * ready nothing is sent.
     */
    public void adjustInternalPrinthead() {
        int tof = 460;
        int shiftLeft = 0;
        int labelPresent = 52428;
        if (!internalPrinterConnected) {
            connectPrinter();
        }
        internalPrinter.settings = null;
        DbPrinter internalPrinterSet = new DbPrinter(Main.db);
        internalPrinterSet.loadInternalPrinter(dafeTag);
        internalPrinter.settings = internalPrinterSet;
        internalPrinter.updateImgPrinterSettings();
        loadSharedMemSettings();
        if (doPrinterStatusCheck) {
            doPrinterStatusCheck = false;
            internalPrinter.setPrinterStatus();
            doPrinterStatusCheck = true;
        } else {
            log.info("In adjustInternalPrinthead - cannot check printer status because doing something else already.");
        }
        int retries = 5;
        // Polls at most 5 times, one second apart, stopping early once the printer is ready or a
        // label waits on the peeler; for example, ready on the third poll ends the wait after
        // about 3 seconds. Out of labels sets retries to 0 and ends it at once.
        while ((!internalPrinter.printerReady) && (internalPrinter.labelWaiting == false) && (retries > 0)) {
            retries--;
            concur.myPause(1000);
            if (doPrinterStatusCheck) {
                doPrinterStatusCheck = false;
                internalPrinter.setPrinterStatus();
                doPrinterStatusCheck = true;
            } else {
                log.info("In adjustInternalPrinthead - cannot check printer status because doing something else already.");
            }
            if (internalPrinter.labelsOut) {
                log.error("Ran out of labels.");
                retries = 0;
            }
        }
        boolean lblPrinted = false;
        if (internalPrinter.printerReady) {
            tof = internalPrinter.settings.getTopOfForm();
            shiftLeft = internalPrinter.settings.getShiftLeft();
            labelPresent = internalPrinter.settings.getMcomLabelPresent();
            HashMap<String, Object> root = new HashMap<String, Object>();
            // Values are stored as strings; generateLabel takes labelType from this map and uses
            // "0" or "1" for each id key that is absent, so this label renders with --task_id=0
            // and --pkg_instance=1.
            root.put("topOfForm", stringValOrEmpty(String.valueOf(tof)));
            root.put("shiftLeft", stringValOrEmpty(String.valueOf(shiftLeft)));
            root.put("labelPresent", stringValOrEmpty(String.valueOf(labelPresent)));
            root.put("labelType", "ALIGNMENT");
            if (internalPrinter.settings.getPrinterType().contains("MCOM")) {
                // MCOM printers receive only the label-present value in one command; the print
                // happens only if that send succeeds.
                if (internalPrinter.sendToPrinter("^D686)10," + String.valueOf(labelPresent)) == true) {
                    LabelFormat tmpFmat = new LabelFormat(Main.db);
                    tmpFmat.loadFormat(internalPrinter.settings.getTag(), PrinterTaskType.ALIGNMENT.toString(), dafeTag);
                    try {
                        doPrinterStatusCheck = false;
                        // Here the format tag comes from the loaded LabelFormat definition rather
                        // than from getInternalFormatTag as in the other print paths.
                        if (internalPrinter.printImage(generateLabel(root, tmpFmat.getLabelDefnTag(), internalPrinter.settings.getTag()), true, true) == true) {
                            log.info("Alignment label has been printed to the internal printer.");
                            lblPrinted = true;
                        } else {
                            log.error("Could not send alignment labelimage to printer. Check printer.");
                        }
                    } catch (Exception ex) {
                        log.error("An unexpected error happened trying to print Dead Blister label: ", ex);
                    } finally {
                        doPrinterStatusCheck = true;
                    }
                } else {
                    log.error("Could not set printhead alignment values in printer. Check printer.");
                    // A failed settings write drops the connection, so the next
                    // adjustInternalPrinthead call reconnects through the check at the top.
                    internalPrinter.disconnect();
                    internalPrinterConnected = false;
                }
            } else {
                // Other printer types receive top of form and shift left in one multi-line command
                // joined with CRLF.
                if (internalPrinter.sendToPrinter("!! 0 0 0 0\r\n" + "V TOF " + String.valueOf(tof) + "\r\n" + "V SHIFT LEFT " + String.valueOf(shiftLeft) + "\r\n" + "V WRITE\r\n" + "END") == true) {
                    LabelFormat tmpFmat = new LabelFormat(Main.db);
                    tmpFmat.loadFormat(internalPrinter.settings.getTag(), PrinterTaskType.ALIGNMENT.toString(), dafeTag);
                    // A second command is sent before the image; its result is not checked.
                    internalPrinter.sendToPrinter("! 0 100 200 1\r\n" + "INDEX\r\n" + "END");
                    try {
                        doPrinterStatusCheck = false;
                        if (internalPrinter.printImage(generateLabel(root, tmpFmat.getLabelDefnTag(), internalPrinter.settings.getTag()), true, true) == true) {
                            log.info("Alignment label has been printed to the internal printer.");
                            lblPrinted = true;
                        } else {
                            log.error("Could not send alignment labelimage to printer. Check printer.");
                        }
                    } catch (Exception ex) {
                        log.error("An unexpected error happened trying to print Dead Blister label: ", ex);
                    } finally {
                        doPrinterStatusCheck = true;
                    }
                } else {
                    log.error("Could not set printhead alignment values in printer. Check printer.");
                    internalPrinter.disconnect();
                    internalPrinterConnected = false;
                }
            }
        }
    }

    /**
     * Loads settings for dafeTag and builds a NetPrinter for every connection type other than
     * exactly "SERIAL", and a SerialPrinter for "SERIAL". A failed connect is followed by
     * disconnect and a false flag. An exception is only logged, leaving the previous printer
     * object and flag as they were.
     */
    private void connectPrinter() {
        try {
            DbPrinter internalPrinterSet = new DbPrinter(Main.db);
            log.debug("Connecting to internal printer...");
            internalPrinterSet.loadInternalPrinter(dafeTag);
            log.debug("Printer settings loaded from database");
            if (!internalPrinterSet.getConnType().equals("SERIAL")) {
                internalPrinter = new NetPrinter(internalPrinterSet);
            } else {
                internalPrinter = new SerialPrinter(internalPrinterSet);
            }
            log.debug("Internal printer object created. Connecting.");
            if (!internalPrinter.connect()) {
                log.error("Warning! Could not connect to internal printer!");
                internalPrinter.disconnect();
                internalPrinterConnected = false;
            } else {
                log.info("Internal Printer connected.");
                internalPrinterConnected = true;
            }
        } catch (Exception ex) {
            log.error("Unhandled exception connecting to printer", ex);
        }
    }

    /**
     * Delegates directly, so connectPrinter must have created the printer object first.
     */
    public void bootLabelPrinter() {
        internalPrinter.bootPrinter();
    }

    /**
     * Synchronized, so printLabel calls run one at a time, though the unsynchronized status
     * methods can still run alongside. Returns true only when the printer confirms a label
     * (labelWaiting or gotLabel), when printDisabled is set, or on the no-printer and printer-gone
     * paths.
     */
    public synchronized boolean printLabel(String workOrderTaskId, boolean printDisabled) {
        boolean retval = false;
        boolean internalLabelPrinted = false;
        boolean invertLabel = true;
        if (doPrinterConnect == true) {
            if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                log.debug("in printLabel, starting to print the label for the card.");
                // Settings are reloaded from the database on every print so changes to the printer
                // row apply without a restart.
                internalPrinter.settings = null;
                DbPrinter internalPrinterSet = new DbPrinter(Main.db);
                internalPrinterSet.loadInternalPrinter(dafeTag);
                internalPrinter.settings = internalPrinterSet;
                internalPrinter.updateImgPrinterSettings();
                loadSharedMemSettings();

                if (internalPrinter.settings.getPrinterType().contains("MCOM")) {
                    invertLabel = false;
                }

                if (printDisabled == false) {
                    int retries = 10;
                    // Waits up to 10 polls one second apart for readiness, ending early if a label
                    // already sits on the peeler or the printer runs out.
                    while ((!internalPrinter.printerReady) && (internalPrinter.labelWaiting == false) && (retries > 0)) {
                        retries--;
                        concur.myPause(1000);

                        // doPrinterStatusCheck is set to false right before printing
                        // so wont check for status when printing label.
                        // It is set to true after a label print is finished.
                        if (doPrinterStatusCheck) {
                            log.debug("in printLabel, checking printer status before printing.");
                            doPrinterStatusCheck = false;
                            internalPrinter.setPrinterStatus();
                            doPrinterStatusCheck = true;
                        } else {
                            log.info("In printLabel - cannot check printer status because doing something else already.");
                        }
                        if (internalPrinter.labelsOut) {
                            log.error("Ran out of labels.");
                            retries = 0;
                        }
                    }
                    if (internalPrinter.printerReady) {
                        // A label left on the peeler from an earlier timed-out call is taken as
                        // this task's label and nothing new is printed.
                        if (internalPrinter.labelWaiting) {
                            internalLabelPrinted = true;
                            log.info("Label was found on printer from previous timeout. Moving on.");
                        } else {
                            // Cleared before sending so a stale true from an earlier label cannot
                            // confirm this one.
                            internalPrinter.gotLabel = false;
                            try {
                                log.debug("in printLabel, running printImage routine to print the label now...");
                                doPrinterStatusCheck = false;
                                if (internalPrinter.printImage(getLabel(workOrderTaskId, internalPrinter.settings.getTag(), printDisabled), true, invertLabel) == true) {
                                    internalLabelPrinted = true;
                                    log.info("RX-TRACE: [" + workOrderTaskId + "]  has had its prescription label sent to the internal printer.");
                                } else {
                                    log.error("Could not send rx label image to printer. Check printer.");
                                }
                            } catch (Exception ex) {
                                log.error("An unexpected error happened trying to print script label: ", ex);
                            }
                        }
                        if (internalLabelPrinted) {
                            // After the send, waits 1.5 seconds and then polls up to 10 more times
                            // at 1.5-second intervals for confirmation, at most about 16.5 seconds
                            // in total.
                            concur.myPause(1500);
                            retries = 10;
                            // Re-enabled here so the confirmation loop below can query status.
                            doPrinterStatusCheck = true;
                            // check to see if label printed here
                            while ((internalPrinter.labelWaiting == false) && (internalPrinter.gotLabel == false) && (retries > 0)) {
                                retries--;
                                concur.myPause(1500);
                                if (doPrinterStatusCheck) {
                                    doPrinterStatusCheck = false;
                                    internalPrinter.setPrinterStatus();
                                    doPrinterStatusCheck = true;
                                } else {
                                    log.info("In printLabel - cannot check printer status because doing something else already.");
                                }
                                if (internalPrinter.labelsOut) {
                                    log.error("Ran out of labels.");
                                    retries = 0;
                                }
                            }
                            // Checked in this order: confirmation first, then out of labels, then
                            // printer error; anything else is a timeout and leaves retval false.
                            if ((internalPrinter.labelWaiting) || (internalPrinter.gotLabel)) {
                                updateSharedMemBits();
                                retval = true;
                                log.info("RX-TRACE: [" + workOrderTaskId + "]  has been Labelled.");
                                internalPrinter.gotLabel = false;
                            } else if (internalPrinter.labelsOut) {
                                updateSharedMemBits();
                                log.info("RX-TRACE: [" + workOrderTaskId + "] was not able to have a label printed. Labels ran out.");
                            } else if (internalPrinter.printerError) {
                                log.error("Printer Error received! Try again.");
                                if (internalPrinter.settings.getPrinterType().contains("MCOM")) {
                                    log.info("Printer in error state for Microcom. Need to determine which error...");
                                } else {
                                    internalPrinter.printerError = false;
                                    // network printers get an ethernet reset command
                                    if (!internalPrinterSet.getConnType().equals("SERIAL")) {
                                        internalPrinter.sendToPrinter("! 0 0 0 0\r\n" + "V ETHERNET RESET\r\n" + "END");
                                    }
                                    internalPrinter.disconnect();
                                    internalPrinterConnected = false;
                                }
                            } else {
                                log.error("Label sent to be printed, but timed out printing. No label waiting.");
                            }
                        } // end if internalLabelPrinted
                        else {
                            doPrinterStatusCheck = true;
                        }
                    } else {
                        if (internalPrinter.labelWaiting) {
                            log.error("Label sitting on peeler. Fix it.");
                        } else if (internalPrinter.isConnected == false) {
                            log.error("Printer not responding. Please check.");
                        } else {
                            log.error("Printer connected but not ready. Please check.");
                        }
                    }
                } else {
                    // With printing disabled the task counts as labelled at once; status is still
                    // pushed to shared memory.
                    internalLabelPrinted = true;
                    updateSharedMemBits();
                    retval = true;
                    log.info("RX-TRACE: [" + workOrderTaskId + "]  has been Labelled.");
                    internalPrinter.gotLabel = false;
                }
                // Cleared after each attempt so the next call must see readiness from a fresh
                // status query instead of this one's result.
                internalPrinter.printerReady = false;
            } else { // if Labeler And FAxis is gone
                retval = true;
            }
        } else {
            // no printer attached
            retval = true;
        } // end else no printer.


        // re-enable printer status checks
        doPrinterStatusCheck = true;
        return retval;
    }

    /**
     * Looks up the label type for the task and renders DOSIS_RX and SHELF labels through
     * labelrender; every other case, including a missing label type, an unknown type or a
     * rendering exception, returns the empty string.
     */
    private String getLabel(String workOrderTaskId, String printerTag, boolean printDisabled) {
        String retval = "";

        // A null task id is replaced by "0" before the database lookup and in the log lines.
        if (workOrderTaskId == null) {
            workOrderTaskId = "0";
        }

        PrinterTaskType internalLabel = dbLblFunc.getLabelTypeForWorkorder(workOrderTaskId);

        if (doPrinterConnect == true) {
            if (Main.cfg.dosisSet.getPrinterAndFAxisGone().equalsIgnoreCase("False")) {
                if (internalLabel != null) {
                    if (printDisabled == false) {
                        switch (internalLabel) {
                            case DOSIS_RX:
                                DbLabelData rxLabelData = new DbLabelData(Main.db);
                                try {
                                    String fmatTag = dbLblFunc.getInternalFormatTag(PrinterTaskType.DOSIS_RX.toString(), dafeTag, printerTag);
                                    log.debug("Printer format found: dafe: " + dafeTag + " / type: " + PrinterTaskType.DOSIS_RX.toString());
                                    retval = generateLabel(rxLabelData.getLabelHashMap(workOrderTaskId, internalLabel), fmatTag, printerTag);
                                } catch (Exception ex) {
                                    log.error("An unexpected error happened trying to print script label: ", ex);
                                }
                                break;
                            case SHELF:
                                DbLabelData shelfLabelData = new DbLabelData(Main.db);
                                try {
                                    // "-1" marks an invalid workorder; for it a DEADBLISTER label
                                    // is rendered instead of the shelf label.
                                    if (workOrderTaskId.equals("-1") == false) {
                                        String fmatTag = dbLblFunc.getInternalFormatTag(PrinterTaskType.SHELF.toString(), dafeTag, printerTag);
                                        log.debug("Printer format found: dafe: " + dafeTag + " / type: " + PrinterTaskType.SHELF.toString());
                                        retval = generateLabel(shelfLabelData.getLabelHashMap(workOrderTaskId, internalLabel), fmatTag, printerTag);
                                    } else {
                                        log.debug("Invalid workorder id passed in. Printing dead blister label.");
                                        String fmatTag = dbLblFunc.getInternalFormatTag(PrinterTaskType.DEADBLISTER.toString(), dafeTag, printerTag);
                                        retval = generateDeadBlisterLabel(fmatTag, printerTag);
                                    }
                                } catch (Exception ex) {
                                    log.error("An unexpected error happened trying to print shelf label: ", ex);
                                }
                                break;
                            default:
                                // The default branch leaves retval empty, so printImage is then
                                // handed an empty string.
                                log.error("Unknown Label Type found: " + internalLabel.toString() + ". Please check database for error.");
                        }
                    } else {
                        retval = "";
                        log.info("RX-TRACE: [" + workOrderTaskId + "]  has been Labelled.");
                        internalPrinter.gotLabel = false;
                    }
                } else {
                    log.error("No label queue item found for the internal printer. Check for database errors.");
                }
            } else {
                retval = "";  // for RVA cabin without printers.
            }
        } else {
            retval = ""; // when there is no printer attached.
        } // end else has no printer.
        return retval;
    }

    /**
     * Public entry to the private refresh; it queries the printer only when a printer object
     * exists and the guard is true, and always republishes status to shared memory.
     */
    public void nohw_procNotifies() {
        procNotifies();
    }

    private void procNotifies() {
        log.debug("in procNotifies - checking notifications now.");
        updateSharedMemBits();
    }

    /**
     * Kept as a no-op so the hardware-less caller has something to invoke for the labeler.
     */
    public void printLabelNoHardware() {
        // do nothing for labeler.
    }

    /**
     * Builds the labelrender command from the map and returns the PNG written to standard output.
     * Each absent id key defaults to "0" and packageCount to "1". For example, labelType DOSIS_RX,
     * fillingWorkOrderTaskId 42 and packageCount 3 give --task_id=42 --canister_id=0
     * --print_task_id=0 --order_req_id=0 --pkg_instance=3. A missing labelType is concatenated as
     * "null".
     */
    private String generateLabel(HashMap<String, Object> lblmap, String formatTag, String printerTag) {
        String retval = "";
        String cmdString = "/opt/dosis2/bin/labelrender ";
        cmdString += " --lbl_format=" + formatTag;
        cmdString += " --lbl_type=" + lblmap.get("labelType");
        cmdString += " --imgformat=PNG" + " --stdout";
        cmdString += " --printer=" + printerTag;
        String taskId = "0";
        if (lblmap.get("fillingWorkOrderTaskId") != null) {
            taskId = String.valueOf(lblmap.get("fillingWorkOrderTaskId"));
        }
        cmdString += " --task_id=" + taskId;
        String canId = "0";
        if (lblmap.get("canisterId") != null) {
            canId = String.valueOf(lblmap.get("canisterId"));
        }
        cmdString += " --canister_id=" + canId;
        String printId = "0";
        if (lblmap.get("extPrintWorkOrderTaskId") != null) {
            printId = String.valueOf(lblmap.get("extPrintWorkOrderTaskId"));
        }
        cmdString += " --print_task_id=" + printId;
        String reqId = "0";
        if (lblmap.get("orderRequestId") != null) {
            reqId = String.valueOf(lblmap.get("orderRequestId"));
        }
        cmdString += " --order_req_id=" + reqId;
        String pkgInst = "1";
        if (lblmap.get("packageCount") != null) {
            pkgInst = String.valueOf(lblmap.get("packageCount"));
        }
        cmdString += " --pkg_instance=" + pkgInst;
        // A non-zero exit of labelrender gives an empty string here.
        retval = getSystemCommandResult(cmdString);
        return retval;
    }

    /**
     * Same command shape as generateLabel with the label type fixed to DEADBLISTER and all ids
     * fixed at their defaults.
     */
    private String generateDeadBlisterLabel(String formatTag, String printerTag) {
        String retval = "";
        String cmdString = "/opt/dosis2/bin/labelrender ";
        cmdString += " --lbl_format=" + formatTag;
        cmdString += " --lbl_type=DEADBLISTER";
        cmdString += " --imgformat=PNG" + " --stdout";
        cmdString += " --printer=" + printerTag;
        cmdString += " --task_id=0";
        cmdString += " --canister_id=0";
        cmdString += " --print_task_id=0";
        cmdString += " --order_req_id=0";
        cmdString += " --pkg_instance=1";
        retval = getSystemCommandResult(cmdString);
        return retval;
    }

    /**
     * Renders with the HOST_RX label type and --use_test_data, so no task data is read; the extra
     * spaces are harmless because the command line is split on whitespace.
     */
    private String generateTestLabel(String formatTag, String printerTag) {
        String retval = "";
        String cmdString = "/opt/dosis2/bin/labelrender ";
        cmdString += " --lbl_format=" + formatTag;
        cmdString += " --lbl_type=HOST_RX";
        cmdString += " --imgformat=PNG" + " --stdout --use_test_data ";
        cmdString += " --printer=" + printerTag;
        cmdString += " --task_id=0";
        cmdString += " --canister_id=0";
        cmdString += " --print_task_id=0";
        cmdString += " --order_req_id=0";
        cmdString += " --pkg_instance=1";
        retval = getSystemCommandResult(cmdString);
        return retval;
    }

    /**
     * Shared memory is written on every call, the database only when the value changes; for
     * example true then true writes the database once, and a later false writes it a second time.
     */
    private void setLBLHasLabels(boolean bHas) {
        sharedMem.setLBLHasLabels(bHas);
        if (bHas != hasLabels) {
            hasLabels = bHas;
            lsuStatusUpdate.updateDafeBooleanStatus("HAS_LABELS", bHas);
        }
    }

}
