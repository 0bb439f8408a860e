package com.lorriren.dosis.pmisinterface.data;

/**
 * Task to be assigned to the interface instance.
 *
 */
public enum InterfaceTask{PARSE,RELEASE};
