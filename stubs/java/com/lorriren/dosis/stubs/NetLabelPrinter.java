package com.lorriren.dosis.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a network label printer: a TCP server on localhost that answers the printer's
 * command protocol as the label printer reads it, one reply line per query ending in LF:
 * "!QS" gives the status letter (R ready; W once after a label ending in HALT was printed, i.e.
 * the label sits on the peeler), "!QR" the firmware line, "VARIABLE TOF ?" / "VARIABLE SHIFT
 * LEFT ?" the values last written with "V TOF n" / "V SHIFT LEFT n". Every byte received (text
 * labels, image labels as header + BMP + footer) is appended to a record file.
 * Run: NetLabelPrinter PORT RECORDFILE [PORT RECORDFILE ...]
 */
public class NetLabelPrinter implements Runnable {
    public static final String FIRMWARE = "C42PN 1.23 Jan 02 2020 10:11:12";

    private final ServerSocket server;
    private final File record;
    /** Status letter answered to "!QS" while no label is on the peeler. */
    public volatile String status = "R";
    /** When true the printer takes everything and answers nothing. */
    public volatile boolean mute = false;
    private boolean labelOnPeeler = false;
    private String tof = "12";
    private String shiftLeft = "8";

    public NetLabelPrinter(int port, File record) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.record = record;
        Thread t = new Thread(this, "printer-" + port);
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s));
                t.setDaemon(true);
                t.start();
            } catch (IOException ex) {
                // closed
            }
        }
    }

    /** True while a printed label waits on the peeler, i.e. until "!QS" has reported it. */
    public synchronized boolean isLabelOnPeeler() {
        return labelOnPeeler;
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket s) {
        try (Socket sock = s; InputStream in = sock.getInputStream(); OutputStream out = sock.getOutputStream()) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                synchronized (this) {
                    try (FileOutputStream f = new FileOutputStream(record, true)) {
                        f.write(buf, 0, n);
                    }
                }
                for (int i = 0; i < n; i++) {
                    if (buf[i] != '\n') {
                        line.write(buf[i]);
                        continue;
                    }
                    String reply = command(new String(line.toByteArray(), StandardCharsets.ISO_8859_1).trim());
                    line.reset();
                    if (reply != null && !mute) {
                        out.write((reply + "\n").getBytes(StandardCharsets.ISO_8859_1));
                        out.flush();
                    }
                }
            }
        } catch (IOException ex) {
            // connection dropped by the label printer
        }
    }

    private synchronized String command(String cmd) {
        if (cmd.equals("!QS")) {
            if (labelOnPeeler && status.equals("R")) {
                labelOnPeeler = false;
                return "W";
            }
            return status;
        } else if (cmd.equals("!QR")) {
            return FIRMWARE;
        } else if (cmd.equals("VARIABLE TOF ?")) {
            return "TOF = " + tof;
        } else if (cmd.equals("VARIABLE SHIFT LEFT ?")) {
            return "SHIFT LEFT = " + shiftLeft;
        } else if (cmd.startsWith("V TOF ")) {
            tof = cmd.substring(6).trim();
        } else if (cmd.startsWith("V SHIFT LEFT ")) {
            shiftLeft = cmd.substring(13).trim();
        } else if (cmd.equals("HALT")) {
            labelOnPeeler = true;
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            new NetLabelPrinter(Integer.parseInt(args[i]), new File(args[i + 1]));
            System.out.println("Label printer stand-in on port " + args[i] + ", recording to " + args[i + 1]);
        }
        Thread.currentThread().join();
    }
}
