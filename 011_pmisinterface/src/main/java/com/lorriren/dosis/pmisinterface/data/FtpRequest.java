/*
 * Uploads a string to an FTP server as a new timestamp-named text file. query opens and logs in a
 * fresh connection, writes the data to a local temp file, changes to the remote directory, stores
 * the file and disconnects, then deletes the temp file. The ftp field is set only by open, so
 * close and putFileToPath depend on open having run first in the same query.
 */
package com.lorriren.dosis.pmisinterface.data;

import com.lorriren.dosis.pmisinterface.exception.ParsingException;
import com.lorriren.dosis.util.Env;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.logging.Level;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

public class FtpRequest {

    private final static Logger log = Logger.getLogger(FtpRequest.class.getName());
    /**
     * SS is milliseconds padded to at least two digits, so 7 ms prints as 07 and 123 ms as 123;
     * two queries in the same millisecond get the same name.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy_HHmmss.SS");
    /**
     * The trailing slash lets query append the generated file name directly.
     */
    private static final String local_temp_dir = Env.getDosisInstallRoot() + "/tmp.out/";
    private final String server;
    private final int port;
    private final String user;
    private final String password;
    private final String directory;
    private FTPClient ftp;

    FtpRequest(String server, String port, String user, String password, String directory) {
        this.server = server;
        // A non-numeric port string throws NumberFormatException here.
        this.port = Integer.parseInt(port);
        this.user = user;
        this.password = password;
        this.directory = directory;
    }

    void open() throws IOException {
        ftp = new FTPClient();
        // Echoes every FTP command and server reply to standard output.
        ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out)));
        ftp.connect(server, port);
        int reply = ftp.getReplyCode();
        // Only a 2xx greeting counts as connected; otherwise the socket is dropped before
        // throwing.
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftp.disconnect();
            throw new IOException("Exception in connecting to FTP Server");
        }
        ftp.enterLocalPassiveMode();  // select passive mode for data connections
        if (!ftp.login(user, password)) {
            ftp.disconnect();
            throw new IOException("Exception in logging in to FTP Server");
        }
    }

    private String build_filename_timestamp() {
        return "dosis_" + sdf.format(new Timestamp(System.currentTimeMillis())) + ".txt";
    }

    /**
     * The same generated name is used for the local temp file and the remote file, so the upload
     * lands in directory under that name.
     */
    public void query(String data) throws UnsupportedEncodingException, IOException, ParsingException {
        open();
        String remote_fname = build_filename_timestamp();
        String local_fname = local_temp_dir + remote_fname;
        // This happens before the try, so the temp-file cleanup below covers only failures from
        // the directory change onward.
        buildFile(local_fname, data);
        try {
            if (!ftp.changeWorkingDirectory(directory)) {
                close();
                throw new IOException("Exception in changing to FTP directory " + directory);
            }
            putFileToPath(local_fname, remote_fname);
            close();
        } finally {
            // The delete is retried once and its result is otherwise ignored, so a leftover temp
            // file never fails the query.
            boolean was_delete = new File(local_fname).delete();
            if (!was_delete) {
                was_delete = new File(local_fname).delete(); // try again
            }
        }
    }

    private void close() throws IOException {
        ftp.disconnect();
    }

    /**
     * sFile is the local file to read and path is the remote name, resolved against the current
     * working directory; the input stream is closed before the reply is checked.
     */
    private void putFileToPath(String sFile, String path) throws IOException {
        File file = new File(sFile);
        boolean result;
        try (FileInputStream in = new FileInputStream(file)) {
            result = ftp.storeFile(path, in);
        }
        int replyCode = ftp.getReplyCode();
        String replyMessage = ftp.getReplyString();
        System.out.println("result = " + result + ", replyCode = " + replyCode + ", replyMessage = " + replyMessage);
        if (!result) {
            close();
            throw new IOException("Exception in storing file on FTP Server: " + replyMessage);
        }
    }

    private void buildFile(String outFileName, String data) throws IOException {
        BufferedWriter output = null;
        File outFile = new File(outFileName);
        output = openOutput(outFile.getAbsolutePath());

        try {
            output.write(data);
        } finally {
            output.close();
        }
    }

    /**
     * Rethrows after logging, so callers never receive null and buildFile needs no null check.
     */
    private static BufferedWriter openOutput(String outFileName) throws IOException {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(outFileName));
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(FtpRequest.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
        return out;
    }

}
