package com.lorriren.dosis.util.comm;

import org.apache.mina.transport.serial.SerialAddress;

/**
 * Maps configuration values to MINA serial settings. Unrecognised input falls back to a default
 * instead of failing.
 */
public class SerialUtils
{
    /**
     * Only 5 to 8 map directly. Any other value, such as 9 or 0, gives 8 data bits.
     */
    static public SerialAddress.DataBits xlateIntToDataBits(int val)
    {
        switch(val)
        {
            case 5:
                return SerialAddress.DataBits.DATABITS_5;
            case 6:
                return SerialAddress.DataBits.DATABITS_6;
            case 7:
                return SerialAddress.DataBits.DATABITS_7;
            case 8:
                return SerialAddress.DataBits.DATABITS_8;
            default:
                return SerialAddress.DataBits.DATABITS_8;                                       
        }
    }
    
    /**
     * Only 2 gives two stop bits. Every other value, including 0, gives one.
     */
    static public SerialAddress.StopBits xlateIntToStopBits(int val)
    {
        switch(val)
        {
            case 1:
                return SerialAddress.StopBits.BITS_1;
            case 2:
                return SerialAddress.StopBits.BITS_2;
            default:
                return SerialAddress.StopBits.BITS_1;                      
        }        
    }
    
    /**
     * Case-insensitive, accepting a single letter or the full word. Null, which is caught as a
     * NullPointerException, and unknown text such as "MARK" both give NONE.
     */
    static public SerialAddress.Parity xlateStringToParity(String val)
    {
        try
        {
            if(val.equalsIgnoreCase("E") || val.equalsIgnoreCase("EVEN"))
                return SerialAddress.Parity.EVEN;
            else
                if(val.equalsIgnoreCase("O") || val.equalsIgnoreCase("ODD"))
                    return SerialAddress.Parity.ODD;
                else
                    if(val.equalsIgnoreCase("N") || val.equalsIgnoreCase("NONE"))
                        return SerialAddress.Parity.NONE;
                    else
                        return SerialAddress.Parity.NONE;
        }
        catch (NullPointerException ex)
        {
            return SerialAddress.Parity.NONE;
        }
    }
    
    /**
     * public static final FlowControl NONE
            No flow control
            public static final FlowControl RTSCTS_IN
            Enable RTS/CTS (hardware) flow control on input (hardware handshaking)
            public static final FlowControl RTSCTS_OUT
            Enable RTS/CTS (hardware) flow control on output
            public static final FlowControl RTSCTS_IN_OUT
            Enable RTS/CTS (hardware) flow control on both in- and output (hardware handshaking)
            public static final FlowControl XONXOFF_IN
            Enable XON/XOFF flow control for input (software handshaking)
            public static final FlowControl XONXOFF_OUT
            Enable XON/XOFF flow control for output
            public static final FlowControl XONXOFF_IN_OUT
            Enable XON/XOFF flow control for input and output (software handshaking)
     */
    static public SerialAddress.FlowControl xlateStringToFlowControl(String val)
    {
        // Input must equal a constant name ignoring case, such as "rtscts_in_out". Null or any
        // other spelling, such as "RTS/CTS", gives NONE.
        try
        {
            if(val.equalsIgnoreCase("NONE"))
                return SerialAddress.FlowControl.NONE;
            else
                if(val.equalsIgnoreCase("RTSCTS_IN"))
                    return SerialAddress.FlowControl.RTSCTS_IN;
                else
                    if(val.equalsIgnoreCase("RTSCTS_OUT"))
                        return SerialAddress.FlowControl.RTSCTS_OUT;
                    else
                        if(val.equalsIgnoreCase("RTSCTS_IN_OUT"))
                                return SerialAddress.FlowControl.RTSCTS_IN_OUT;
                        else
                            if(val.equalsIgnoreCase("XONXOFF_IN"))
                                return SerialAddress.FlowControl.XONXOFF_IN;
                            else
                                if(val.equalsIgnoreCase("XONXOFF_OUT"))
                                    return SerialAddress.FlowControl.XONXOFF_OUT;
                                else
                                    if(val.equalsIgnoreCase("XONXOFF_IN_OUT"))
                                        return SerialAddress.FlowControl.XONXOFF_IN_OUT;
                                    else
                            return SerialAddress.FlowControl.NONE;
        }
        catch (NullPointerException ex)
        {
            return SerialAddress.FlowControl.NONE;
        }
    }    
}
