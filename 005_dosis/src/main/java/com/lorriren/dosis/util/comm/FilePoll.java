/*
 * Polls one directory on a timer thread and hands each matching file's contents to the receive
 * callback. It then deletes the file, or moves it aside when the callback results contain NACK.
 * open schedules the repeating task, and each run calls pollDirectory, which lists files through
 * the filter built by setupExtensionFilter. Each file is read in one of three ways: the whole file
 * as characters for XML names when a special encoding is set, one callback per line, or messages
 * framed by msgStart and msgEnd. Callback results are joined per file and decide whether the file
 * is deleted or renamed. Optional fileEvents hooks hear when polling starts and when each file is
 * opened and closed.
 */
package com.lorriren.dosis.util.comm;

import com.lorriren.dosis.util.Env;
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
import java.util.logging.Level;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.log4j.Logger;

/**
   FilePoll polls a directory for files matching the configured extension
   (or list of extensions, "*", "NONE" or a regex) and passes their contents
   to the App (callback).
   
   XML files can be read with a special encoding, other files with the
   configured charset.
*
*/
public class FilePoll extends Io implements Globals  {
    /**
     * Set by the constructors; because it is static, all instances share whichever logger was set
     * last.
     */
    static Logger log;
    
    /**
     * Receives every message; the text it returns is searched for "NACK" to decide what happens to
     * the file.
     */
    private final recMsgCallback msgcallback;
    /**
     * Optional; when null, no file event notifications are sent.
     */
    private fileEvents fileEventHandler;
    private String pollDirectory;
    /**
     * Filter spec: empty, "*", "NONE", a comma list, or a single extension that is also tried as a
     * whole-name regex. The constructors turn null into "".
     */
    private String fileExtension;
    private String archiveDir = Env.getDosisInstallRoot() + 
            "/tmp.out/pmis-files";
    /**
     * Milliseconds, used both as the first delay and as the gap between polls, and also as the
     * back-off sleep after a failed poll.
     */
    private int pollInterval;
    /**
     * One background thread runs every poll, so a slow file or a sleep delays the next poll rather
     * than overlapping it.
     */
    private Timer dirPollTimer = new Timer();
    private FilenameFilter extFilter;
    /**
     * Charset name for files whose names end in xml or XML; when empty, those files are read like
     * any other.
     */
    private String xmlSpecialEncoding = "";
    private boolean isAutofsMount = false; // default to no
    /**
     * When true, each line of a file is sent as its own callback message.
     */
    private boolean singleRecordPerFile = false;  // default to no
    /**
     * When true, "<<<EOF>>>" is sent with or after the last data of each file.
     */
    private boolean isSendEOFMarker = false; // default to no
    private Object ioContext;
    private String msgStart = null;
    private String msgEnd = null;
    /**
     * Inserted between joined lines in message mode; with "" the lines are joined with nothing
     * between them.
     */
    private String decodeLineDelimiter = "";
    /**
     * Null, empty or "NONE" selects the platform default charset for non-XML files.
     */
    private String charsetName = null; // set to UTF-8 if we need decode this way
    /**
     * Counts poll runs for the debug log; together with loopcntrFreq it spaces out the "Polling
     * Directory" messages.
     */
    long loopcntr = 0;
    long loopcntrFreq = 1;
    /**
     * Set after the first poll that finds a directory and has a handler; it is never cleared, so
     * the event fires once per instance.
     */
    boolean isSuccessPollDir = false;  // polling-dir event is fired only once
    /**
     * When non-empty, message mode skips any file whose first line does not start with this text.
     */
    private String fileHeaderStartsWith = null;  // string file should start with if filled
    
    public String getFileHeaderStartsWith() {
        return fileHeaderStartsWith;
    }

    public void setFileHeaderStartsWith(String fileHeaderStartsWith) {
        this.fileHeaderStartsWith = fileHeaderStartsWith;
    }

    
    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }
	
    /**
     * Called when a poll finds files, so the following runs are logged each time before the gap
     * grows again.
     */
    public void resetReportFreq() {
	loopcntrFreq = 1;
    }
    
    public void setFileEventHandler(fileEvents fileEventHandler) {
        this.fileEventHandler = fileEventHandler;
    }
    
    /**
     * Framed-message form: delegates with an empty XML encoding, then sets the markers; the
     * autofs, per-line and EOF options stay off.
     */
    public FilePoll(Object ioContext, recMsgCallback callback,
		    String dir, String ext, int poll, String msgStart, String msgEnd,
		    String decodeLineDelimiter) {
        this(ioContext, callback,dir,ext,poll,"");
	this.msgStart = msgStart;
	this.msgEnd = msgEnd;
	this.decodeLineDelimiter = decodeLineDelimiter;
    }

    /**
     * Like the framed form, plus a charset for XML files; a non-empty value also switches those
     * files to whole-file character reading.
     */
    public FilePoll(Object ioContext, recMsgCallback callback,
		    String dir, String ext, int poll, String msgStart, String msgEnd,
		    String decodeLineDelimiter, String encoding) {
        this(ioContext, callback, dir, ext, poll, msgStart, msgEnd, decodeLineDelimiter);
	this.xmlSpecialEncoding = encoding;
    }

    /**
     * Minimal form: no XML encoding, no markers and decodeLineDelimiter "". In message mode all
     * lines of a file are therefore joined without separators and sent as one message at end of
     * file.
     */
    public FilePoll(Object ioContext, recMsgCallback callback,
		    String dir, String ext, int poll) {
        this.ioContext = ioContext;
        this.msgcallback = callback;
        this.log = Logger.getLogger(this.getClass().getName());
        this.pollDirectory = dir;
        this.fileExtension = ext;
        this.pollInterval = poll;
        this.xmlSpecialEncoding = "";
        this.isAutofsMount = false;
	this.isSendEOFMarker = false;
	
        //stay backwards compatiable
        if (fileExtension == null) fileExtension = "";
        // The filter reads fileExtension on every accept call, so the field must be non-null
        // before the first poll.
        setupExtensionFilter(); 
    }
    
    public FilePoll(Object ioContext, recMsgCallback callback, 
            String dir, String ext, int poll, String encoding) {
        this.ioContext = ioContext;
        this.msgcallback = callback;
        this.log = Logger.getLogger(this.getClass().getName());
        this.pollDirectory = dir;
        this.fileExtension = ext;
        this.pollInterval = poll;
        this.xmlSpecialEncoding = encoding;
        this.isAutofsMount = false;
	this.isSendEOFMarker = false;
	
        //stay backwards compatiable
        if (fileExtension == null) fileExtension = "";
        setupExtensionFilter();
    }
    /**
     * Markers stay null and decodeLineDelimiter stays "", so unless per-line mode is on, each file
     * goes out as one message with its lines run together.
     */
    public FilePoll(Object ioContext,recMsgCallback callback, 
            String dir, String ext, int poll, String encoding, 
            boolean autofs, boolean singleRecordPerFile, boolean sendEOFMarker) 
    {
        this.ioContext = ioContext;
        this.msgcallback = callback;
        this.log = Logger.getLogger(this.getClass().getName());
        this.pollDirectory = dir;
        this.fileExtension = ext;
        this.pollInterval = poll;
        this.xmlSpecialEncoding = encoding;
	
        //stay backwards compatiable
        if (fileExtension == null) fileExtension = "";
        this.isAutofsMount = autofs;  // unmount the poll directory when it disappears
	this.singleRecordPerFile = singleRecordPerFile;
	this.isSendEOFMarker = sendEOFMarker;
        setupExtensionFilter();
    }

    /**
     * Without a context object, for callbacks of the msgReceived(String) form. A file is sent
     * whole, or line by line when sendOneRec is set.
     */
    public FilePoll(recMsgCallback callback, String dir, String ext, int poll, String xmlEnc,
            boolean autofs, boolean sendOneRec, boolean sendEOFMarker)
    {
        this(null, callback, dir, ext, poll, xmlEnc, autofs, sendOneRec, sendEOFMarker);
	// Replaces the "" left by the delegated constructor, so lines keep their line breaks in
	// message mode.
	this.decodeLineDelimiter = "\n";
    }
    
    private void execSystemCommand(CommandLine cmdLine) {
        execSystemCommand(cmdLine, 0);
    }
    
    /**
     * Runs a command and waits for it, capturing both output streams into one buffer that is only
     * logged. A timeout above zero adds a watchdog that kills the process after that many
     * milliseconds. Failures, including a non-zero exit status, are logged and not rethrown.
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
    
    /**
     * Null leaves the current path unchanged.
     */
    public void setArchivePath(String archpath) {
        if (archpath != null) {
            this.archiveDir = archpath;
        }
    }
    
    private void setupExtensionFilter() {
        extFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Look for extensions to process
                if (fileExtension.length() > 0) {
                    // Comma list: a name passes if it ends with "." plus any entry, or if it has
                    // no dot and an entry is "NONE" in any case. Entries are used exactly as
                    // written, so "txt, xml" tests ". xml". For example, with "txt,NONE", "a.txt"
                    // and "readme" pass but "a.xml" does not.
                    if (fileExtension.contains(",")) {
                        boolean retval = false;
                        String[] extList = fileExtension.split(",");
                        for (int i = 0; i < extList.length; i++) {
                            if (extList[i].equalsIgnoreCase("NONE")) {
                                if (!retval) retval = !name.contains("."); 
                            } else {
                                if (!retval) retval = name.endsWith("." + extList[i]);
                            }
                        }
                        return retval;
                        
                    } else if (fileExtension.equals("*")) {
                        // Skips the DELFAILED and ERRORED copies this class creates when a file
                        // cannot be removed, so those copies are not read again.
                        return (!name.contains(".DELFAILED") && 
                                !name.contains(".ERRORED."));
			
                    } else if (fileExtension.equals("NONE")) {
                        return !name.contains(".");
                        
                    } else {
                        // We need to support regex. So first def String.endsWith()
                        if (name.endsWith("." + fileExtension)) {
                            return true;
                            
                        } else {
                            // now regex expressions
                            if (name.matches(fileExtension)) {
                                return true;
                                
                            } else return false;
                        }
                    }
                } else {
                    // Empty spec: only names without any dot pass.
                    return !name.contains(".");
                }                
            }
        };
    }
       
    
    /**
     * Logs the framing settings, then schedules a fixed-delay task; each call adds another task to
     * the same timer.
     */
    private void setupPollTimer() {
	log.debug("msgStart:" + CommHelper.convertFromNonPrintableChars(msgStart));
	log.debug("msgEnd:" + CommHelper.convertFromNonPrintableChars(msgEnd));
	log.debug("decodeLineDelimiter:" + 
		CommHelper.convertFromNonPrintableChars(decodeLineDelimiter));
        dirPollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
		    // Logs at counter values 0, 2, 4, 8, 16 and so on, as the gap doubles from 1 up to
		    // 1024 and then stays at 1800 runs; resetReportFreq starts the sequence over.
		    if ((loopcntr++ % loopcntrFreq) == 0) {
			log.debug("Polling Directory (" + loopcntr + "): " + pollDirectory +
			    " - " + fileExtension);
			if (loopcntrFreq < 900) {
			    loopcntrFreq *= 2;
			} else {
			    loopcntrFreq = 1800;
			}
		    }
		    pollDirectory();
                } catch (Exception ex) {
                    log.error("setupPollTimer::pollDirectory() Threw an exception", ex);
		    // Sleep for retry, eliminates constant looping if problems on 
		    // polling directory. Dir (and dev) 
		    // can disappear from linux OS
                    try {
			// This extra sleep makes the gap after a failure about twice pollInterval, because the
			// fixed-delay schedule waits again after the task returns.
			Thread.sleep(pollInterval);
                    } catch (InterruptedException e) {
		    }
                }
            }
        }, pollInterval, pollInterval);
    }
    
    /**
     * Runs a command and returns all of its standard output as one string. The \A delimiter makes
     * the Scanner return everything in a single token, and no output gives "".
     */
    public static String execCmd(String cmd) throws java.io.IOException {
        java.util.Scanner s = new java.util.Scanner(Runtime.getRuntime().exec(cmd).getInputStream()).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
    
   /**
    * Finds the next free version number. For example, dir "/in", name "a.txt" and extension
    * "DELFAILED", with "/in/a.txt.DELFAILED.1" and ".3" present, returns "/in/a.txt.DELFAILED.4".
    * With no copies, or a directory that cannot be listed, it returns ".1".
    */
   private String getNextVersionedErrorFile(String dir, String fname, String extension)
   {
	  // Build a file name with the next free version number appended to avoid name collision
	  int max_ver = 0;
	  FilterFiles filterfiles = new FilterFiles(dir, fname, extension);
	  File dirFile = new File(dir);
	  File[] files = dirFile.listFiles(filterfiles);
	  if (files != null && files.length > 0)  {
	     java.util.Arrays.sort(files);
	     for (File ver_file : files)  {
		try {
		   String ver_fname = ver_file.getCanonicalPath();
		   try {
		      // Suffixes that are not whole numbers are skipped, and the scan continues.
		      int ver = Integer.parseInt(ver_fname.substring(ver_fname.lastIndexOf(".")+1));
		      if (ver > max_ver) max_ver = ver;
		   }  catch (NumberFormatException e)  {}
		} catch (IOException ex) {
		   java.util.logging.Logger.getLogger(FilePoll.class.getName()).log(Level.SEVERE, null, ex);
		}
	     }
	  }

	  return FilterFiles.buildFileName(dir, fname, extension, Integer.toString(max_ver + 1));
   }	   
    
    private void pollDirectory() {
        File pollDir = new File(this.pollDirectory);
        String resultval = "";

        if (pollDir != null && pollDir.exists()) {
            if (pollDir.isDirectory()) {
		// fire only once
		if (isSuccessPollDir == false && fileEventHandler != null)  {
		   
		   // Fired only after the path is confirmed to be a directory.
		   fileEventHandler.filepollPollingDir(ioContext, pollDir.getAbsolutePath());
		   isSuccessPollDir = true;
		}
                File[] fileList = pollDir.listFiles(extFilter);
                
                // listFiles returns null on an I/O error, for example when the mount goes away
                // between the checks above.
                if (fileList == null) {
                    log.error("Poll Directory does not exist. Mountpoint not mounted?: " + this.pollDirectory);
                    return;
                }
                // Any match restarts the debug log spacing, so this run's activity is logged.
                if (fileList.length > 0) this.resetReportFreq(); // want some confirm
                for (int i=0; i< fileList.length; i++) {
                    if (!fileList[i].isDirectory()) {
			
			try {
			  Thread.sleep(0); // pause the program for a small amount of time 
			} catch (InterruptedException e) {}
			    
                        DataInputStream in = null;
                        // Set only by an IOException while reading; it keeps the file in place for
                        // the next poll instead of deleting it.
                        boolean readFailed = false;
                            
                        try {
                            // Open the reader
                            FileInputStream fstream = new FileInputStream(fileList[i]);
                            in = new DataInputStream(fstream);
                            BufferedReader br = null;
                            // True only for names ending in xml or XML, with or without a dot,
                            // when a special encoding is set; it selects the whole-file character
                            // read below.
                            boolean chrRead = false;
                            // XML files use the special XML encoding, other files the configured charset.
                            if (fileList[i].getName().endsWith("xml") || fileList[i].getName().endsWith("XML")) {
                                if (!xmlSpecialEncoding.isEmpty()) {
                                    br = new BufferedReader(new InputStreamReader(in, xmlSpecialEncoding));
                                    chrRead = true;
                                } else {
                                    br = new BufferedReader(new InputStreamReader(in));
                                }
                            } else 
				if (charsetName != null && !charsetName.isEmpty() && 
					!charsetName.equals("NONE")) {
				    // An unknown charset name raises UnsupportedEncodingException, which is an
				    // IOException, so the file is kept and retried on every poll.
				    br = new BufferedReader(new InputStreamReader(in, charsetName));
				} else {
				    br = new BufferedReader(new InputStreamReader(in));
				}
			    
			    
                            
                            
                            if (fileEventHandler != null) fileEventHandler.filepollOpenedFile(ioContext, fileList[i].getName());
                            
                            // read the messages
                            
                            String msg = "";
                            if (chrRead) {
                                StringBuilder strbuf = new StringBuilder();
                                int ch;
                                // Checks each char's code: 188, 189 and 190 are written as the
                                // text "1/4", "1/2" and "3/4", and every other char is copied
                                // unchanged. The whole file then goes to the callback as one
                                // message, ignoring the framing markers.
                                while ((ch = br.read()) > -1) {
                                    if (ch == 188) { // bleh!! hack for now
                                        log.debug("1/4 char found: " + String.valueOf(ch));
                                        strbuf.append("1/4");
                                    } else if (ch == 189) { // bleh!! hack for now
                                        log.debug("1/2 char found: " + String.valueOf(ch));
                                        strbuf.append("1/2");
                                    } else if (ch == 190) { // bleh!! hack for now
                                        log.debug("3/4 char found: " + String.valueOf(ch));
                                        strbuf.append("3/4");
                                    } else {
                                        strbuf.append((char)ch);
                                    }
                                }
                                msg = strbuf.toString();
                                in.close();
                                log.debug("Reading from file " + fileList[i].getName());
                                log.debug("RX-TRACE: File was found for rx processing: " + fileList[i].getName());
                                log.debug("File Data (chrRead) Message Read: " +
			            CommHelper.convertFromNonPrintableChars(msg));
                                resultval = msgcallback.msgReceived(ioContext, msg);
                            } else if (singleRecordPerFile) {
				resultval = processFileOneRecordAtaTime(br);
                            } else {
				// Returns null for an empty file or one whose header does not match; null counts
				// as success below, so such files are deleted.
				resultval = processFileOneMessageAtaTime(br);
                            } // eo if cherRead
                            
                        } catch (FileNotFoundException ex) {
                             // Not counted as a read failure, so the delete-or-rename step still
                             // runs for this name.
                             log.error("File disappeared.", ex);
                             
                        } catch (IOException ex) {
                             log.error("File IO Error.", ex);
                             readFailed = true;
                             
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException ex) {
                                    log.error("File IO Error Closing File Stream", ex);
                                }
                            }
                        }
                        
                        // Sent even when reading failed.
                        if (fileEventHandler != null) fileEventHandler.filepollClosedFile(ioContext, fileList[i].getName());
                        
                        // leave the file in place so it is read again on the next poll
                        if (readFailed) continue;
                        
                        // Look for NACK in resultval string from parser
                        // if NACK move msg off to an errors directory
                        
                        try {
                            // A null, empty or NACK-free result counts as success; "NACK" anywhere
                            // in the text, even inside a longer word, marks failure.
                            if (resultval == null || resultval.equals("") || !resultval.contains("NACK")) {
                                if (!fileList[i].delete()) {
				    log.debug("Problem deleting order file. Pausing and trying again.");
				    try {
				     // A single retry after six seconds on the poll thread, which also holds back
				     // the rest of this pass.
				     Thread.sleep(6000); // pause the program for six seconds
				    } catch (InterruptedException e) {}
				    if (!fileList[i].delete()) {
					// If the second delete also fails, the file is renamed to name.DELFAILED.N in
					// the poll directory, a name the "*" filter skips.
					log.error("RX-TRACE: Warning. Unable to remove order file: " + fileList[i].getName());
					log.debug("Trying to rename file so we don't process again.");
					if(!fileList[i].renameTo(new File(getNextVersionedErrorFile(
						this.pollDirectory, fileList[i].getName(), "DELFAILED"))))
					   log.error("RX-TRACE: WARNING! Could not remove or rename processed order file. This will run again.");
					else
					   log.debug("RX-TRACE: Order file " + fileList[i].getName() + "was renamed. Please fix share permissions.");
				     }
				     else {
					log.debug("RX-TRACE: Order file " + fileList[i].getName() + 
					      " was processed successfully.");
				     }
                                } else {
                                    log.debug("RX-TRACE: Order file " + fileList[i].getName() + 
					      " was processed successfully.");
                                }
                            } else {
                                log.error("RX-TRACE: NACK from parser: " + resultval + ". Unable to process order file:" + fileList[i].getName());
                                
				// Failed files are moved to errors/name.N under the poll directory; if that rename
				// fails, they are renamed in place to name.ERRORED.N.
				String errfiledir = this.pollDirectory + "/errors/";
				if(!fileList[i].renameTo(new File(
					getNextVersionedErrorFile(errfiledir, fileList[i].getName(), "")))) {
				   if(!fileList[i].renameTo(new File(
					getNextVersionedErrorFile(this.pollDirectory, fileList[i].getName(), "ERRORED"))))
				      log.error("RX-TRACE: WARNING! Could not move nor rename errored order file. This will run again.");
			           }
			           else {
				      log.debug("RX-TRACE: Errored Order file " + fileList[i].getName() + 
					      "was renamed.");
				   }
                            
                            } // eo if remove if no ack
                        } catch (SecurityException sec) {
                            // A SecurityException from delete or renameTo is logged, and the loop
                            // moves on to the next file.
                            log.error("Security error. Insufficient rights to delete order file: " +
                                    fileList[i].getName(), sec);
                        } catch (Exception ex) {
                            log.error("An error occurred trying to delete order file.", ex);
                        }
                        
                    } // eo if not directory under poll directory
                } // eo loop through files under polldirectory
            } else {
                log.error("Poll Path is not a directory. Please check mount and filesystem.");
            }
        } else {
	  log.error("Poll Directory does not exist: " + this.pollDirectory);
	  // Sleeps two seconds before and after umount, on the poll thread. The command's result is
	  // only logged, and polling carries on with the next run.
	  if (this.isAutofsMount) {
	     try {
		  Thread.sleep(2000); // pause two seconds
	     } catch (InterruptedException e) {}
	     log.debug("Unmounting poll directory...");
	     CommandLine runcmd = CommandLine.parse("umount " + this.pollDirectory);
	     execSystemCommand(runcmd);
	     
	     try {
		  Thread.sleep(2000); // pause two seconds
	     } catch (InterruptedException e) {}
	     log.debug("Poll Directory Unmount complete.");
	  }
        }
        pollDir = null;
    }
    
    /**
     * Passes each line, with a line feed, to the callback as its own message; with the EOF marker
     * on, the marker is appended to the last line. The results are joined so a NACK in any of them
     * marks the file.
     */
    private String processFileOneRecordAtaTime(BufferedReader br) throws IOException {
	// An empty file returns "", which is then treated as success and the file is deleted.
	String resultval = "";
	String strLine = br.readLine();
	while (strLine != null) {
	    // Reading one line ahead tells the loop which line is last, so the EOF marker can be
	    // attached to it. For example, lines "A" and "B" send "A\n" and then "B<<<EOF>>>\n".
	    String nextLine = br.readLine();
	    if (nextLine == null && isSendEOFMarker) {
		strLine += "<<<EOF>>>";
	    }
	    log.debug("File Data (Record) Message Read: " + CommHelper.convertFromNonPrintableChars(strLine));
	    // Each record always ends with "\n", not with decodeLineDelimiter.
	    String tmpresult = msgcallback.msgReceived(ioContext, strLine + "\n");
	    if (tmpresult != null && tmpresult.length() > 0) {
		resultval += tmpresult;
	    }
	    strLine = nextLine;
	}
	return resultval;
    }

    /**
     * Splits lines into messages using msgStart, msgEnd and decodeLineDelimiter. For example, with
     * "<MSG>", "</MSG>" and "\n", the lines "junk", "<MSG>a", "b", "</MSG>" drop "junk" and send
     * "<MSG>\na\nb\n</MSG>".
     */
    private String processFileOneMessageAtaTime(BufferedReader br) throws IOException {
	String msg = "", resultval = "";
        String strLine;
        boolean inMessage = false;
	boolean hasStart = msgStart != null && !msgStart.isEmpty();
	boolean hasEnd = msgEnd != null && !msgEnd.isEmpty();
	
        strLine = br.readLine();
        // verify not an empty file -- helps skip system files and filter out unexpected files
	if (strLine == null) {
	   log.error("Empty File. BYPASSING!!!!");
	   return null;
	}
	
	// A first line that matches is not consumed; it is processed as normal data below.
	if (fileHeaderStartsWith != null && fileHeaderStartsWith.length() > 0) {
	   if (!strLine.startsWith(fileHeaderStartsWith)) {
	      log.error("File does not start with:'" +
		   fileHeaderStartsWith + "'. Instead found:" + 
		   strLine.substring(0, Math.min(strLine.length(),
		   fileHeaderStartsWith.length())) + "BYPASSING FILE!!!!!");
	      return null;
	   }
	}
	
	while (strLine != null) {
	   
	    // Until a start marker appears, lines without it are dropped. A line containing it keeps
	    // the text after the marker, which the next pass of the loop handles because strLine is
	    // not set to null.
	    if (hasStart && !inMessage) {
		/* get the message */
		if (hasStart && strLine.contains(msgStart)) {
		    inMessage = true;
		    msg = msgStart + decodeLineDelimiter;
		    strLine = strLine.substring(strLine.indexOf(msgStart) 
			    + msgStart.length());
		}  else {
		    log.debug("PMIS Message Data Skipped. Line outside of message:" + 
			    strLine);
		    strLine = null; //jump to top of loop
		}
	    } else if (hasStart && strLine.equals(msgStart)) {
		if (!hasEnd) {
		    // without an end marker a new start ends the previous message
		    log.debug("File Data (Start/Start) Message Read: " + 
			CommHelper.convertFromNonPrintableChars(msg));
		    String tmpresult = msgcallback.msgReceived(ioContext, msg);
		    if (tmpresult != null) resultval += tmpresult;
		} else {
		// two starts in a row without an end, reset and continue
		log.debug("PMIS Message Data Skipped. End Missing, Data found between 2 Starts:" + 
		CommHelper.convertFromNonPrintableChars(msg));
		}
		// With an end marker configured, the data gathered since the previous start is discarded;
		// in either case a new message begins here.
		msg = msgStart + decodeLineDelimiter;
		strLine = null;
	    } else if (hasEnd && strLine.equals(msgEnd)) { 
		inMessage = false;
		msg = msg + msgEnd;
                // process inbound message
		strLine = null;
		log.debug("File Data (Start/End) Message Read: " + 
		    CommHelper.convertFromNonPrintableChars(msg));
		String tmpresult = msgcallback.msgReceived(ioContext, msg);
		msg = "";
		if (tmpresult != null) resultval += tmpresult;
	    } else { // no start mark, inside a message, or no end which could denote single line message
		if (!strLine.isEmpty()) {
                    msg = msg + strLine;
		    strLine = null;
		    // When msgEnd equals the delimiter, for example both "\n", each non-empty line is sent
		    // as its own message.
		    if (hasEnd && msgEnd.equals(decodeLineDelimiter)) {
			log.debug("File Data (EOL=EOM) Message Read: " + 
			    CommHelper.convertFromNonPrintableChars(msg));
			String tmpresult = msgcallback.msgReceived(ioContext, msg);
			msg = "";
			if (tmpresult != null) resultval += tmpresult;
		    } else {
			msg = msg + decodeLineDelimiter;
		    }
		}
		else {
		    strLine = null; // skip empty lines if not a start/end
		}
	    }
	   
	   // read more data
	   if (strLine == null) strLine = br.readLine();
        } // eo while still reading file

	// if no end marker is configured, send what is left
	if (!hasEnd && !msg.isEmpty()) {
	    // When an end marker is configured, any text after the last end is never sent.
	    log.debug("File Data (NoEnd/EOF) Message Read: " + 
		    CommHelper.convertFromNonPrintableChars(msg));
	   String lastresult = msgcallback.msgReceived(ioContext, msg);
	   if (lastresult != null) resultval += lastresult;
	}
	
	if (isSendEOFMarker) {
	    log.debug("File Data (isEOF/EOF) Message Read: <<<EOF>>>");
	   // The EOF marker's result is joined to the earlier results.
	   String eofresult = msgcallback.msgReceived(ioContext, "<<<EOF>>>");
	   if (eofresult != null) resultval += eofresult;
	}
	return resultval;
    }

    /**
     * Starts polling; the first run comes after one pollInterval.
     */
    @Override
    public boolean open() {
        setupPollTimer();
        return true;
    }

    @Override
    public boolean close() {
        // A cancelled Timer accepts no new tasks, so open cannot restart polling on this instance
        // after close.
        dirPollTimer.cancel();
        return true;
    }

    @Override
    public boolean sendMsg(String msg) {
        // This channel only receives.
        throw new UnsupportedOperationException("Not supported for file poll."); 
    }

    public void setSendEOFMarker(boolean isSendEOFMarker) {
	this.isSendEOFMarker = isSendEOFMarker;
    }

}
