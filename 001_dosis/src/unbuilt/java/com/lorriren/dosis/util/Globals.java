package com.lorriren.dosis.util;

public interface Globals {

	// INTERFACE MISC

		public static final int YES = 0;
		public static final int NO = 1;

		public static final String SOCKET_TYPE = "SOCKET";
		public static final String SERIAL_TYPE = "SERIAL";
		public static final String FILE_TYPE = "FILE";
		
		// WARNING: Don't use the string "header:" in any trace (tracefile or RxTextArea)
		// or the trace parameter will filter it.
		public static final String RX_TRACE = "RX-TRACE: ";

		/**
		 * Connection states; each value is the index of its text in statusMessages, so the two
		 * must stay in step.
		 */
		public static final int NULL = 0;
		public static final int DISCONNECTED = 1;
		public static final int DISCONNECTING = 2;
		public static final int BEGIN_CONNECT = 3;
		public static final int CONNECTED = 4;


		// COMM TYPES (SOCKET, SERIAL, etc.)
		public static final int COMM_TYPE_SOCKET = 1;
		public static final int COMM_TYPE_SERIAL = 2;
		public static final int COMM_TYPE_FILE = 3;

		// SOCKET INTERFACE DIRECTION
		public static final int SOCKET_DIR_INCOMING = 1;
		public static final int SOCKET_DIR_OUTGOING = 2;

		// DATE/TIME FORMATS
		public static final String HL7_DATE_FORMAT = "yyyyMMdd";
		public static final String HL7_DATETIME_FORMAT = "yyyyMMddHHmmss";

        public static final String ISO_DATE_FORMAT = "yyyy-MM-dd";
        public static final String ISO_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

        public static final String EMPTY_STRING = "";
        // logging
        public static final String LOG_FIELD_SEP = "|";
        public static final String LOG_DATE_FORMAT = "MM/dd/yyyy";
        public static final String LOG_DATETIME_FORMAT = "MM/dd/yyyy HH:mm:ss";

		/**
		 * Wrapping characters for HL7 framing: a block start before the message, carriage returns
		 * ending segments, and a file separator ending the message.
		 */
		public static final String HL7_HEADER_BOT = (char) 11+"";
		public static final String HL7_SEGMENT_EOT = (char) 13+"";
		public static final String HL7_MESSAGE_EOT = (char) 28+"";

		// Logging levels 
                public static final int LOGGING_ALL	= 0;
		public static final int LOGGING_TRACE	= 1;
		public static final int LOGGING_DEBUG	= 2;
		public static final int LOGGING_INFO	= 3;
		public static final int LOGGING_WARN	= 4;
		public static final int LOGGING_ERROR	= 5;
		public static final int LOGGING_FATAL	= 6;
		public static final int LOGGING_OFF	= 7;
                      
        /**
         * Indexed by the connection state constants above, NULL through CONNECTED.
         */
        public static final String[] statusMessages =
        {
        	" Error! Could not connect!",
        	" Disconnected",
        	" Disconnecting...",
        	" Connecting...",
        	" Connected"
        };
 
        /**
         * Platform dependent, so text built with it differs between Windows and Unix hosts.
         */
        public static final String NEW_LINE         = System.getProperty("line.separator");
        public static final String TAB              = "\t";
        
        // system abort signal
        // THIS SHOULD PROBABLY BE PART OF A LOCAL TASKER COPY RATHER THAN GLOBAL
        public enum systemAbortState { NORMAL,SYSREQ_COMPLETE_CURRENT_SCRIPT,SYSREQ_COMPLETE_CURRENT_TASK,SYSREQ_STOP_NOW,SYSREQ_SHUTDOWN};
        
        // shutdown thread, check IP server every 10 seconds
        public static final int DB_ALIVE_TIMEOUT = 10;
        
        // if an insert script times out polling the database, check every 10 seconds for disconnection
        public static final int DB_POLL_FAILSAFE = 10;
        
        // 127.0.0.1
        public static final String LOOPBACK_ADDRESS = "127.0.0.1";
        
        // RS485 
        public static final String STD_MOTOR_BAUD = "115200";  
        public static final String STD_MOTOR_DATA_BITS = "8";
        public static final String STD_MOTOR_STOP_BITS = "1";
        public static final String STD_MOTOR_PARITY = "N";
        
 //  NOTIFICATION 
 // - each process running in the machine must register itself for status fail event notification
        public static final int BLISTER_FEEDER_PROCESS = 1;
        public static final int LABEL_SEALER_PROCESS = 2;
        public static final int LABEL_PRINTER_PROCESS = 3;
        public static final int OTHER_JAVA_PROCESS = 4; 
 
 // MAXIMUM LOTS IN A CANISTER
        public static final int MAXIMUM_LOTS_PER_CANISTER = 6;
  // printer status
  public static final int PRINTER_STATUS_OK = 1;
  public static final int PRINTER_STATUS_OUT_OF_PAPER = 2;
  public static final int PRINTER_STATUS_NOT_RESPONDING = 3;  
  public static final int PRINTER_STATUS_UNKNOWN = 4;

  // INTERFACE MISC
  public static final int INTERFACE_NO_ACTION_TAKEN = 1;
  public static final int INTERFACE_REQUEST_ORDER_ADDED = 2;
  public static final int INTERFACE_ORDER_LABEL_QUEUED = 3;


}
