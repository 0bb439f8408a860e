/*
 * Stand-in for the motor controllers: one serial bus of motor drives in party mode, listening on a local TCP port
 * that the gnu.io stand-in connects a serial port name to. Each line is <motor name><command>; the addressed drive
 * answers one line: the value for "PR x", ">" for anything else (SimMotor). Every command is printed as
 * "<name> <command>" so a run can be followed.
 *
 * Usage: MotorBus <tcp port> <motor>...   where <motor> is NAME (a bare axis) or NAME:stack:<top>:<cards>:<card>
 * (an axis above a stack of cards, CardStackMotor; positions in encoder ticks).
 */
package stubs.motor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class MotorBus {
    private final Map<String, SimMotor> motors = new LinkedHashMap<String, SimMotor>();
    private final ServerSocket server;

    public MotorBus(int tcpPort) throws IOException {
        server = new ServerSocket(tcpPort, 5, InetAddress.getLoopbackAddress());
    }

    public synchronized void add(SimMotor motor) {
        motors.put(motor.name, motor);
    }

    /** Serves connections, one after the other, until the process ends. */
    public void run() {
        while (true) {
            try (Socket s = server.accept()) {
                serve(s);
            } catch (IOException ex) {
                System.out.println("connection ended: " + ex);
            }
        }
    }

    private void serve(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        OutputStream out = s.getOutputStream();
        String line;
        while ((line = in.readLine()) != null) {
            String reply = handle(line);
            if (reply != null) {
                out.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        }
    }

    /** The reply of the motor whose name starts the line (the longest such name), or null for no reply. */
    synchronized String handle(String line) {
        if (line.isEmpty()) {
            return null;
        }
        SimMotor target = null;
        for (SimMotor m : motors.values()) {
            if (line.startsWith(m.name) && (target == null || m.name.length() > target.name.length())) {
                target = m;
            }
        }
        if (target == null) {
            System.out.println("? " + line);
            return null;
        }
        String cmd = line.substring(target.name.length());
        System.out.println(target.name + " " + cmd.replace("\u001B", "<ESC>"));
        try {
            return target.command(cmd);
        } catch (NumberFormatException ex) {
            System.out.println("? " + ex.getMessage());
            return ">";
        }
    }

    public static void main(String[] args) throws Exception {
        MotorBus bus = new MotorBus(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] spec = args[i].split(":");
            if (spec.length == 5 && spec[1].equals("stack")) {
                bus.add(new CardStackMotor(spec[0], Integer.parseInt(spec[2]), Integer.parseInt(spec[3]),
                        Integer.parseInt(spec[4])));
            } else {
                bus.add(new SimMotor(spec.length > 0 ? spec[0] : ""));
            }
        }
        System.out.println("Motor bus listening on port " + args[0]);
        bus.run();
    }
}
