/*
 * Process exit codes as int constants: 0 is success and 1 through 7 each name a distinct failure.
 */
package com.lorriren.dosis;

/** Constant exit values for Dosis.
 *
 */
public interface DosisExitConst
    {
    public static final int EXIT_OK = 0;
    public static final int EXIT_ERROR_INVALID_COMMAND_LINE = 1;
    public static final int EXIT_ERROR_WHILE_SENDING_IPC_MESSAGE = 2;
    public static final int EXIT_ERROR_IPC_NOT_INITIALIZED = 3;
    public static final int EXIT_ERROR_CANT_INITIALIZE_DATABASE = 4;
    public static final int EXIT_ERROR_CANT_CONNECT_TO_DATABASE = 5;
    public static final int EXIT_ERROR_CANT_GET_ALERT_LOGGER = 6;
    public static final int EXIT_INITIALIZATION_FAILURE = 7;
    /**
     * Sits one above the highest code, 7.
     */
    public static final int EXIT_VALUE_MAX = 8;
    }
