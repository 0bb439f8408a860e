/*
 * Holds the connection settings for one interface task as public, mutable fields grouped by
 * transport (socket, serial, file), plus framing and encoding values that all transports share.
 * The constructor sets only the owning task, so every other field keeps its Java default (null, 0
 * or false) until a caller assigns it.
 */
package com.lorriren.dosis.pmisinterface.data;

import org.apache.mina.transport.serial.SerialAddress;

public class CommSettings {

  public InterfaceTask interface_task;
  public String client_server;

  // sockets
  public int client_timeout_event_interval;
  public boolean listen4notify;
  public String conn_str;
  public int conn_port;
  public String parse_release_type;
  public int parse_release_type_id;
  public String conn_type;
  public String ipAddress;
  public int ipPort;
  public int ip_read_idle;

  // serial
  public String serialPort;
  public int baudRate;
  /**
   * Serial line parameters use the enum types of the Apache MINA serial transport, so only values
   * defined by that library can be held here.
   */
  public SerialAddress.Parity parity;
  public SerialAddress.DataBits dataBits;
  public SerialAddress.StopBits stopBits;
  public SerialAddress.FlowControl flowControl;

  // file
  public String directory;
  public String fileExtension;
  public int pollInterval;
  public boolean autofsMount = false;
  public String xmlEncoding;
  public boolean singleRecordPerFile = false;
  public boolean sendEOFMarker = false;
	
  // common
  public String encodeLineDelimiter;
  public String decodeLineDelimiter;
  public String charEncoding;
  public String bufferStart;
  public String bufferEnd;
  public int headerLength;
  public int messageLength;
  public String clientEOM;
  public String serverEOM;
  public String startOfHeader;
  public boolean logConnectActions;

  public CommSettings(InterfaceTask interface_task){
    this.interface_task = interface_task;
  }     
}
