/*
 * Stand-in for the label sealer's machine on the simulated motor bus (MotorBus): the seven axes A-G, of which three
 * carry the blister's world. C (trolley up/down): the vacuum O4 switched on takes what lies under the trolley in the
 * job's order - a blister from the robot arm while the sealer plate is empty, a lid from the roll while the plate
 * holds a bare blister, the lidded blister from the plate; switched off it puts a bare blister on the plate, the lid
 * on the plate's blister and the lidded blister into the output bin. I2 is on while the trolley holds something.
 * G (sealer): I2 is on while the plate holds a blister, I3 (output bin full) stays off. D (lid roller): I1 (lid
 * presented) is on. A, B, E and F are bare axes. Each blister that reaches the output bin prints "output bin: N".
 *
 * Usage: SealerWorld <tcp port>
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

    private void run(int tcpPort) throws java.io.IOException {
        MotorBus bus = new MotorBus(tcpPort);
        for (SimMotor m : new SimMotor[] {new SimMotor("A"), new SimMotor("B"), trolley, lidRoller, new SimMotor("E"),
                new SimMotor("F"), sealer}) {
            bus.add(m);
        }
        System.out.println("Label sealer motor bus listening on port " + tcpPort);
        bus.run();
    }

    public static void main(String[] args) throws Exception {
        new SealerWorld().run(Integer.parseInt(args[0]));
    }
}
