/*
 * Stand-in for the label sealer's machine on the simulated motor bus (MotorBus): the seven axes A-G, of which three
 * carry the blister's world. C (trolley up/down): the vacuum O4 switched on takes what lies under the trolley in the
 * job's order - a blister from the robot arm while the sealer plate is empty, a lid from the roll while the plate
 * holds a bare blister, the lidded blister from the plate; switched off it puts a bare blister on the plate, the lid
 * on the plate's blister and the lidded blister into the output bin. I2 is on while the trolley holds something.
 * G (sealer): I2 is on while the plate holds a blister, I3 (output bin full) stays off. D (lid roller): I1 (lid
 * presented) is on. F (label flipper): given the label printer stand-in's record file, each label printed there after
 * the world started (a "HALT" line) waits on the peeler until the flipper moves with its vacuum O4 on, which takes it
 * ("label picked: N"); I2 is on while it holds a label, and the vacuum switched off leaves the label on the blister.
 * Without the file F never finds a label. A, B and E are bare axes. Each blister that reaches the output bin prints
 * "output bin: N".
 *
 * Usage: SealerWorld <tcp port> [printer record file]
 */
package stubs.motor;

public class SealerWorld {
    /** what lies on the sealer plate: nothing, "blister" or "lidded" */
    private String plate;
    private int delivered;

    private final SimMotor trolley = new SimMotor("C") {
        private String holding;

        @Override
        protected int input(int n) {
            synchronized (SealerWorld.this) {
                return n == 2 ? (holding != null ? 1 : 0) : super.input(n);
            }
        }

        @Override
        protected void output(int n, int value) {
            synchronized (SealerWorld.this) {
                if (n != 4) {
                    return;
                }
                if (value == 1 && holding == null) {
                    holding = plate == null ? "blister" : plate.equals("blister") ? "lid" : "lidded";
                    if (holding.equals("lidded")) {
                        plate = null;
                    }
                } else if (value == 0 && holding != null) {
                    if (holding.equals("blister")) {
                        plate = "blister";
                    } else if (holding.equals("lid")) {
                        plate = "lidded";
                    } else {
                        System.out.println("output bin: " + (++delivered));
                    }
                    holding = null;
                }
            }
        }
    };

    private final SimMotor sealer = new SimMotor("G") {
        @Override
        protected int input(int n) {
            synchronized (SealerWorld.this) {
                return n == 2 ? (plate != null ? 1 : 0) : n == 3 ? 0 : super.input(n);
            }
        }
    };

    private final SimMotor lidRoller = new SimMotor("D") {
        @Override
        protected int input(int n) {
            return n == 1 ? 1 : super.input(n);
        }
    };

    /** the label printer stand-in's record file, or null, and the labels it held when the world started */
    private java.io.File printed;
    private int printedBefore;

    private final SimMotor flipper = new SimMotor("F") {
        private int picked;
        private boolean holding;

        @Override
        protected int moveEnd(int from, int to) {
            if ("1".equals(regs.get("O4")) && !holding && labelsPrinted() > picked) {
                holding = true;
                System.out.println("label picked: " + (++picked));
            }
            return to;
        }

        @Override
        protected int input(int n) {
            return n == 2 ? (holding ? 1 : 0) : super.input(n);
        }

        @Override
        protected void output(int n, int value) {
            if (n == 4 && value == 0) {
                holding = false;
            }
        }
    };

    /** The labels the printer stand-in has printed since the world started: the new lines "HALT" in its record file. */
    private int labelsPrinted() {
        try {
            return printed == null || !printed.exists() ? 0 : (int) java.nio.file.Files.readAllLines(printed.toPath(),
                    java.nio.charset.StandardCharsets.ISO_8859_1).stream().filter(l -> l.trim().equals("HALT")).count()
                    - printedBefore;
        } catch (java.io.IOException ex) {
            return 0;
        }
    }

    private void run(int tcpPort) throws java.io.IOException {
        MotorBus bus = new MotorBus(tcpPort);
        for (SimMotor m : new SimMotor[] {new SimMotor("A"), new SimMotor("B"), trolley, lidRoller, new SimMotor("E"),
                flipper, sealer}) {
            bus.add(m);
        }
        System.out.println("Label sealer motor bus listening on port " + tcpPort);
        bus.run();
    }

    public static void main(String[] args) throws Exception {
        SealerWorld world = new SealerWorld();
        world.printed = args.length > 1 ? new java.io.File(args[1]) : null;
        world.printedBefore = world.labelsPrinted();
        world.run(Integer.parseInt(args[0]));
    }
}
