/*
 * Holds the command strings, variable names and line terminators for motor drivers. MotorComm
 * implements this interface to use them unqualified, MotorHelperFuncs reads ENCODER_STEPS_PER_REV
 * for unit conversions, and AsyncMotorHomeTask takes INPUT_1 as its default home input. A value
 * ending in a space expects an argument to be appended, and a value starting with a space is meant
 * to follow a name.
 */
package com.lorriren.dosis.util.motor;

/**
 * Simple interface for constants used to communicate with motor drivers.
 *
 */

public interface MotorConst {
    /**
     * Scale used by MotorHelperFuncs: 0.5 inches with 0.2 inches per revolution gives (int)(0.5 *
     * 2048 / 0.2) = 5120 ticks, and 1.5 revolutions per second gives 3072.
     */
    public static final int ENCODER_STEPS_PER_REV = 2048;

    // general commands
    public static final String FACTORY_RESET = "FD";
    public static final String ECHO_OFF = "EM 2";
    public static final String ECHO_PROMPT = "EM 1";
    public static final String ESCAPE_MODE = "ES";

    /**
     * Same text as SLEW_AXIS followed by "0".
     */
    public static final String STOP_MOTOR = "SL 0";
    /**
     * The octal escape gives the single ESC character, code 27.
     */
    public static final String MOTOR_ESCAPE = "\033";
    /**
     * The trailing space separates the argument, so MOVE_ABSOLUTE + "5120" yields "MA 5120";
     * MOVE_RELATIVE, SLEW_AXIS and PRINT_VARIABLE follow the same pattern.
     */
    public static final String MOVE_ABSOLUTE = "MA ";
    public static final String MOVE_RELATIVE = "MR ";
    public static final String SLEW_AXIS = "SL ";
    public static final String SAVE_SETTINGS = "S";
    /**
     * Concatenation with "" turns the char with code 3 into a one-character String, because a char
     * cannot be assigned to a String constant directly.
     */
    public static final String SOFTWARE_RESET = "" + ((char) 3);        // reset
    public static final String PRINT_VARIABLE = "PR ";

    // variable commands
    public static final String MOTOR_NAME = "DN";
    public static final String BAUD_RATE = "BD";
    public static final String PARTY_MODE = "PY";

    public static final String BUSY_FLAG = "BY";
    /**
     * Also the default home input in AsyncMotorHomeTask.
     */
    public static final String INPUT_1 = "I1";
    public static final String INPUT_2 = "I2";
    public static final String INPUT_3 = "I3";
    public static final String INPUT_4 = "I4";
    public static final String INPUT_5 = "I5";
    public static final String ENCODER_INDEX = "I6";
    public static final String ENABLE_ENCODER = "EE";
    public static final String ERROR_FLAG = "EF";
    public static final String DRIVE_ENABLE = "DE";
    public static final String STALL_DETECT = "SM";
    public static final String STALL_FLAG = "ST";
    public static final String POSITION_MAINTENANCE = "PM";
    public static final String ERROR_NUMBER = "ER";

    public static final String ACCELERATION = "A";
    public static final String DECELERATION = "D";
    public static final String RUN_CURRENT = "RC";
    public static final String HOLD_CURRENT = "HC";
    public static final String INITIAL_VELOCITY = "VI";
    public static final String MAX_VELOCITY = "VM";

    public static final String IN_MOTION = "MV";
    public static final String COUNTER_1 = "C1";
    public static final String COUNTER_2 = "C2";
    public static final String POSITION_COUNTER = "P";
    public static final String ENCODER_DEADBAND = "DB";
    public static final String STALL_FACTOR = "SF";

    // timers
    public static final String HOLD_CURRENT_DELAY = "HT";
    public static final String MOTOR_SETTLE_DELAY = "MT";
    public static final String NUMERIC_ENABLE_DISABLE = "NE 0";

    // set_up IO
    public static final String SETUP_IO_1 = "S1";
    public static final String SETUP_IO_2 = "S2";
    public static final String SETUP_IO_3 = "S3";
    public static final String SETUP_IO_4 = "S4";
    public static final String SETUP_IO_5 = "S5";

    public static final String OUTPUT_1 = "O1";
    public static final String OUTPUT_2 = "O2";
    public static final String OUTPUT_3 = "O3";
    public static final String OUTPUT_4 = "O4";

    // input debounce filters
    public static final String INPUT_1_DEBOUNCE = "D1";
    public static final String INPUT_2_DEBOUNCE = "D2";
    public static final String INPUT_3_DEBOUNCE = "D3";
    public static final String INPUT_4_DEBOUNCE = "D4";

    // limit modes
    public static final String LIMIT_MODE = "LM";

    // home motor
    public static final String FIND_HOME_MINUS = "HM 1";
    public static final String HOME_MINUS_FINISH = "HM 2";
    public static final String FIND_HOME_PLUS = "HM 3";
    public static final String HOME_PLUS_FINISH = "HM 4";

    // acceptable values for commands
    public static final String PM_WAKEUP = "";
    public static final String PM_CMD_END_LINE = "\n";
    /**
     * MotorComm.msgReceived removes "\r" and "\0" from replies before it queues them.
     */
    public static final String CMD_END_LINE = "\r";
    /**
     * The leading space lets this follow an output name, so OUTPUT_1 + OUTPUT_ON gives "O1 1" and
     * OUTPUT_1 + OUTPUT_OFF gives "O1 0".
     */
    public static final String OUTPUT_ON = " 1";
    public static final String OUTPUT_OFF = " 0";
    public static final String MOTOR_ZERO_POSITION = "0";
}
