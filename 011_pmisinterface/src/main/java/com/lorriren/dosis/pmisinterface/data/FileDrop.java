/*
 * Writes a string to a named file inside a fixed directory and logs the path on success. save
 * builds the path, openOutput opens a truncating FileWriter and returns null after logging any
 * open failure, and save turns that null into an IOException.
 */
package com.lorriren.dosis.pmisinterface.data;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;

import org.apache.log4j.Logger;

public class FileDrop {

    private final static Logger log = Logger.getLogger(FileDrop.class.getName());
    private final String directory;

    FileDrop(String directory) {
        this.directory = directory;
    }

    /**
     * FileWriter replaces any existing file of that name and writes in the platform default
     * charset; the finally block closes the writer even when write fails.
     */
    public void save(String file_name, String file_data) throws IOException {
        File outFile = new File(directory + '/' + file_name);
        BufferedWriter output = openOutput(outFile.getAbsolutePath());
        if (output == null) {
            throw new IOException("Release file could not be opened: " + outFile);
        }
        try {
            output.write(file_data);
        } finally {
            output.close();
        }
        log.info("Release file written: " + outFile);
    }

    private static BufferedWriter openOutput(String outFileName) {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(outFileName));
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(FileDrop.class.getName()).log(Level.SEVERE, null, ex);
        }
        return out;
    }

}
