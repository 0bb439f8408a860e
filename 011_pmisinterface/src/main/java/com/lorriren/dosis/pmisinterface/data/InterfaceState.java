/*
 * States an interface moves through, from inactive and waiting to processing and closed.
 */
package com.lorriren.dosis.pmisinterface.data;

public enum InterfaceState {

    UNKNOWN, INACTIVE, WAITING_DB, WAITING_SOCKET, WAITING_FILE_SHARE, READY, PROCESSING, CLOSED, MAX_CONSECUTIVE_EXCEPTIONS
}
