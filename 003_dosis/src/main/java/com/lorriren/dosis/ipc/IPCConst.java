/*
 * Shared integer constants for the dosis IPC layer. They cover door sides, bit-group selectors,
 * output and input bit indexes, handshake bit indexes, one-hot row-lock masks, and message-type
 * and command codes for the coordinator, BSF and LSU messages. As interface fields they are
 * implicitly public static final compile-time constants, which Java inlines into each user, so a
 * changed value takes effect only after every user is recompiled. Most groups number from 0 and
 * reuse the same values, so a number only means something next to the group it is read against.
 */
package com.lorriren.dosis.ipc;

public interface IPCConst {
  /**
   * Door side codes start at 1, so a value of 0 matches neither constant.
   */
  int DOOR_LEFT = 1;
  int DOOR_RIGHT = 2;

  /**
   * Bit-group selectors run 1 through 6, one-based unlike the zero-based index groups that follow,
   * and all distinct, so a switch over them has no overlapping cases.
   */
  int BIT_COMMAND = 1;
  int BIT_OUTPUT  = 2;
  int BIT_INPUT = 3;
  int BIT_LSF_DOOR = 4;
  int BIT_ESTOP = 5;
  int BIT_BSF_DOOR = 6;

  /**
   * Output bit indexes run 0 through 25 with no gaps or repeats inside the group. The canister
   * solenoids for rows A to F take 8 through 19, left before right, so row C right is 8 + 2*2 + 1
   * = 13.
   */
  int BSF_FEEDER_MOTOR_IN_OUTPUT    = 0;
  int BSF_FEEDER_MOTOR_OUT_OUTPUT   = 1;
  int BIT_UPPER_LEFT_DOOR                 = 2;
  int BIT_UPPER_RIGHT_DOOR                = 3;
  int BIT_LOWER_LEFT_DOOR                 = 4;
  int BIT_LOWER_RIGHT_DOOR                = 5;
  int BIT_CANISTER_SOLENOID_A_LEFT                = 6;
  int BIT_CANISTER_SOLENOID_A_RIGHT               = 7;
  int BIT_CAN_SOL_A_L     = 8;
  int BIT_CAN_SOL_A_R     = 9;
  int BIT_CAN_SOL_B_L     = 10;
  int BIT_CAN_SOL_B_R     = 11;
  int BIT_CAN_SOL_C_L     = 12;
  int BIT_CAN_SOL_C_R     = 13;
  int BIT_CAN_SOL_D_L     = 14;
  int BIT_CAN_SOL_D_R     = 15;
  int BIT_CAN_SOL_E_L     = 16;
  int BIT_CAN_SOL_E_R     = 17;
  int BIT_CAN_SOL_F_L     = 18;
  int BIT_CAN_SOL_F_R     = 19;
  int BIT_BSF_I_IN                = 20;
  int BIT_BSF_I_OUT               = 21;
  int BIT_PSM_24_DOWN             = 22;
  int BIT_PSM_48_UP               = 23;
  int BIT_BSF_DOOR_SOL            = 24;
  int BIT_LSF_DOOR_SOL            = 25;
  /**
   * Input bit indexes restart at 0 and run through 24, reusing the output numbers, so an index is
   * only meaningful against the group it came from; 16 is BIT_BSF_DOOR_SEN here but
   * BIT_CAN_SOL_E_L among the outputs. Canister sensors for rows A to F take 2 through 13, with
   * left at even and right at odd indexes.
   */
  int BSF_FEEDER_SWITCH_HOME_INPUT    = 0;
  int BSF_FEEDER_SWITCH_EXT_INPUT     = 1;
  int BIT_CAN_SEN_A_L                     = 2;
  int BIT_CAN_SEN_A_R                     = 3;
  int BIT_CAN_SEN_B_L                     = 4;
  int BIT_CAN_SEN_B_R                     = 5;
  int BIT_CAN_SEN_C_L                     = 6;
  int BIT_CAN_SEN_C_R                     = 7;
  int BIT_CAN_SEN_D_L                     = 8;
  int BIT_CAN_SEN_D_R                     = 9;
  int BIT_CAN_SEN_E_L                     = 10;
  int BIT_CAN_SEN_E_R                     = 11;
  int BIT_CAN_SEN_F_L                     = 12;
  int BIT_CAN_SEN_F_R                     = 13;
  int BIT_BSF_I_HOME                      = 14;
  int BIT_BSF_I_EXT                       = 15;
  int BIT_BSF_DOOR_SEN                    = 16;
  int BIT_BSF_DOOR_STATUS                 = 17;
  int BIT_LSF_DOOR_SEN                    = 18;
  int BIT_CAB_DOOR_L_L                    = 19;
  int BIT_CAB_DOOR_L_R                    = 20;
  int BIT_CAB_DOOR_U_L                    = 21;
  int BIT_CAB_DOOR_U_R                    = 22;
  int BIT_PSM_24_GOOD                     = 23;
  int BIT_PSM_48_GOOD                     = 24;

  /**
   * In the estop handshake group, index 0 is the command and 1 through 6 hold one ready flag each.
   */
  int ESTOP_COMMAND                 = 0;
  int ESTOP_LSF_READY               = 1;
  int ESTOP_HMI_READY               = 2;
  int ESTOP_BSF_READY               = 3;
  int ESTOP_FILL_READY              = 4;
  int ESTOP_BIT_READY               = 5;
  int ESTOP_MOTOR_READY             = 6;

  /**
   * The LSFD layout puts estop, cancel and request at 0 to 2 and four ready flags at 3 to 6. The
   * flags do not line up with the estop group: LSF ready is 3 here but 1 there, BSF ready is 4
   * against 3, and motor ready is 6 in both. Indexes therefore must not be copied between groups.
   */
  int LSFD_ESTOP             = 0;
  int LSFD_CANCEL            = 1;
  int LSFD_REQUEST           = 2;
  int LSFD_LSF_READY         = 3;
  int LSFD_BSF_READY         = 4;
  int LSFD_FILL_READY        = 5;
  int LSFD_MOTOR_READY       = 6;

  /**
   * Each BSFD constant equals its LSFD namesake, so a bit decoded with one group's names reads the
   * same with the other's.
   */
  int BSFD_ESTOP             = 0;
  int BSFD_CANCEL            = 1;
  int BSFD_REQUEST           = 2;
  int BSFD_LSF_READY         = 3;
  int BSFD_BSF_READY         = 4;
  int BSFD_FILL_READY        = 5;
  int BSFD_MOTOR_READY       = 6;

  int BIT_LOCK_ROW          = 0;

  int BIT_RESTORE_POWER     = 1;
  /**
   * As a lock word, 0 sets none of the row-lock masks below; it also equals BIT_LOCK_ROW.
   */
  int BIT_ROW_UNLOCK_ALL    = 0;

  // BIT_ROW_LOCK bits
  int BIT_ROW_LOCK_A_LEFT   = 0x0001;
  /**
   * The masks are one-hot: row n (A = 0) left is bit 2n and right is bit 2n + 1, so D right is 1
   * << 7 = 0x0080. Sides combine with OR, so A left with C right gives 0x0001 | 0x0020 = 0x0021,
   * and a side is tested with (word & mask) != 0.
   */
  int BIT_ROW_LOCK_A_RIGHT  = 0x0002;

  int BIT_ROW_LOCK_B_LEFT   = 0x0004;
  int BIT_ROW_LOCK_B_RIGHT  = 0x0008;

  int BIT_ROW_LOCK_C_LEFT   = 0x0010;
  int BIT_ROW_LOCK_C_RIGHT  = 0x0020;

  int BIT_ROW_LOCK_D_LEFT   = 0x0040;
  int BIT_ROW_LOCK_D_RIGHT  = 0x0080;

  int BIT_ROW_LOCK_E_LEFT   = 0x0100;
  int BIT_ROW_LOCK_E_RIGHT  = 0x0200;

  int BIT_ROW_LOCK_F_LEFT   = 0x0400;
  int BIT_ROW_LOCK_F_RIGHT  = 0x0800;

  /**
   * Bit 15 lies outside the twelve row bits, whose full set is 0x0FFF, so this flag can be ORed
   * with any row combination without touching a row bit.
   */
  int BIT_ROW_LOCK_INVALID  = 0x8000;

  /**
   * Matches the twelve row masks on bits 0 to 11, so looping i from 0 to below this value and
   * testing 1 << i visits each row side once and never reaches BIT_ROW_LOCK_INVALID.
   */
  int MAX_ROW_BITS                        = 12;

  /**
   * Message-type code 3, followed by its subcodes 0 through 48 with no gaps. Most subcodes come as
   * ACK/NACK pairs, but the order within a pair varies: FC_Y_SAFE_POSITION puts NACK at 0, while
   * FC_ROW_LOCK puts ACK first at 2. Compare against the named constant rather than relying on
   * even or odd values.
   */
  int COORDINATOR_CONTROL_MESSAGE         = 3;
  int FC_Y_SAFE_POSITION_NACK             = 0;
  int FC_Y_SAFE_POSITION_ACK              = 1;
  int FC_ROW_LOCK_ACK                     = 2;
  int FC_ROW_LOCK_NACK                    = 3;
  int FC_UV_ZERO_ACK                      = 4;
  int FC_YZ_ZERO_ACK                      = 5;
  int FC_YZ_ZERO_NACK                     = 6;
  int FC_KICK_ME                          = 7;
  int FC_BLISTER_READY_ACK                = 8;
  int FC_BLISTER_READY_NACK               = 9;
  int FC_BLISTER_PICKUP_ACK               = 10;
  int FC_BLISTER_PICKUP_NACK              = 11;
  int FC_BLISTER_CLEAR_ACK                = 12;
  int FC_BLISTER_CLEAR_NACK               = 13;
  int FC_BLISTER_SENSE_ACK                = 14;
  int FC_BLISTER_SENSE_NACK               = 15;
  int FC_CLEAR_UV_ACK                     = 16;
  int FC_CLEAR_UV_NACK                    = 17;
  int FC_CANISTER_COARSE_POSITION_ACK     = 18;
  int FC_CANISTER_COARSE_POSITION_NACK    = 19;
  int FC_CANISTER_FINE_POSITION_ACK       = 20;
  int FC_CANISTER_FINE_POSITION_NACK      = 21;
  int FC_CANISTER_ENGAGE_ACK              = 22;
  int FC_CANISTER_ENGAGE_NACK             = 23;
  int FC_FILL_COMPLETE                    = 24;
  int FC_FILL_SCRIPT_ERROR                = 25;
  int FC_CANISTER_DISENGAGE_ACK           = 26;
  int FC_CANISTER_DISENGAGE_NACK          = 27;
  int FC_POSITION_IMAGER_NACK             = 28;
  int FC_LSU_POSITION_ACK                 = 29;
  int FC_LSU_POSITION_NACK                = 30;
  int FC_LSU_REQUEST_ACK                  = 31;
  int FC_LSU_CLEAR_ACK                    = 32;
  int FC_LSU_DROP_ACK                     = 33;
  int FC_LSU_DROP_NACK                    = 34;
  int FC_LSU_HANDOFF_ACK                  = 35;
  int FC_BSF_POSITION_ACK                 = 36;
  int FC_BSF_POSITION_NACK                = 37;
  int FC_SKIP_FILL                        = 38;
  int FC_BARCODE_NACK                     = 39;
  int FC_LSU_PAUSE                        = 40;
  int FC_BSF_PAUSE                        = 41;
  int FC_SCAN_REQUEST                     = 42;
  int FC_LSU_ACCESS_ACK                   = 43;
  int FC_LSU_ACCESS_NACK                  = 44;
  int FC_BLISTER_PICKUP_2STEP_ACK         = 45;
  int FC_BLISTER_PICKUP_2STEP_NACK        = 46;
  int FC_RESET                            = 47;
  int FC_TEST                             = 48;

  /**
   * Data subcodes restart at 0, so FC_POSITION_Y_ACK and FC_Y_SAFE_POSITION_NACK share the value
   * 0, and the message-type code must be checked first to tell them apart.
   */
  int COORDINATOR_DATA_MESSAGE            = 4;
  int FC_POSITION_Y_ACK                   = 0;
  int FC_POSITION_Y_NACK                  = 1;
  int FC_POSITION_Z_NACK                  = 2;
  int FC_BARCODE_ACK                      = 3;
  int FC_FILL_REQUEST                     = 4;

  /**
   * The fill message type has a single subcode, 0.
   */
  int COORDINATOR_FILL_MESSAGE            = 5;
  int FC_FILL_RESULT                      = 0;

  /**
   * BSF_BITMONITOR_MESSAGE equals LSU_BITMONITOR_MESSAGE (1), and BLISTER_FEEDER_MESSAGE equals
   * COORDINATOR_DATA_MESSAGE (4).
   */
  int BSF_BITMONITOR_MESSAGE              = 1;

  int BLISTER_FEEDER_MESSAGE              = 4;

  int BSF_DATA_MESSAGE                    = 7;

  int BSF_MOVE_DATA_MESSAGE             = 10;

  /**
   * BSF command codes run 0 through 31 with no gaps or repeats.
   */
  int BSF_BLISTER_REQUEST         = 0;
  int BSF_CLEAR_REQUEST           = 1;
  int BSF_EOAT_DISENGAGE_REQUEST  = 2;
  int BSF_RE_ZERO                 = 3;
  int BSF_GO_HOME                 = 4;
  int BSF_EXTEND_I_AXIS           = 5;
  int BSF_RETRACT_I_AXIS          = 6;
  int BSF_TURN_ON_PUMP            = 7;
  int BSF_TURN_OFF_PUMP           = 8;
  int BSF_GO_DOWN                 = 9;
  int BSF_GO_UP                   = 10;
  int BSF_GO_TO_ZERO              = 11;
  int BSF_GO_HANDOFF              = 12;
  int BSF_GO_BOTTOM               = 13;
  int BSF_H_STOP                  = 14;
  int BSF_RELOAD_SETTINGS         = 15;
  int BSF_REQUEST_CANCEL          = 16;
  int BSF_RESET_STACK_HEIGHT      = 17;
  int BSF_RETRIEVE_BLISTER        = 18;
  int BSF_UPDATE_HANDOFF_POSITION = 19;
  int BSF_SAVE_SETTINGS           = 20;
  int BSF_EXTEND_I_TRAINING       = 21;
  int BSF_GO_STACK_HEIGHT         = 22;
  int BSF_GO_STACK_HEIGHT_PLUS_PUSH_DIST = 23;
  int BSF_FIND_STACK_HEIGHT       = 24;
  int BSF_SET_PUSH_DIST           = 25;
  int BSF_SET_H_MINIMUM           = 26;
  int BSF_SET_H_MAXIMUM           = 27;
  int BSF_UPDATE_HOME_POSITION    = 28;
  int BSF_SET_LOW_BLISTER         = 29;
  int BSF_PRESTAGE                = 30;
  int BSF_SHARE_H_POSITION        = 31;

  /**
   * BSF_MOVE_RELATIVE and BSF_MOVE_POSITIVE are both 0 and BSF_MOVE_NEGATIVE is 1, so the
   * direction fits a single bit with 0 for positive.
   */
  int BSF_MOVE_RELATIVE = 0;
  int BSF_MOVE_POSITIVE = 0;
  int BSF_MOVE_NEGATIVE = 1;

  /**
   * LABEL_SEALER_MESSAGE is 5, the same value as COORDINATOR_FILL_MESSAGE.
   */
  int LSU_BITMONITOR_MESSAGE              = 1;
  int LABEL_SEALER_MESSAGE                = 5;

  int LSU_DATA_MESSAGE                    = 8;

  /**
   * Axis indexes are contiguous from 0 to 8, so an array of length LSU_LID_SLIDER_AXIS + 1 = 9 has
   * exactly one slot per axis.
   */
  int LSU_TROLLEY_FB_AXIS                 = 0;
  int LSU_TROLLEY_LR_AXIS                 = 1;
  int LSU_TROLLEY_UD_AXIS                 = 2;
  int LSU_LID_LIFTER_AXIS                 = 3;
  int LSU_PEELER_AXIS                     = 4;
  int LSU_LABEL_FLIPPER_AXIS              = 5;
  int LSU_BLISTER_SEALER_AXIS             = 6;
  int LSU_LID_ROLLER_AXIS                 = 7;
  int LSU_LID_SLIDER_AXIS                 = 8;

  /**
   * LSU command codes are contiguous from 0 to 72 and resume at 81 to 93. No constant takes 73
   * through 80, so a lookup table indexed by code needs 94 entries and will have unused slots.
   */
  int LSU_REQUEST_PICKUP                      = 0;
  int LSU_CLEAR_REQUEST                       = 1;
  int LSU_EOAT_DISENGAGE_REQUEST              = 2;
  int LSU_DEAD_BLISTER                        = 3;
  int LSU_RELOAD_SETTINGS                     = 4;
  int LSU_TROLLEY_GO_HANDOFF_PICKUP_POSITION  = 5;
  int LSU_TROLLEY_GO_BLISTER_DROPOFF_POSITION = 6;
  int LSU_TROLLEY_GO_LID_PICKUP_POSITION      = 7;
  int LSU_TROLLEY_GO_LID_INDEX_START_POSITION = 8;
  int LSU_TROLLEY_GO_LID_DROPOFF_POSITION     = 9;
  int LSU_TROLLEY_GO_LABEL_BRUSH_POSITION     = 10;
  int LSU_TROLLEY_GO_OUTPUT_START_POSITION    = 11;
  int LSU_TROLLEY_GO_OUTPUT_FINISH_POSITION   = 12;
  int LSU_SLIDER_GO_LID_SLIDER_RETRACTED_POSITION   = 13;
  int LSU_SLIDER_GO_LID_SLIDER_PRESENT_LID_POSITION = 14;
  int LSU_GO_PRESENT_LID                      = 15;
  int LSU_SEALER_GO_TO_LABEL                  = 16;
  int LSU_SEALER_GO_FINISH_SEAL               = 17;
  int LSU_SEALER_GO_LABEL_BRUSH               = 18;
  int LSU_FLIPPER_GO_LABEL_PICKUP             = 19;
  int LSU_FLIPPER_GO_LABEL_STICK              = 20;
  int LSU_TURN_ON_TROLLEY_PUMP                = 21;
  int LSU_TURN_OFF_TROLLEY_PUMP               = 22;
  int LSU_TRASH_ROLLERS_ON                    = 23;
  int LSU_TRASH_ROLLERS_OFF                   = 24;
  int LSU_PEELER_OPEN                         = 25;
  int LSU_PEELER_TO_ROLLERS                   = 26;
  int LSU_TURN_ON_FLIPPER_PUMP                = 27;
  int LSU_TURN_OFF_FLIPPER_PUMP               = 28;
  int LSU_DO_FULL_PROCESS                     = 29;
  int LSU_BRING_BLISTER_TO_SEALER             = 30;
  int LSU_GET_AND_PEEL_LID                    = 31;
  int LSU_PLACE_AND_SEAL_LID                  = 32;
  int LSU_PRINT_AND_PLACE_LABEL               = 33;
  int LSU_BRING_BLISTER_TO_OUTPUT             = 34;
  int LSU_GET_BLISTER_FROM_EOAT               = 35;
  int LSU_PLACE_BLISTER_ON_SEALER_PLATE       = 36;
  int LSU_GET_LID_FROM_STACK                  = 37;
  int LSU_PEEL_LID                            = 38;
  int LSU_INDEX_LID                           = 39;
  int LSU_PLACE_LID_ON_BLISTER                = 40;
  int LSU_SEAL_BLISTER                        = 41;
  int LSU_PRINT_SAMPLE_LABEL                  = 42;
  int LSU_STICK_LABEL                         = 43;
  int LSU_GET_BLISTER_FROM_SEALER_PLATE       = 44;
  int LSU_PUT_BLISTER_IN_OUTPUT_BIN           = 45;

  int LSU_SET_TROLLEY_HANDOFF_PICKUP_POSITION = 46;
  int LSU_SET_TROLLEY_BLISTER_DROPOFF_POSITION = 47;
  int LSU_SET_TROLLEY_LID_PICKUP_POSITION     = 48;
  int LSU_SET_TROLLEY_LID_INDEX_POSITION      = 49;
  int LSU_SET_TROLLEY_LID_DROPOFF_C_POSITION  = 50;
  int LSU_SET_TROLLEY_LABEL_BRUSH_POSITION    = 51;
  int LSU_SET_TROLLEY_OUTPUT_START_POSITION   = 52;
  int LSU_SET_TROLLEY_OUTPUT_FINISH_POSITION  = 53;
  int LSU_SET_LID_SLIDER_RETRACTED_POSITION   = 54;
  int LSU_SET_LID_SLIDER_PRESENT_LID_POSITION = 55;
  int LSU_SET_SEALER_SEAL_TO_LABEL_POSITION   = 56;
  int LSU_SET_SEALER_FINISH_SEAL_POSITION     = 57;
  int LSU_SET_SEALER_LABEL_BRUSH_POSITION     = 58;
  int LSU_SET_FLIPPER_PICKUP_LABEL_POSITION   = 59;
  int LSU_SET_FLIPPER_STICK_LABEL_POSITION    = 60;
  int LSU_GO_LID_DROPOFF_A_B_ONLY             = 61;
  int LSU_SET_LID_DROPOFF_A_B_ONLY            = 62;
  int LSU_RESET_LID_STACK_HEIGHT              = 63;
  int LSU_REZERO_TROLLEY_ALL                  = 64;
  int LSU_TROLLEY_GO_HANDOFF_PICKUP_NO_C      = 65;
  int LSU_TROLLEY_GO_BLISTER_DROPOFF_NO_C     = 66;
  int LSU_TROLLEY_GO_LID_PICKUP_NO_C          = 67;
  int LSU_REZERO_ALL_AXIS                     = 68;
  int LSU_SET_TROLLEY_HANDOFF_HOLD_POSITION   = 69;
  int LSU_SET_TROLLEY_BLISTER_PICKUP_POSITION = 70;
  int LSU_PRINT_TEST_LABEL_WITH_TAKEUP        = 71;
  int LSU_SET_TROLLEY_LID_WIPER_CHECK         = 72;
  int LSU_CYCLE_TEST_TROLLEY_START            = 81;
  int LSU_CYCLE_TEST_TROLLEY_STOP             = 82;
  /**
   * The seven share codes, A through G, take 83 to 89 in letter order.
   */
  int LSU_SHARE_A_POSITION                    = 83;
  int LSU_SHARE_B_POSITION                    = 84;
  int LSU_SHARE_C_POSITION                    = 85;
  int LSU_SHARE_D_POSITION                    = 86;
  int LSU_SHARE_E_POSITION                    = 87;
  int LSU_SHARE_F_POSITION                    = 88;
  int LSU_SHARE_G_POSITION                    = 89;
  int LSU_TROLLEY_GO_HANDOFF_HOLD_POSITION    = 90;
  int LSU_CYCLE_TEST_STPC_START               = 91;
  int LSU_CYCLE_TEST_STPC_STOP                = 92;
  int LSU_TROLLEY_CHANGE_SUCTION_CUPS         = 93;

  /**
   * Per-axis command codes restart at 0 and run through 10, overlapping the LSU command codes
   * above. For example, 0 is both LSU_RE_ZERO_AXIS and LSU_REQUEST_PICKUP, so the message being
   * decoded decides which list applies.
   */
  int LSU_RE_ZERO_AXIS                        = 0;
  int LSU_AXIS_GO_HOME                        = 1;
  int LSU_AXIS_STOP                           = 2;
  int LSU_AXIS_MOVE_POSITIVE                  = 3;
  int LSU_AXIS_MOVE_NEGATIVE                  = 4;
  int LSU_AXIS_MOVE_MINIMUM                   = 5;
  int LSU_AXIS_MOVE_MAXIMUM                   = 6;
  int LSU_AXIS_SET_MINIMUM                    = 7;
  int LSU_AXIS_SET_MAXIMUM                    = 8;
  int LSU_DATA_REQUEST_PICKUP                 = 9;
  int LSU_AXIS_MOVE_ABSOLUTE                  = 10;
}
