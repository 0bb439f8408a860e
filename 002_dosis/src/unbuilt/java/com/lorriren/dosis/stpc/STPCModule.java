/*
 * Drives the lid printer through a NetSTPC connection. It loads printer settings from the database
 * by station tag, sends short text commands, and turns a task into a BMP lid image by running an
 * external labelrender process and forwarding its output. connectSTPC creates the stpc object and
 * is reached through startSTPCProcess or adjustSTPCSettings. The command and image methods
 * dereference stpc, so one of those two must run first. Settings are reloaded from the database
 * into stpc.settings before each image and each settings push.
 */
package com.lorriren.dosis.stpc;

import com.lorriren.dosis.labelsealer.Main;
import com.lorriren.dosis.util.Globals;
import com.lorriren.dosis.util.data.DbLabelData;
import com.lorriren.dosis.util.data.DbLabelPrinter;
import com.lorriren.dosis.util.data.DbPrinter;
import com.lorriren.dosis.util.data.PrinterTaskType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.log4j.Logger;

public class STPCModule implements Globals {

    private static Logger log;
    private String dafeTag = "";
    private NetSTPC stpc;
    private DbLabelPrinter dbLblFunc;
    private boolean stpcConnected = false;
    /**
     * Passed unchanged as the third argument of sendLabelImage; setDebugLimit replaces it.
     */
    private int debugLimit = 20;

    /**
     * Reads the station tag and database handle from Main's static fields, so Main.cfg and Main.db
     * must be set before construction.
     */
    public STPCModule(){
        log = Logger.getLogger(this.getClass().getName());
        dafeTag = Main.cfg.dosisSet.getDafeTag();
        dbLblFunc = new DbLabelPrinter(Main.db);
    }

    /**
     * The info message is written whatever connectSTPC reports; isSTPCConnected holds the actual
     * outcome.
     */
    public void startSTPCProcess() {
        log.debug("Starting connection to STPC Module.");
        connectSTPC();
        log.info("STPC connected.");
    }

    /**
     * Pushes five print settings to the printer as "PS KEY:value" commands, for example "PS
     * TOF:230". It reconnects first when the flag is false. It then replaces stpc.settings with a
     * fresh load so database edits take effect. The local defaults are overwritten, and the
     * commands sent, only when the connection flag is true afterward.
     */
    public void adjustSTPCSettings() {

        //default values in case of connection problems
        int tof = 230;
        int shiftLeft = 30;
        int darkness = 0;
        int fallingEdge = 1350;
        int risingEdge = 725;

        if (!isSTPCConnected()) {
            connectSTPC();
        }

        //Reload the STPC Printer Settings
        stpc.settings = null;
        DbPrinter stpcPrinterSet = new DbPrinter(Main.db);
        stpcPrinterSet.loadSTPCPrinter(dafeTag);
        stpc.settings = stpcPrinterSet;

        if (isSTPCConnected()) {

            tof = stpc.settings.getTopOfForm();
            shiftLeft = stpc.settings.getShiftLeft();
            darkness = stpc.settings.getDarkness();
            fallingEdge = stpc.settings.getFallingEdge();
            risingEdge = stpc.settings.getRisingEdge();

            String msg = "PS "+"TOF:"+String.valueOf(tof);
            stpc.sendSTPCCommandMsg(msg,false);
            msg = "PS "+"LEFT:"+String.valueOf(shiftLeft);
            stpc.sendSTPCCommandMsg(msg,false);
            msg = "PS "+"DARKNESS:"+String.valueOf(darkness);
            stpc.sendSTPCCommandMsg(msg,false);
            msg = "PS "+"EDGE_FALLING:"+String.valueOf(fallingEdge);
            stpc.sendSTPCCommandMsg(msg,false);
            msg = "PS "+"EDGE_RISING:"+String.valueOf(risingEdge);
            stpc.sendSTPCCommandMsg(msg,false);

        }

    }

    public boolean isSTPCConnected() {
        return stpcConnected;
    }

    /**
     * Returns the idle flag last stored in stpc without asking the printer; generateLabelImage
     * refreshes that flag through getPrinterStatus before checking it. Returns false while no stpc
     * object exists.
     */
    public boolean isSTPCIdle() {
        if (stpc != null) {
            return stpc.printerIdle;
        }
        return false;
    }

    /**
     * Each call builds a new NetSTPC from freshly loaded settings and assigns it to stpc. On a
     * refused connect it disconnects that new object and clears the flag. If anything throws, the
     * flag keeps its previous value, and stpc may still be the earlier object.
     */
    private void connectSTPC() {

        try {
            log.debug("Connecting to internal stpc module...");

            DbPrinter stpcPrinterSet = new DbPrinter(Main.db);
            stpcPrinterSet.loadSTPCPrinter(dafeTag);

            log.debug("STPC Printer settings loaded from database");

            stpc = new NetSTPC(stpcPrinterSet);

            log.debug("Internal stpc object created. Connecting.");

            if(!stpc.connect()){
                log.error("Warning! Could not connect to internal stpc module!");
                stpc.disconnect();
                stpcConnected = false;
            }else{
                log.info("Internal STPC Module connected.");
                stpcConnected = true;
            }

        } catch(Exception ex){
            log.error("Unhandled exception connecting to stpc", ex);
        }

    }

    /**
     * Delegates the print-and-present step for the task to NetSTPC and returns its result.
     */
    public boolean printLidAndPresent(String taskId) {
        boolean retval = false;

        if (stpc.sendSTPCPrintAndPresentLid(taskId)) {
            retval = true;
        }

        return retval;
    }

    public boolean peelLid() {
        boolean retval = false;

        if(stpc.sendSTPCCommandMsg("PP",true)) {
            retval = true;
        }

        return retval;
    }

    /**
     * sendBlankLid and sendBlankLabel both send PB, so the two behave identically.
     */
    public boolean sendBlankLid() {

        boolean retval = false;

        if(stpc.sendSTPCCommandMsg("PB",true)) {
            retval = true;
        }

        return retval;
    }

    public boolean sendFormPresent() {

        boolean retval = false;

        if(stpc.sendSTPCCommandMsg("FP",true)) {
            retval = true;
        }

        return retval;
    }

    public boolean sendAlignmentLid() {

        boolean retval = false;

        if(stpc.sendSTPCCommandMsg("PA",true)) {
            retval = true;
        }

        return retval;
    }

    public boolean sendStatusClear() {

        boolean retval = false;

        if(stpc.sendSTPCCommandMsg("SC",true)) {
            retval = true;
        }

        return retval;
    }

    public boolean sendFormRetract() {

        boolean retval = false;

        if(stpc.sendSTPCCommandMsg("FR",true)) {
            retval = true;
        }

        return retval;
    }

    public boolean sendBlankLabel() {

        boolean retval = false;

        if(stpc.sendSTPCCommandMsg("PB",true)) {
            retval = true;
        }

        return retval;
    }

    /**
     * QF is sent with false as the second argument, like the settings commands, while the other
     * two-letter commands pass true.
     */
    public boolean clearPrintQueue() {

        boolean retval = false;

        if(stpc.sendSTPCCommandMsg("QF",false)) {
            retval = true;
        }

        return retval;
    }

    /**
     * Refreshes the status from the printer, then returns the text NetSTPC stored;
     * getSTPCPrintHeadStatus follows the same two steps for the print head.
     */
    public String getSTPCStatus() {
        stpc.getPrinterStatus();
        return stpc.printerStatus;
    }

    public String getSTPCPrintHeadStatus() {
        stpc.getPrintHeadStatus();
        return stpc.printHeadStatus;
    }

    /**
     * Synchronized so two callers cannot interleave the settings reload, status check and image
     * send. Renders the task's lid and sends it only when the printer reports idle after a fresh
     * status query, returning true on a successful send. A task id of 0 or below returns true with
     * nothing sent. A null or non-numeric id throws NumberFormatException out of the method.
     */
    public synchronized boolean generateLabelImage(String taskId) {

        // Starts as false. Each path below sets the result it reaches.
        boolean retval = false;

        //Reload the STPC Printer Settings
        stpc.settings = null;
        DbPrinter stpcPrinterSet = new DbPrinter(Main.db);
        stpcPrinterSet.loadSTPCPrinter(dafeTag);
        stpc.settings = stpcPrinterSet;

        if (Integer.valueOf(taskId) > 0) {
            // On each failure it handles, getLabel returns "" rather than null, so the empty-label
            // branch below is the usual failure path.
            String lblData = getLabel(taskId,stpc.settings.getTag());
            if(lblData != null) {
                if(lblData.length() > 0){
                    stpc.getPrinterStatus();
                    if(stpc.printerIdle){

                        if(stpc.sendLabelImage(lblData,taskId,debugLimit)) {
                            log.debug("Lid Image sent successfully to STPC module.");
                            retval = true;
                        }

                    }else{
                        log.error("STPC printer system is not idle. Cannot send lid to it. Task Id: "+taskId+"; Current STPC State: "+stpc.printerStatus);
                        retval = false;
                    }
                }else{
                    log.error("Empty lid label returned from getLabel call.");
                    retval = false;
                }
            }else{
                log.error("Null lid label returned from getLabel call.");
                retval = false;
            }
        } else {
            log.info("Blank lid needed for dead blister.");
            //If this is a blank lid for dead blister, then nothing to do
            retval = true;
        }

        return retval;
    }

    /**
     * Picks the lid kind from the task's label type, looks up the internal format tag for that
     * kind, this station and this printer, and renders the image. A null id becomes "0" before the
     * lookup. Returns "" for an unknown or null type, an empty format tag, or an exception.
     */
    private String getLabel(String workOrderTaskId, String printerTag) {

        String retval = "";

        if(workOrderTaskId == null) {
            workOrderTaskId = "0";
        }

        PrinterTaskType stpcLabel = dbLblFunc.getLORLabelTypeForWorkorder(workOrderTaskId);
        if (stpcLabel != null){

            switch(stpcLabel) {

                case LOR_SEAL_RX:

                    DbLabelData rxLabelData = new DbLabelData(Main.db);
                    try {

                        // A null format tag becomes "" so the length test below handles both cases
                        // alike.
                        String fmatTag = dbLblFunc.getInternalFormatTag(PrinterTaskType.LOR_SEAL_RX.toString(), dafeTag, printerTag);
                        if (fmatTag == null) {
                            fmatTag = "";
                        }

                        if (fmatTag.length() > 0) {
                            log.debug("STPC Printer format found: dafe: "+dafeTag+" / type: "+ PrinterTaskType.LOR_SEAL_RX.toString());
                            retval = generateLabel(rxLabelData.getLabelHashMap(workOrderTaskId, stpcLabel), fmatTag, printerTag);
                        } else {
                            log.error("Blank label format tag returned. Please check database settings and make sure format is selected.");
                        }
                    } catch (Exception ex) {
                        log.error("An unexpected error happened trying to print script lid: ", ex);
                    }
                    break;

                // Same steps as the LOR_SEAL_RX case; only the type constant and the log text
                // differ.
                case LOR_SEAL_SHELF:

                    DbLabelData shelfLabelData = new DbLabelData(Main.db);
                    try {

                        String fmatTag = dbLblFunc.getInternalFormatTag(PrinterTaskType.LOR_SEAL_SHELF.toString(), dafeTag, printerTag);
                        if (fmatTag == null) {
                            fmatTag = "";
                        }

                        if (fmatTag.length() > 0) {
                            log.debug("STPC Printer format found: dafe: "+dafeTag+" / type: "+ PrinterTaskType.LOR_SEAL_SHELF.toString());
                            retval = generateLabel(shelfLabelData.getLabelHashMap(workOrderTaskId, stpcLabel), fmatTag, printerTag);
                        } else {
                            log.error("Blank label format tag returned. Please check database settings and make sure format is selected.");
                        }
                    } catch (Exception ex) {
                        log.error("An unexpected error happened trying to print shelf lid: ", ex);
                    }
                    break;
                default:
                    log.error("Unknown Lid Label Type found: "+stpcLabel.toString()+". Please check database for error.");
                    break;
            }

        } else {
            log.error("No label queue item found for the stpc printer. Check for database errors.");
        }

        return retval;
    }

    /**
     * Builds the labelrender call for an alignment lid with task id 0 and no label data map.
     * CommandLine.parse splits on whitespace, so the doubled space after the program path does no
     * harm.
     */
    private String generateAlignmentLabel(String formatTag, String printerTag) {

        String retval = "";

        String cmdString = "/opt/dosis2/bin/labelrender ";

        cmdString += " --lbl_format="+formatTag;
        cmdString += " --lbl_type=ALIGNMENT";
        cmdString += " --imgformat=BMP --stdout";
        cmdString += " --printer="+printerTag;
        cmdString += " --task_id=0";

        retval = getSystemCommandResult(cmdString);

        return retval;
    }

    /**
     * Builds the labelrender command line from the label map: labelType supplies --lbl_type, and
     * fillingWorkOrderTaskId supplies --task_id, falling back to "0" when absent. A missing
     * labelType is appended as the text null. Because CommandLine.parse splits on whitespace, a
     * value containing spaces becomes separate arguments.
     */
    private String generateLabel(HashMap<String,Object> lblmap, String formatTag, String printerTag) {
        String retval = "";

        //Create the Command String

        String cmdString = "/opt/dosis2/bin/labelrender ";

        cmdString += " --lbl_format="+formatTag;
        cmdString += " --lbl_type="+lblmap.get("labelType");
        cmdString += " --imgformat=BMP --stdout";
        cmdString += " --printer="+printerTag;

        String taskId = "0";
        if (lblmap.get("fillingWorkOrderTaskId") != null) {
            taskId = String.valueOf(lblmap.get("fillingWorkOrderTaskId"));
        }

        cmdString += " --task_id="+taskId;

        retval = getSystemCommandResult(cmdString);

        return retval;
    }

    /**
     * Returns whatever stdout was captured. A nonzero exit gives "", an IO failure can give
     * partial output or "", and callers treat "" as no label.
     */
    private String getSystemCommandResult(String sysCmd) {

        String retval = "";

        //Output redirect from STDOUT
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();

        // Given a single stream, PumpStreamHandler sends both stdout and stderr into it, so
        // anything the renderer writes to stderr ends up in the returned image text.
        PumpStreamHandler psh = new PumpStreamHandler(stdout);
        CommandLine cmdLine = CommandLine.parse(sysCmd);
        DefaultExecutor exec = new DefaultExecutor();
        exec.setStreamHandler(psh);

        log.debug("System Command: "+cmdLine.toString());

        try {
            // DefaultExecutor throws ExecuteException when the exit code is nonzero. That case is
            // logged and gives an empty result.
            exec.execute(cmdLine);
        } catch (ExecuteException ex) {
            log.error("Error executing command.", ex);
            return "";
        } catch (IOException ioex) {
            log.error("IO Exception.", ioex);
        }

        log.trace("System Command Result: "+stdout.toString());

        // toString decodes the captured bytes with the platform default charset.
        retval = stdout.toString();

        return retval;
    }

    public void setDebugLimit(int val) {
        debugLimit = val;
    }

}
