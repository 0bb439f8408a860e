/*
 * Watches a directory on a timer and hands each matching file's text to the recMsgCallback,
 * deleting the file when the callback returns an empty string. open schedules pollDirectory on a
 * Timer thread, and close cancels it. Each run lists files through the extension filter, waits six
 * seconds per file, and reads the file whole, line by line, or char by char. It then deletes,
 * renames or keeps the file according to the callback result. Constructor flags choose per-line
 * delivery, an end-of-file marker and unmounting of a missing autofs directory.
 */
package com.lorriren.dosis.util.comm;

import com.lorriren.dosis.util.Globals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.log4j.Logger;

public class FilePoll extends Io implements Globals {

    static Logger log;
    private final recMsgCallback msgcallback;
    private String pollDirectory;
    private String fileExtension;
    /**
     * Kept unless setArchivePath receives a non-null path.
     */
    private String archiveDir = "/home/dosis/tmp";
    private int pollInterval;
    /**
     * Created with the instance; once close cancels it, it cannot take new tasks.
     */
    private Timer dirPollTimer = new Timer();
    private FilenameFilter extFilter;
    /**
     * Charset name for reading xml files; empty means the platform default.
     */
    private String xmlSpecialEncoding = "";
    private boolean isAutofsMount = false;
    private boolean isSendSingleRecord = false;
    private boolean isSendEOFMarker = false;

    /// <summary>
    /// Constructor that sets up the file poll.
    /// </summary>
    public FilePoll(recMsgCallback callback, String dir, String ext, int poll) {
        msgcallback = callback;

        //Initialize the Logger
        log = Logger.getLogger(this.getClass().getName());

        pollDirectory = dir;
        fileExtension = ext;
        pollInterval = poll;
        this.xmlSpecialEncoding = "";
        this.isAutofsMount = false;
        this.isSendSingleRecord = false;
        this.isSendEOFMarker = false;

        // A null extension becomes empty, which makes the filter accept only names without a dot;
        // the filter calls length() on this field for every name.
        if (fileExtension == null) {
            fileExtension = "";
        }
        setupExtensionFilter();
    }

    public FilePoll(recMsgCallback callback, String dir, String ext, int poll, String xmlEnc) {
        msgcallback = callback;

        //Initialize the Logger
        log = Logger.getLogger(this.getClass().getName());

        pollDirectory = dir;
        fileExtension = ext;
        pollInterval = poll;
        this.xmlSpecialEncoding = xmlEnc;
        this.isAutofsMount = false;
        this.isSendSingleRecord = false;
        this.isSendEOFMarker = false;

        if (fileExtension == null) {
            fileExtension = "";
        }
        setupExtensionFilter();
    }

    public FilePoll(recMsgCallback callback, String dir, String ext, int poll, String xmlEnc, boolean autofs, boolean sendOneRec, boolean sendEOFMarker) {
        msgcallback = callback;

        //Initialize the Logger
        log = Logger.getLogger(this.getClass().getName());

        pollDirectory = dir;
        fileExtension = ext;
        pollInterval = poll;
        this.xmlSpecialEncoding = xmlEnc;

        if (fileExtension == null) {
            fileExtension = "";
        }

        this.isAutofsMount = autofs;
        this.isSendSingleRecord = sendOneRec;
        this.isSendEOFMarker = sendEOFMarker;

        setupExtensionFilter();
    }

    private void execSystemCommand(CommandLine cmdLine) {

        execSystemCommand(cmdLine, 0);
    }

    /**
     * Runs the command and waits; stdout and stderr both go into one buffer, which is logged
     * afterwards. A timeout of 0 or less sets no watchdog. A nonzero exit or a launch failure is
     * logged, not thrown.
     */
    private void execSystemCommand(CommandLine cmdLine, long timeout) {

        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        PumpStreamHandler psh = new PumpStreamHandler(stdout);
        DefaultExecutor exec = new DefaultExecutor();
        exec.setStreamHandler(psh);

        if (timeout > 0) {
            ExecuteWatchdog watcher = new ExecuteWatchdog(timeout);
            exec.setWatchdog(watcher);
        }

        log.debug("System Command: " + cmdLine.toString());

        try {
            exec.execute(cmdLine);
        } catch (ExecuteException ex) {
            log.error("Error executing command.", ex);
        } catch (IOException ioex) {
            log.error("IO Exception.", ioex);
        }

        log.debug("System Command Result: " + stdout.toString());
    }

    ///<summary>
    /// Sets the desired archive directory.
    ///</summary>
    ///<param name="archpath">path of the archive directory.</param>
    public void setArchivePath(String archpath) {
        if (archpath != null) {
            archiveDir = archpath;
        }
    }

    ///<summary>
    /// Creates the extension filter for the filepoll directory search.
    ///</summary>
    private void setupExtensionFilter() {
        extFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Case-sensitive rules: empty accepts names without a dot; * accepts all but names
                // ending .DELFAILED; a single value accepts names ending in a dot plus that value.
                // A comma list accepts a name if any entry matches, where NONE stands for dotless
                // names. E.g. txt,NONE takes a.txt and order, but not a.csv or a.TXT.
                if (fileExtension.length() > 0) {
                    if (fileExtension.contains(",")) {
                        boolean retval = false;
                        // Entries are not trimmed, so a space after a comma becomes part of the
                        // suffix that is tested.
                        String[] extList = fileExtension.split(",");

                        for (int i = 0; i < extList.length; i++) {
                            if (extList[i].equalsIgnoreCase("NONE")) {
                                if (!retval) {
                                    retval = !name.contains(".");
                                }
                            } else {
                                if (!retval) {
                                    retval = name.endsWith("." + extList[i]);
                                }
                            }
                        }

                        return retval;
                    } else {
                        if (fileExtension.equals("*")) {
                            return !name.endsWith(".DELFAILED");
                        } else {
                            return name.endsWith("." + fileExtension);
                        }
                    }
                } else {
                    return !name.contains(".");
                }
            }
        };
    }

    ///<summary>
    /// Creates the filepoll directory timer.
    ///</summary>
    private void setupPollTimer() {
        // First run after pollInterval ms, then fixed-delay repeats. All runs share the one Timer
        // thread, so a run longer than the interval, such as one sleeping six seconds per file,
        // pushes the next run back.
        dirPollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                pollDirectory();
            }
        }, pollInterval, pollInterval);
    }

    ///<summary>
    /// Root Function: Periodic poll of a directory for file orders.
    ///</summary>
    private void pollDirectory() {
        DataInputStream in;
        FileInputStream fstream;
        String strLine, nextLine;
        String msg;

        File pollDir = new File(pollDirectory);
        String resultval = "";

        if (pollDir.exists() == true) {
            if (pollDir.isDirectory() == true) {

                File fileList[] = pollDir.listFiles(extFilter);

                // listFiles returns null on an I/O error, such as a lost mount or missing
                // permissions, rather than an empty array.
                if (fileList == null) {
                    log.error("Unable to list poll directory. Please check mount and permissions.");
                    return;
                }

                for (int i = 0; i < fileList.length; i++) {
                    // Subdirectories whose names pass the filter are skipped.
                    if (fileList[i].isDirectory() == false) {

                        // Need to wait for file to be finished writing!
                        try {
                            log.debug("File was found: " + fileList[i].getName() + ". Going to sleep for 6 seconds.");
                            // A fixed pause before each file, so a batch of n files takes at least
                            // 6n seconds; an interrupt just ends the pause early.
                            Thread.sleep(6000);
                        } catch (InterruptedException ex) {
                        }

                        in = null;
                        resultval = "";

                        try {
                            // Open the file
                            fstream = new FileInputStream(fileList[i]);
                            in = new DataInputStream(fstream);
                            BufferedReader br = null;
                            boolean chrRead = false;

                            // Only names ending in xml or XML qualify, not mixed case; with a
                            // special encoding set, they are decoded in that charset and read char
                            // by char.
                            if (fileList[i].getName().endsWith("xml") || fileList[i].getName().endsWith("XML")) {
                                if (!xmlSpecialEncoding.isEmpty()) {
                                    br = new BufferedReader(new InputStreamReader(in, xmlSpecialEncoding));
                                    chrRead = true;
                                } else {
                                    br = new BufferedReader(new InputStreamReader(in));
                                }
                            } else {
                                br = new BufferedReader(new InputStreamReader(in));
                            }

                            msg = "";

                            if (chrRead == true) {
                                StringBuilder strbuf = new StringBuilder();
                                int ch;

                                while ((ch = br.read()) > -1) {
                                    // Code points 188, 189 and 190, the Latin-1 fraction
                                    // characters, are written as the ASCII text 1/4, 1/2 and 3/4.
                                    if (ch == 188) {
                                        log.debug("1/4 char found: " + String.valueOf(ch));
                                        strbuf.append("1/4");
                                    } else if (ch == 189) {
                                        log.debug("1/2 char found: " + String.valueOf(ch));
                                        strbuf.append("1/2");
                                    } else if (ch == 190) {
                                        log.debug("3/4 char found: " + String.valueOf(ch));
                                        strbuf.append("3/4");
                                    } else {
                                        strbuf.append((char) ch);
                                    }
                                }

                                msg = strbuf.toString();

                                in.close();

                                // Send the string received to the message callback
                                log.debug("Reading from file " + fileList[i].getName());
                                log.info("RX-TRACE: File was found for rx processing: " + fileList[i].getName());
                                resultval = msgcallback.msgReceived(msg);

                            } else {

                                // Calls the callback once per line, with a newline appended. The
                                // last non-empty reply is kept, so a later null or empty reply
                                // never hides an earlier NACK.
                                if (isSendSingleRecord == true) {

                                    // Send the string received to the message callback
                                    log.debug("Reading from file " + fileList[i].getName());
                                    log.info("RX-TRACE: File was found for rx processing: " + fileList[i].getName());
                                    String tmpresult;
                                    strLine = br.readLine();
                                    nextLine = null;

                                    while (strLine != null) {
                                        if (isSendEOFMarker == true) {
                                            // Reading one line ahead shows which line is last;
                                            // e.g. lines A and B are sent as A and as B<<<EOF>>>,
                                            // each followed by a newline. An empty file sends
                                            // nothing.
                                            nextLine = br.readLine();

                                            if (nextLine == null) {
                                                strLine += "<<<EOF>>>";
                                            }
                                        }

                                        tmpresult = msgcallback.msgReceived(strLine + "\n");

                                        if (tmpresult != null) {
                                            if (tmpresult.length() > 0) {
                                                resultval = tmpresult;
                                            }
                                        }

                                        if (isSendEOFMarker == true) {
                                            strLine = nextLine;
                                        } else {
                                            strLine = br.readLine();
                                        }
                                    }

                                    in.close();

                                } else {
                                    // Read File Line By Line
                                    while ((strLine = br.readLine()) != null) {
                                        // Store the current lines into a string
                                        msg += strLine + "\n";
                                    }

                                    in.close();

                                    // Send the string received to the message callback
                                    log.debug("Reading from file " + fileList[i].getName());
                                    log.info("RX-TRACE: File was found for rx processing: " + fileList[i].getName());
                                    resultval = msgcallback.msgReceived(msg);
                                }
                            }

                        } catch (FileNotFoundException ex) {
                            log.error("File disappeared.", ex);
                        } catch (IOException ex) {
                            log.error("File IO Error.", ex);
                            // A non-empty result keeps the file, so the next poll reads it again.
                            resultval = "File IO Error";
                        } finally {
                            // The stream may already be closed above; closing it again is
                            // harmless, and this covers exits by exception.
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException ex) {
                                    log.error("File IO Error Closing File Stream", ex);
                                }
                            }
                        }

                        // Delete the Order File - and sleep in between trying to wait for file to not be in use.
                        try {
                            // An empty result means the file was accepted and is deleted, with one
                            // retry after 6 seconds. Failing that, .DELFAILED is appended to its
                            // name, which * rejects outright and the other filters reject because
                            // the name no longer ends in the configured extension or now contains
                            // a dot. Any other result is logged as a NACK.
                            if (resultval.equals("")) {
                                if (fileList[i].delete() == false) {
                                    log.debug("Problem deleting order file. Pausing and trying again.");
                                    try {
                                        Thread.sleep(6000);
                                    } catch (InterruptedException ex) {
                                    }

                                    if (fileList[i].delete() == false) {
                                        log.error("RX-TRACE: Warning. Unable to remove order file: " + fileList[i].getName());
                                        log.info("Trying to rename file so we don't process again.");
                                        if (fileList[i].renameTo(new File(pollDirectory + "/" + fileList[i].getName() + ".DELFAILED")) == false) {
                                            log.error("RX-TRACE: WARNING! Could not remove or rename processed order file. This will run again.");
                                        } else {
                                            log.info("RX-TRACE: Order file " + fileList[i].getName() + "was renamed. Please fix share permissions.");
                                        }
                                    } else {
                                        log.info("RX-TRACE: Order file " + fileList[i].getName() + " was processed successfully.");
                                    }
                                } else {
                                    log.info("RX-TRACE: Order file " + fileList[i].getName() + " was processed successfully.");
                                }
                            } else {
                                log.error("RX-TRACE: NACK from parser: " + resultval + ". Unable to process order file:" + fileList[i].getName());
                            }
                        } catch (SecurityException sec) {
                            log.error("Security error. Insufficient rights to delete order file: " + fileList[i].getName(), sec);
                        } catch (Exception ex) {
                            log.error("An error occurred trying to delete order file.", ex);
                        }
                    }
                }
            } else {
                log.error("Poll Path is not a directory. Please check mount and filesystem.");
            }
        } else { //   <------------------------------------------------------- Poll directory error

            log.error("Poll Directory does not exist.");

            // Runs only with the autofs flag: it pauses 2 seconds before and after umount, and the
            // next poll checks for the directory again.
            if (isAutofsMount == true) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                }
                log.info("Unmounting poll directory...");
                // Pass the directory as a single argument so it is never split into extra options.
                CommandLine runcmd = new CommandLine("umount").addArgument(pollDirectory, false);

                // No timeout is passed, so the timer thread waits until umount exits.
                execSystemCommand(runcmd);

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                }

                log.info("Poll Directory Unmount complete.");
            }
        }

        // Release references for GC.
        pollDir = null;

    }

    @Override
    public boolean open() {
        // Calling open twice schedules a second task; after close, the cancelled Timer throws
        // IllegalStateException.
        setupPollTimer();
        return true;
    }

    @Override
    public boolean close() {
        dirPollTimer.cancel();
        return true;
    }

    @Override
    public boolean sendMsg(String msg) {
        // A file poll only receives, so sending always throws.
        throw new UnsupportedOperationException("Not supported for file poll.");
    }

}
