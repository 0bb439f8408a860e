/*
 * Plain holder of communication settings with no behaviour of its own: socket fields (type,
 * direction, address, port), serial line parameters typed by Apache MINA's SerialAddress enums,
 * directory-polling fields, and message framing and encoding strings.
 */
package com.lorriren.dosis.util.data;

import com.lorriren.dosis.util.Globals;

import org.apache.mina.transport.serial.SerialAddress;

public class CommSettings implements Globals {

    public int commType;
    public int socketDirection;
    public String ipAddress;
    public int ipPort;
    public String serialPort;
    public int baudRate;
    public SerialAddress.Parity parity;
    public SerialAddress.DataBits dataBits;
    public SerialAddress.StopBits stopBits;
    public SerialAddress.FlowControl flowControl;
    public String directory;
    public String fileExtension;
    public int pollInterval;
    public String xmlEncoding;
    /**
     * The three flags start false; every other field keeps Java's default of 0 or null until a
     * caller assigns it.
     */
    public boolean autofsMount = false;
    public boolean sendSingleRecord = false;
    public boolean sendEOFMarker = false;
    public String messageTerminator;
    public String bufferStart;
    public String bufferEnd;
    public String messageLength;
    public String prefixedString;
    public String headerLength;
    public String charEncoding;
    
}
