package com.lorriren.dosis.util;

public interface Globals {

    boolean RUN_WITHOUT_HARDWARE = false;

    enum systemAbortState {

        NORMAL,
        SYSREQ_COMPLETE_CURRENT_SCRIPT,
        SYSREQ_COMPLETE_CURRENT_TASK,
        SYSREQ_STOP_NOW,
        SYSREQ_SHUTDOWN
    };

    String DEFAULT_INSTALL_ROOT = "/opt/dosis2";

    int YES = 0;
    int NO = 1;

    String SOCKET_TYPE = "SOCKET";
    String SERIAL_TYPE = "SERIAL";
    String FILE_TYPE = "FILE";
    String SEND_EOF_MARKER_STRING = "<<<EOF>>>";
    String RX_TRACE = "RX-TRACE: ";

    int NULL = 0;
    int DISCONNECTED = 1;
    int DISCONNECTING = 2;
    int BEGIN_CONNECT = 3;
    int CONNECTED = 4;

    int COMM_TYPE_SOCKET = 1;
    int COMM_TYPE_SERIAL = 2;
    int COMM_TYPE_FILE = 3;

    int SOCKET_DIR_INCOMING = 1;
    int SOCKET_DIR_OUTGOING = 2;

    String HL7_DATE_FORMAT = "yyyyMMdd";
    String HL7_DATETIME_FORMAT = "yyyyMMddHHmmss";
    String ISO_DATE_FORMAT = "yyyy-MM-dd";
    String ISO_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    String EMPTY_STRING = "";

    String LOG_FIELD_SEP = "|";
    String LOG_DATE_FORMAT = "MM/dd/yyyy";
    String LOG_DATETIME_FORMAT = "MM/dd/yyyy HH:mm:ss";

    String HL7_HEADER_BOT = "\u000B";
    String HL7_SEGMENT_EOT = "\r";
    String HL7_MESSAGE_EOT = "\u001C";

    int LOGGING_ALL = 0;
    int LOGGING_TRACE = 1;
    int LOGGING_DEBUG = 2;
    int LOGGING_INFO = 3;
    int LOGGING_WARN = 4;
    int LOGGING_ERROR = 5;
    int LOGGING_FATAL = 6;
    int LOGGING_OFF = 7;

    String statusMessages[] = {" Error! Could not connect!", " Disconnected", " Disconnecting...", " Connecting...", " Connected"};
    String NEW_LINE = System.getProperty("line.separator");
    String TAB = "\t";

    int DB_ALIVE_TIMEOUT = 10;
    int DB_POLL_FAILSAFE = 10;

    String LOOPBACK_ADDRESS = "127.0.0.1";

    // Standard RS232 parameter values for the motors.
    String STD_MOTOR_BAUD = "115200";
    String STD_MOTOR_DATA_BITS = "8";
    String STD_MOTOR_STOP_BITS = "1";
    String STD_MOTOR_PARITY = "N";

    // Program descriptions
    int BLISTER_FEEDER_PROCESS = 1;
    int LABEL_SEALER_PROCESS = 2;
    int LABEL_PRINTER_PROCESS = 3;
    int OTHER_JAVA_PROCESS = 4;

    int MAXIMUM_LOTS_PER_CANISTER = 6;

    // Printer status values
    int PRINTER_STATUS_OK = 1;
    int PRINTER_STATUS_OUT_OF_PAPER = 2;
    int PRINTER_STATUS_NOT_RESPONDING = 3;
    int PRINTER_STATUS_UNKNOWN = 4;

    // States returned from the interface indicating what was done with a received request.
    int INTERFACE_NO_ACTION_TAKEN = 1;
    int INTERFACE_REQUEST_ORDER_ADDED = 2;
    int INTERFACE_ORDER_LABEL_QUEUED = 3;
}
