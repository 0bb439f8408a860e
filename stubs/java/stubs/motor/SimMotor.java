/*
 * Stand-in for one motor drive on the simulated bus (MotorBus). Moves are instant: "MA t", "MR d" and "HM n" set the
 * position at once (MV reads 0), "P n" sets the position counter, "On v" sets an output, every other "X v" or "X=v"
 * is stored and read back by "PR X". The home switch I1 is on while the axis is behind its home (absolute position
 * below 0); the axis starts at home. Subclasses put a machine behind the axis through moveEnd, input and output.
 */
package stubs.motor;

import java.util.HashMap;
import java.util.Map;

public class SimMotor {
    public final String name;
    /** absolute position (ticks from the home switch) and the offset of the position counter P to it */
    protected int x, offset;
    protected final Map<String, String> regs = new HashMap<String, String>();

    public SimMotor(String name) {
        this.name = name;
    }

    /** The reply to one command line (without the motor name). */
    public String command(String cmd) {
        cmd = cmd.trim();// a blank line and ESC leave nothing
        if (cmd.startsWith("PR ")) {
            return read(cmd.substring(3).trim());
        }
        int split = 0;
        while (split < cmd.length() && Character.isLetterOrDigit(cmd.charAt(split))) {
            split++;
        }
        String reg = cmd.substring(0, split);
        String val = cmd.substring(split).replaceFirst("^[ =]+", "").replace(" ", "");
        if (reg.equals("MA")) {
            x = moveEnd(x, Integer.parseInt(val) - offset);
        } else if (reg.equals("MR")) {
            x = moveEnd(x, x + Integer.parseInt(val));
        } else if (reg.equals("HM")) {
            x = 0;
        } else if (reg.equals("P")) {
            offset = Integer.parseInt(val) - x;
        } else if (reg.matches("O[1-4]")) {
            regs.put(reg, val);
            output(reg.charAt(1) - '0', Integer.parseInt(val));
        } else if (!reg.isEmpty()) {
            regs.put(reg, val);
        }
        return ">";
    }

    protected String read(String reg) {
        if (reg.equals("P")) {
            return String.valueOf(x + offset);
        }
        if (reg.matches("I[1-4]")) {
            return String.valueOf(input(reg.charAt(1) - '0'));
        }
        if (reg.equals("MV")) {
            return "0";
        }
        String v = regs.get(reg);
        return v == null ? "0" : v;
    }

    /** Where a move from absolute position from towards to ends. */
    protected int moveEnd(int from, int to) {
        return to;
    }

    protected int input(int n) {
        return n == 1 && x < 0 ? 1 : 0;
    }

    protected void output(int n, int value) {
    }
}
