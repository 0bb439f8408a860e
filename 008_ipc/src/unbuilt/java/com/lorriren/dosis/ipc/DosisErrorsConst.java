/*
 * Defines shared int constants: two length caps, two alert severity levels, and command, warning
 * and error codes for each subsystem named in the section headers. Each subsystem's codes sit in
 * their own numeric block, and integer division by 1000 gives a different result for every block,
 * e.g. 40042 / 1000 = 40 and 110001 / 1000 = 110. No two codes in the interface share a value, so
 * one int names exactly one constant. Nothing here holds state or has methods; users read the
 * values by qualified name or by implementing the interface.
 */
package com.lorriren.dosis.ipc;

/**
 * Every field of an interface is implicitly public, static and final, so the explicit modifiers
 * below add nothing. A class that implements this interface can use the names without
 * qualification. Because each value is a compile-time constant, the Java compiler copies it into
 * every class that refers to it, so changing a number here only takes effect in classes that are
 * recompiled.
 */
public interface DosisErrorsConst 
{
  /**
   * Upper bound on the length of an alert's error message; the code does not say whether the count
   * is characters or bytes, so check the users before changing it.
   */
  static final int MAX_ALERT_ERROR_MESSAGE_LENGTH = 128;
  
  /**
   * Length cap of 32 for the location tag, a quarter of the 128 message cap above; name used as it
   * stands.
   */
  static final int MAX_DAFE_LOCATION_TAG_LENGTH = 32;
  //----------------------------------------------------
// Alert Monitor warning types
//----------------------------------------------------
  static final int ALERT_MONITOR_ERROR_MESSAGE_WARN = 1;
  /**
   * The two severity levels are 1 and 2, far below the smallest code (10001), so a severity value
   * can never be mistaken for any command, warning or error code defined here.
   */
  static final int ALERT_MONITOR_ERROR_MESSAGE_FATAL = 2;
//----------------------------------------------------
//  Hmi list of commands
//----------------------------------------------------
  static final int COMMAND_HMI_NORMAL_OPERATION       = 10001;
  /**
   * HMI commands run 10001 to 10003 with no gaps.
   */
  static final int COMMAND_HMI_FINISH_RX              = 10002;
  static final int COMMAND_HMI_FINISH_TASK            = 10003;
//----------------------------------------------------
//  UPS list of commands
//----------------------------------------------------
  static final int COMMAND_UPS_NORMAL_OPERATION       = 11001;
  /**
   * UPS commands copy the HMI layout with the block moved to 11000, so the same last three digits
   * mean the same step in both: 10002 and 11002 are each FINISH_RX, 10003 and 11003 each
   * FINISH_TASK.
   */
  static final int COMMAND_UPS_FINISH_RX              = 11002;
  static final int COMMAND_UPS_FINISH_TASK            = 11003;
  
//------------------------------------------------------------------------------
// BitMonitor list of commands
//------------------------------------------------------------------------------
  static final int COMMAND_BIT_MONITOR_NORMAL_OPERATION     = 20001; // Commands
  /**
   * Commands and errors share the 20000 block, so within it the value alone does not say whether a
   * code is a command or an error; only the COMMAND_ or ERROR_ prefix does.
   */
  static final int COMMAND_BIT_MONITOR_LSF_DOOR_REQUEST     = 20002;
  /**
   * This command takes 20016, after the errors 20003 to 20015, so the block is filled from 20001
   * to 20016 and the next free value is 20017.
   */
  static final int COMMAND_BIT_MONITOR_BSF_DOOR_REQUEST     = 20016;

//------------------------------------------------------------------------------
// BitMonitor list of errors and warnings
//------------------------------------------------------------------------------  
  static final int ERROR_BIT_MONITOR_BSF_LATCH_FAILURE      = 20003; // Errors and warnings
  /**
   * The bit monitor errors run without gaps from 20003 to 20015, between the commands 20002 and
   * 20016.
   */
  static final int ERROR_BIT_MONITOR_LSF_LATCH_FAILURE      = 20004;
  static final int ERROR_BIT_MONITOR_MSG_RCV_ERROR          = 20005; 
  static final int ERROR_BIT_MONITOR_HARDWARE_FAILURE    	= 20006; 
  static final int ERROR_BIT_MONITOR_STARTUP_FAILURE	     = 20007;
  static final int ERROR_BIT_MONITOR_PSM_48_NOT_UP   		   = 20008;
  static final int ERROR_BIT_MONITOR_PSM_24_NOT_GOOD 		   = 20009;
  static final int ERROR_BIT_MONITOR_PSM_24_LOST     		   = 20010;
  static final int ERROR_BIT_MONITOR_PSM_48_NOT_GOOD 		   = 20011;
  /**
   * 20012 to 20015 continue the error run without gaps after the power-related codes 20008 to
   * 20011.
   */
  static final int ERROR_BIT_MONITOR_E_STOP                 = 20012;
  static final int ERROR_BIT_MONITOR_READ_FAIL              = 20013;
  static final int ERROR_BIT_MONITOR_WRITE_FAIL             = 20014;
  static final int ERROR_BIT_MONITOR_CONFIG_FAIL            = 20015;

//------------------------------------------------------------------------------
// MotorControl list of commands
//------------------------------------------------------------------------------    
  // NO COMMANDS IN MOTOR CONTROL

//------------------------------------------------------------------------------
// MotorControl list of errors and warnings
//------------------------------------------------------------------------------
  static final int WARNING_MOTOR_NOT_MOVE_SAFE                   = 30001;
  /**
   * Warnings and errors are mixed within 30001 to 30028: WARNING_ codes sit at 30001, 30002, 30026
   * and 30027. The severity therefore comes only from the name prefix, not from a sub-range.
   */
  static final int WARNING_MOTOR_EOAT_ACCESS_DOOR_MOTOR_POSITION_FAIL = 30002;
  static final int ERROR_MOTOR_M_SLEW_FAIL                       = 30003;
  static final int ERROR_MOTOR_DETECT_FAIL                       = 30004;
  static final int ERROR_MOTOR_X_INIT_FAIL                       = 30005;
  static final int ERROR_MOTOR_BLISTER_INIT_FAIL                 = 30006;
  static final int ERROR_MOTOR_YZ_INIT_FAIL                      = 30007;
  static final int ERROR_MOTOR_EOAT_U_MOTOR_FAIL                 = 30008;
  static final int ERROR_MOTOR_EOAT_V_MOTOR_FAIL                 = 30009; 
  /**
   * Numbering jumps from 30009 to 30011; no constant in this interface has the value 30010.
   */
  static final int ERROR_MOTOR_EOAT_X_MOTOR_FAIL                 = 30011;
  static final int ERROR_MOTOR_Y_MOTOR_FAIL                      = 30012;
  static final int ERROR_MOTOR_Y_MOVE_FAIL                       = 30013;
  static final int ERROR_MOTOR_Z_MOTOR_FAIL                      = 30014;
  static final int ERROR_MOTOR_Z_MOVE_FAIL                       = 30015;
  static final int ERROR_MOTOR_EOAT_M_MOTOR_FAIL                 = 30016;
  static final int ERROR_MOTOR_EOAT_N_MOTOR_FAIL                 = 30017; 
  static final int ERROR_MOTOR_EOAT_O_MOTOR_FAIL                 = 30018;
  static final int ERROR_MOTOR_EOAT_P_MOTOR_FAIL                 = 30019;
  /**
   * 30016 to 30020 continue the EOAT motor failures that begin at 30008, interrupted only by the Y
   * and Z codes 30012 to 30015.
   */
  static final int ERROR_MOTOR_EOAT_COUNT_MOTOR_FAIL             = 30020;
  static final int ERROR_MOTOR_EOAT_U_MOTOR_POSITION_FAIL        = 30021; 
  static final int ERROR_MOTOR_EOAT_V_MOTOR_POSITION_FAIL        = 30022; 
  static final int ERROR_MOTOR_EOAT_MISSIGN_BLISTER_FAIL         = 30023;
  static final int ERROR_MOTOR_EOAT_MOTOR_NOP_FAILURE_HOMING     = 30024;
  static final int ERROR_MOTOR_SAFE_BIT_FAIL                     = 30025; 
  /**
   * These two warnings fall between errors 30025 and 30028. A switch that groups by value range
   * cannot separate them from errors; it needs the names.
   */
  static final int WARNING_MOTOR_CONFIGURATION_FAIL              = 30026;
  static final int WARNING_MOTOR_Z_BRAKE_FAIL                    = 30027; 
  /**
   * Highest motor code, so a new motor code should use 30029 or above, or 30010, to avoid a clash.
   */
  static final int ERROR_MOTOR_DB_CONNECTION_FAIL                = 30028;

//------------------------------------------------------------------------------
// LabelSealUnit list of commands
//------------------------------------------------------------------------------
  // No commands

//------------------------------------------------------------------------------
// LabelSealUnit list of error/warning messages
//------------------------------------------------------------------------------ 
  static final int ERROR_LSU_STARTUP_FAIL                         = 40001; //  ERROR MESSAGES
  /**
   * LSU errors run without gaps from 40001 upward; the motor-failure codes 40002 to 40011 come
   * first, followed by process and handling failures.
   */
  static final int ERROR_LSU_TROLLEY_FB_MOTOR_FAIL                = 40002;
  static final int ERROR_LSU_TROLLEY_LR_MOTOR_FAIL                = 40003;
  static final int ERROR_LSU_TROLLEY_UD_MOTOR_FAIL                = 40004;
  static final int ERROR_LSU_LID_LIFTER_MOTOR_FAIL                = 40005;
  static final int ERROR_LSU_LID_ROLLER_MOTOR_FAIL                = 40006;
  static final int ERROR_LSU_PEELER_MOTOR_FAIL                    = 40007;
  static final int ERROR_LSU_LID_SLIDER_MOTOR_FAIL                = 40008;
  static final int ERROR_LSU_LABEL_FLIPPER_MOTOR_FAIL             = 40009;
  static final int ERROR_LSU_BLISTER_SEALER_MOTOR_FAIL            = 40010;
  static final int ERROR_LSU_MOTOR_FAIL                           = 40011;
  static final int ERROR_LSU_LABEL_PICKUP_ERROR                   = 40012;
  static final int ERROR_LSU_LABEL_PEELER_NOT_CLEAR_ERROR         = 40013;
  static final int ERROR_LSU_LABEL_FLIPPER_NOT_CLEAR_ERROR        = 40014; 
  static final int ERROR_LSU_LABEL_ERROR                          = 40015;
  static final int ERROR_LSU_SEALER_PLATE_NOT_CLEAR               = 40016;
  static final int ERROR_LSU_DROPOFF_NOT_CLEAR                    = 40017;
  static final int ERROR_LSU_LIDS_EMPTY                           = 40018;
  static final int ERROR_LSU_BLISTER_PICKUP_FROM_EOAT_FAIL        = 40019;
  /**
   * These two codes split one drop-off failure by outcome: 40020 means the blister stayed on the
   * trolley, 40021 that it was lost. A handler can tell the cases apart only by value.
   */
  static final int ERROR_LSU_BLISTER_DROPOFF_TO_SEALER_PLATE_FAIL_STUCK_ON_TROLLEY = 40020;
  static final int ERROR_LSU_BLISTER_DROPOFF_TO_SEALER_PLATE_FAIL_LOST_BLISTER = 40021;
  static final int ERROR_LSU_LID_STACK_RETRIEVAL_FAIL             = 40022;
  static final int ERROR_LSU_LID_ROLL_RETRIEVAL_FAIL              = 40023;
  static final int ERROR_LSU_LID_PEEL_FAIL_LOST_LID               = 40024;
  static final int ERROR_LSU_LID_PEEL_LID_INDEX_FAIL              = 40025;
  /**
   * The lid stick failure is split the same way as the blister drop-off: 40026 means stuck to the
   * trolley, 40027 means lost.
   */
  static final int ERROR_LSU_LID_STICK_FAIL_STUCK_TO_TROLLEY      = 40026;
  static final int ERROR_LSU_LID_STICK_FAIL_LOST_LID              = 40027;
  static final int ERROR_LSU_LABEL_TIMEOUT                        = 40028;
  static final int ERROR_LSU_BLISTER_UNPEELED_LID_FAIL            = 40029;
  static final int ERROR_LSU_BLISTER_PICKUP_FROM_SEALER_PLATE_FAIL= 40030;
  static final int ERROR_LSU_BLISTER_OUTPUT_BIN_DROPOFF_FAIL      = 40031;
  static final int ERROR_LSU_BLISTER_OUTPUT_BIN_BLISTER_STUCK_FAIL= 40032;
  static final int ERROR_LSU_SYSTEM_FAIL                          = 40033;
  static final int ERROR_LSU_PRINTER_NOT_RESPONDING               = 40034; 
  /**
   * The warnings occupy only 40035 to 40037. The values 40038 and 40039 that follow are ERROR_
   * codes even though they come before the next inline error marker, so rely on the prefix.
   */
  static final int WARNING_LSU_LIDS_LOW                           = 40035; //  WARNING MESSAGES
  static final int WARNING_LSU_TRASH_HIGH                         = 40036;
  static final int WARNING_LSU_OUTPUT_BIN_FULL                    = 40037;
  static final int ERROR_LSU_PRESENT_LID_FROM_ROLL_FAIL           = 40038;
  static final int ERROR_LSU_LID_WIPER_NOT_ENGAGED                = 40039; 
  /**
   * Error numbering resumes here after the warnings and runs to 40041.
   */
  static final int ERROR_LSU_OUT_OF_LABELS                        = 40040; //  ERROR MESSAGES
  static final int ERROR_LSU_PRINTHEAD_NOT_CLOSED                 = 40041;
  

  //-------------------------------------------------------------------
  // STPC error/warning messages
  //-------------------------------------------------------------------
  static final int ERROR_LSU_STPC_PRINT_AND_PRESENT_LID_FAIL      = 40042;
  /**
   * STPC codes carry the LSU_ prefix and continue the LSU numbering from 40042 to 40056 without a
   * new block. Any further LSU or STPC code must start at 40057.
   */
  static final int ERROR_LSU_STPC_PRINT_AND_PRESENT_ALIGNMENT_LID_FAIL = 40043;
  static final int ERROR_LSU_STPC_PRINT_AND_PRESENT_BLANK_LID_FAIL= 40044;
  static final int ERROR_LSU_STPC_PRESENT_LID_FAIL                = 40045;
  static final int ERROR_LSU_STPC_MODULE_NOT_RESPONDING           = 40046;
  static final int ERROR_LSU_STPC_PRINT_HEAD_NOT_DOWN             = 40047;
  static final int ERROR_LSU_STPC_PRINT_HEAD_NOT_UP               = 40048;
  static final int ERROR_LSU_STPC_PAGE_STEPPER_OVERCURRENT        = 40049;
  static final int ERROR_LSU_STPC_PAGE_STEPPER_OVERHEAT           = 40050;
  static final int ERROR_LSU_STPC_PAGE_STEPPER_FAULT              = 40051;
  static final int ERROR_LSU_STPC_THERMAL_HEAD_OVERHEAT           = 40052;
  static final int ERROR_LSU_STPC_LID_PRESENTED_ON_STARTUP        = 40053;
  /**
   * 40054 and 40055 report the same not-idle condition, but one is raised during printing and the
   * other when a process starts.
   */
  static final int ERROR_LSU_STPC_PRINT_FAIL_STPC_NOT_IDLE        = 40054;
  static final int ERROR_LSU_STPC_PROCESS_START_FAIL_STPC_NOT_IDLE = 40055;
  /**
   * Last value in the 40000 block.
   */
  static final int ERROR_LSU_STPC_SEND_LABEL_TO_PRINTER_FAIL     = 40056;


//------------------------------------------------------------------------------
// BlisterSupplyFeeder list of commands
//------------------------------------------------------------------------------
  // NO COMMANDS

//------------------------------------------------------------------------------
// BlisterSupplyFeeder list of error/warning messages
//------------------------------------------------------------------------------  
  static final int ERROR_BSF_STARTUP_FAIL                         = 50001; //  ERROR MESSAGES
  /**
   * BSF codes run from 50001 to 50008; every one is an error except the final warning.
   */
  static final int ERROR_BSF_INITIALIZE_FAIL                      = 50002;
  /**
   * The doubled BSF in this name and in 50004 and 50006 is kept as written; renaming it would
   * break every reference.
   */
  static final int ERROR_BSF_BSF_VERTICAL_MOTOR_FAIL              = 50003;
  static final int ERROR_BSF_BSF_EXTENDER_MOVE_FAIL               = 50004;
  static final int ERROR_BSF_BLISTER_RETIEVAL_FAIL                = 50005;
  static final int ERROR_BSF_BSF_SYSTEM_FAIL                      = 50006;
  static final int ERROR_BSF_BLISTERS_EMPTY                       = 50007;  
  /**
   * Only warning in the BSF block, and the highest value in it, so a new BSF code starts at 50009.
   */
  static final int WARNING_BSF_DOOR_OPEN_ON_STARTUP               = 50008; //  WARNING MESSAGES

//------------------------------------------------------------------------------
// IPCMessageFactory list of commands
//------------------------------------------------------------------------------
// NO COMMANDS
//------------------------------------------------------------------------------
// IPCMessageFactory list of error/warning messages
//------------------------------------------------------------------------------  
  static final int ERROR_IPC_MESSAGE_QUEUE_LOST                   = 60001;

//------------------------------------------------------------------------------
// Imager list of commands
//------------------------------------------------------------------------------
  //none

//------------------------------------------------------------------------------
// Imager list of error/warning messages
//------------------------------------------------------------------------------ 
  static final int ERROR_IMAGER_FRAME_SETUP_FAIL                  = 70001; //  ERROR MESSAGES   
  /**
   * Imager codes run without gaps from 70001 to 70009, with errors at 70001, 70002 and 70007 to
   * 70009 and warnings at 70003 to 70006.
   */
  static final int ERROR_IMAGER_CAMERA_CONFIGURATION_FAIL         = 70002;
  static final int WARNING_IMAGER_PILLS_STUCK_ON_HOOP             = 70003;
  static final int WARNING_IMAGER_PILL_TRAIN_NO_GOOD_THRESHOLD    = 70004; //  WARNING MESSAGE
  static final int WARNING_IMAGER_PILL_TRAIN_NO_DB_SAVE           = 70005; //  WARNING MESSAGE
  static final int WARNING_IMAGER_PILL_TRAIN_UNEXPECTED_PILL_DROP = 70006; //  WARNING MESSAGE
  /**
   * Numbering returns to errors here after the warning run 70003 to 70006, which again leaves the
   * prefix as the only mark of severity.
   */
  static final int ERROR_IMAGER_CAMERA_RESET_ATTEMPT              = 70007;  // ERROR
  static final int ERROR_IMAGER_CANISTER_LOCATION_DATA_SAVE       = 70008;
  static final int ERROR_IMAGER_CANISTER_LOCATION_DATA_READ       = 70009;
  
//------------------------------------------------------------------------------
// FillCoordinator list of commands
//------------------------------------------------------------------------------ 
// NO COMMANDS
  
//------------------------------------------------------------------------------
// FillCoordinator list of error/warning messages
//------------------------------------------------------------------------------   
  static final int WARNING_FILLCOORDINATOR_PILL_SIGNATURE         = 80001; // WARNING MESSAGES 
  /**
   * The largest block runs without gaps from 80001 to 80042. The inline markers split it into
   * warnings (80001 to 80008) and errors (from 80009), but later codes mix both prefixes again.
   */
  static final int WARNING_FILLCOORDINATOR_MAX_MISSED_FRAMES      = 80002;  
  static final int WARNING_FILLCOORDINATOR_UNKNOWN_FILL_CODE      = 80003;  
  static final int WARNING_FILLCOORDINATOR_CANISTER_NEEDS_ATTENTION = 80004;   
  static final int WARNING_FILLCOORDINATOR_CANISTER_RAN_EMPTY     = 80005;    
  static final int WARNING_FILLCOORDINATOR_BARCODE_READ           = 80006;     
  static final int WARNING_FILLCOORDINATOR_BARCODE_VERIFY         = 80007;
  static final int WARNING_FILLCOORDINATOR_REGISTRATION_MARK      = 80008;               
  /**
   * First error code in this block; every code before it, 80001 to 80008, has the WARNING_ prefix.
   */
  static final int ERROR_FILLCOORDINATOR_MEMORY_FATAL             = 80009; // ERROR MESSAGES
  static final int ERROR_FILLCOORDINATOR_BLISTER_UNKNOWN          = 80010;
  static final int ERROR_FILLCOORDINATOR_BSF_POSITION             = 80011;
  static final int ERROR_FILLCOORDINATOR_LSU_POSITION             = 80012;
  static final int ERROR_FILLCOORDINATOR_ROW_LOCK                 = 80013;
  static final int ERROR_FILLCOORDINATOR_Y_SAFE                   = 80014;
  static final int ERROR_FILLCOORDINATOR_COARSE_POSITION          = 80015;
  static final int ERROR_FILLCOORDINATOR_BSF_HANDOFF_FAIL         = 80016;
  static final int ERROR_FILLCOORDINATOR_LSU_HANDOFF_SENSE        = 80017;
  /**
   * Many of the codes from 80018 on end in NACK, so they form a family that a handler can match by
   * name, not by one contiguous range: 80018, 80019, 80022 to 80025, 80028 and 80040.
   */
  static final int ERROR_FILLCOORDINATOR_LSU_HANDOFF_NACK         = 80018;
  static final int ERROR_FILLCOORDINATOR_BSF_PICKUP_NACK          = 80019;
  static final int ERROR_FILLCOORDINATOR_FILL_CARD_SENSE          = 80020;
  static final int ERROR_FILLCOORDINATOR_PICKUP_CARD_NOT_CLEARED  = 80021;
  static final int ERROR_FILLCOORDINATOR_PICKUP_BLISTER_CLEAR_NACK = 80022;
  static final int ERROR_FILLCOORDINATOR_UV_SAFE_NACK             = 80023;
  static final int ERROR_FILLCOORDINATOR_BSF_UV_SAFE_NACK         = 80024;
  static final int ERROR_FILLCOORDINATOR_ENGAGE_NACK              = 80025;
  static final int ERROR_FILLCOORDINATOR_MSG_RCV_ERROR            = 80026;
  /**
   * A WARNING_ code placed inside the error run, between 80026 and 80028.
   */
  static final int WARNING_FILLCOORDINATOR_BLISTER_FILL_UV_ERROR  = 80027;
  static final int ERROR_FILLCOORDINATOR_LSU_UV_SAFE_NACK         = 80028;
  
  /**
   * Numbering continues at 80029 after the blank line; the spacing has no meaning in value.
   */
  static final int ERROR_FILLCOORDINATOR_SIGNATURE_FILE_MISSING   = 80029;
  static final int ERROR_FILLCOORDINATOR_CAMERA_FAILURE           = 80030;
  static final int ERROR_FILLCOORDINATOR_HANDOFF_CARD_NOT_CLEARED = 80031;
  static final int WARNING_FILLCOORDINATOR_BULK_FORWARD_ON_STARTUP  = 80032;
  static final int ERROR_FILLCOORDINATOR_MOTOR_STATUS_FAILURE      = 80033;
  static final int ERROR_FILLCOORDINATOR_ACCESS_DOOR_FAILURE      = 80034;
  /**
   * 80035 to 80039 are mostly warnings, some of which (pills stuck on hoop, NOP homing failure)
   * echo the imager code 70003 and the motor code 30024 under this block's own values.
   */
  static final int WARNING_FILLCOORDINATOR_NO_PILL_FLOW = 80035;

  static final int WARNING_FILLCOORDINATOR_CANISTER_DEAD = 80036;
  static final int WARNING_FILLCOORDINATOR_PILLS_STUCK_ON_HOOP = 80037;
  static final int WARNING_FILLCOORDINATOR_INVALID_CANISTER_BARCODE = 80038;
  static final int WARNING_FILLCOORDINATOR_EOAT_MOTOR_NOP_FAILURE_HOMING = 80039;
  /**
   * The 2STEP part of the name is kept as written; this value differs from the plain BSF pickup
   * NACK at 80019.
   */
  static final int ERROR_FILLCOORDINATOR_BSF_PICKUP_2STEP_NACK = 80040;
  /**
   * 80041 and 80042 are the last fill coordinator codes, one an error and one a warning, both
   * about consecutive-failure limits.
   */
  static final int ERROR_FILLCOORDINATOR_CONSEC_FILL_FAILURE_EXCEEDED = 80041;
  static final int WARNING_FILLCOORDINATOR_CONSEC_CANISTER_WARNS_EXCEEDED = 80042;

  /**
   * Supermonitor codes 90001 to 90003 have no section header, and all three use the WARNING_
   * prefix.
   */
  static final int WARNING_SUPERMONITOR_SYSTEM_STARTUP             = 90001;
  static final int WARNING_SUPERMONITOR_SYSTEM_SHUTDOWN            = 90002;
  /**
   * Matches the hardware-free-mode warning at 100001 in the next block, but the two values differ,
   * so a handler must list both.
   */
  static final int WARNING_SUPERMONITOR_HARDWARE_FREE_MODE         = 90003;

  /**
   * First six-digit code; 100001 / 1000 = 100, so the one-block-per-thousand grouping still holds,
   * and the value is far inside the int range.
   */
  static final int WARNING_SCRIPTMASTER_HARDWARE_FREE_MODE         = 100001;

  /**
   * Highest value in the interface (110001); a new subsystem block would come after it.
   */
  static final int WARNING_PMIS_MAX_CONSECUTIVE_EXCEPTIONS         = 110001;
}
