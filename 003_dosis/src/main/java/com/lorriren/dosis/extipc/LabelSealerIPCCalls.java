/*
 * Declares the JNA binding for a native label sealer process. It has two parts: a shared-memory
 * block holding lsuData_t status, with per-field accessors and axis position shares, and a
 * message-queue channel with its own setup and cleanup. Commands leave through the two command
 * calls, and waitLabelSealerMessage returns a labelSealerMessage_t union. The caller must choose
 * which union member to read before using it.
 */
package com.lorriren.dosis.extipc;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Structure;
import com.sun.jna.Union;

import java.util.ArrayList;
import java.util.List;

public interface LabelSealerIPCCalls extends Library
{
	class Message extends Structure
	{   //IPC message with a signal value that is always 0
		public int mtype;
		public char mtext[] = new char[1];

		@SuppressWarnings("rawtypes")
		protected List getFieldOrder()
		{
			List list = new ArrayList();
			list.add("mtype");
			list.add("mtext");
			return list;
		}
	}

	class alertMessage_t extends Structure
	{   //message id
		public int mtype;
		//IPC message queue ID for Linux
		public NativeLong msqid;
		public int alertNumber;
		/**
		 * The 32-element array sets the native buffer size, so changing the length shifts the
		 * struct's size.
		 */
		public byte alertMessage[] = new byte[32];

		@SuppressWarnings("rawtypes")
		protected List getFieldOrder()
		{
			List list = new ArrayList();
			list.add("mtype");
			list.add("msqid");
			list.add("alertNumber");
			list.add("alertMessage");
			return list;
		}
	}

	class commandMessage_t extends Structure
	{   //message id
		public int mtype;
		//IPC message queue ID for Linux
		public NativeLong msgqid;
		//command name - interprocess defned
		public int command;

		@SuppressWarnings("rawtypes")
		protected List getFieldOrder()
		{
			List list = new ArrayList();
			list.add("mtype");
			list.add("msgqid");
			list.add("command");
			return list;
		}
	}

	class dataMessage_t extends Structure
	{   //message id
		public int mtype;
		//IPC message queue ID for Linux
		public NativeLong msgqid;
		//command name - interprocess defned
		public int command;
		//axis id - interprocess defned
		public int axisid;
		//double data value
		public double data;

		@SuppressWarnings("rawtypes")
		protected List getFieldOrder()
		{
			List list = new ArrayList();
			list.add("mtype");
			list.add("msgqid");
			list.add("command");
			list.add("axisid");
			list.add("data");
			return list;
		}
	}

	class bitResponseMessage_t extends Structure
	{   //message id
		public int mtype;
		//IPC message queue ID for Linux
		public NativeLong msgqid;
		//command name - interprocess defned
		public int command;
		//bit state value
		public boolean state;

		@SuppressWarnings("rawtypes")
		protected List getFieldOrder()
		{
			List list = new ArrayList();
			list.add("mtype");
			list.add("msgqid");
			list.add("command");
			list.add("state");
			return list;
		}
	}

	/**
	 * All members overlap at offset 0. JNA reads a Union only into the member chosen with setType,
	 * so set the type, then call read, before using any member's fields.
	 */
	class labelSealerMessage_t extends Union
	{   //signal only, no data
		public Message msg;
		//integer alert value
		public alertMessage_t alert;
		//integer command value
		public commandMessage_t cmd;
		//data for load time commands
		public dataMessage_t data;
		//boolean response for bit state
		public bitResponseMessage_t bitresp;
	}

	/**
	 * Motor positions use Java long, which JNA maps to a 64-bit native integer on every platform.
	 * The queue ids in the message structs use NativeLong, which follows the platform's C long.
	 */
	class lsuData_t extends Structure
	{
		public boolean doorSafe;
		public boolean moveSafe;
		public boolean outputBinFull;
		public boolean hasLids;
		public boolean lowLids;
		public boolean inMaintenance;
		public long motorAPosition;
		public long motorBPosition;
		public long motorCPosition;
		public long motorDPosition;
		public long motorEPosition;
		public long motorFPosition;
		public long motorGPosition;
		public int timestamp;

		@SuppressWarnings("rawtypes")
		protected List getFieldOrder()
		{
			List list = new ArrayList();
			list.add("doorSafe");
			list.add("moveSafe");
			list.add("outputBinFull");
			list.add("hasLids");
			list.add("lowLids");
			list.add("inMaintenance");
			list.add("motorAPosition");
			list.add("motorBPosition");
			list.add("motorCPosition");
			list.add("motorDPosition");
			list.add("motorEPosition");
			list.add("motorFPosition");
			list.add("motorGPosition");
			list.add("timestamp");
			return list;
		}
	}

	// -----------------------------------------------------------------------------
	// -----     Interprocess Communications Prototypes
	// -----------------------------------------------------------------------------
	public boolean setupLabelSealerSharedMemory(boolean bForce); //if TRUE create or recreate, else attach, create if necessary
	public boolean cleanupLabelSealerSharedMemory();

	/**
	 * JNA writes the Java fields into native memory before the call and reads them back
	 * afterwards, so each call sends and refreshes the whole struct.
	 */
	public boolean setSharedLabelSealerData(lsuData_t data);
	public boolean getSharedLabelSealerData(lsuData_t data);

	public boolean setLabelSealerSafeTravel(boolean bVal);
	public boolean getLabelSealerSafeTravel();
	public boolean setLabelSealerDoorSafe(boolean bVal);
	public boolean getLabelSealerDoorSafe();
	public boolean setLabelSealerLowLids(boolean bVal);
	public boolean getLabelSealerLowLids();
	public boolean setLabelSealerHasLids(boolean bVal);
	public boolean getLabelSealerHasLids();
	public boolean setLabelSealerInMaintenance(boolean bVal);
	public boolean getLabelSealerInMaintenance();
	public boolean shareAAxisPosition(int pos);
	public boolean shareBAxisPosition(int pos);
	public boolean shareCAxisPosition(int pos);
	public boolean shareDAxisPosition(int pos);
	public boolean shareEAxisPosition(int pos);
	public boolean shareFAxisPosition(int pos);
	public boolean shareGAxisPosition(int pos);

	public boolean setLabelSealerOutputBinFull(boolean bVal);
	public boolean getLabelSealerOutputBinFull();

	/**
	 * IPC setup is separate from shared-memory setup, and each has its own force flag and cleanup
	 * call.
	 */
	public boolean setupLabelSealerIPC(boolean bForce);
	public boolean cleanupLabelSealerIPC();
	public void initLabelSealerIPC();
	public boolean getLabelSealerExitFlag();

	/**
	 * The union comes back by pointer, and JNA copies it into a new object. Structure members are
	 * read only for the active type, so call setType and then read before using a member.
	 */
	public labelSealerMessage_t waitLabelSealerMessage();
	public int labelSealerCommand(int iCommand);
	/**
	 * The value is passed as a native double, together with the int command and axis id.
	 */
	public int labelSealerDataCommand(int command, int axisid, double data);

}
