package com.lorriren.dosis.util;

import com.sun.akuma.CLibrary;
import com.sun.akuma.Daemon;

import java.io.FileWriter;
import java.io.IOException;

public class JDaemon extends Daemon {

    /**
     * Detaches the process: new session, closed descriptors, group/other write removed and other
     * access blocked by umask 027, then a PID file.
     */
    public void init(String procName) throws Exception {
        // become session leader
        CLibrary.LIBC.setsid();

        closeDescriptors();

        // reset the umask
        CLibrary.LIBC.umask(027);

        writePidFile(procName);
    }

    /**
     * Writes the PID file; write errors are ignored.
     *
     * @param procName process name to append to PID file name.
     */
    protected void writePidFile(String procName) throws IOException {
        try {
            // An empty name falls back to "daemon.pid". A null name throws NullPointerException,
            // which the IOException catch does not handle.
            if (procName.length() <= 0) {
                procName = "daemon";
            }
            FileWriter fw = new FileWriter("/var/run/" + procName + ".pid");
            fw.write(String.valueOf(CLibrary.LIBC.getpid()));
            fw.close();
        } catch (IOException ex) {
            // Ignored
        }
    }
}
