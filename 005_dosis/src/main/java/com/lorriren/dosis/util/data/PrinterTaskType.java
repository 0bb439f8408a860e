package com.lorriren.dosis.util.data;

/**
 * Kinds of print job a printer task can have; UNKNOWN is the fallback.
 */
public enum PrinterTaskType {

    UNKNOWN,
    ALIGNMENT,
    DEADBLISTER,
    CANISTER,
    REPLENISHMENT,
    SHELF,
    DOSIS_RX,
    HOST_RX,
    RX_RETURN,
    RX_INFO,
    RX_SUB_PACKAGE,
    LOR_SEAL_SHELF,
    LOR_SEAL_RX,
    RX_AUX;
}
