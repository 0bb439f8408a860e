package com.lorriren.dosis.extipc;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Structure;
import com.sun.jna.Union;

import java.util.ArrayList;
import java.util.List;

/**
 * JNA binding to the native blister feeder library. Each method name must match an exported native
 * function, and each structure must match its native counterpart field for field.
 */
public interface BlisterFeederIPCCalls extends Library
{
	/**
	 * JNA maps a Java char to the platform wchar_t, not a one-byte C char, so mtext takes that
	 * native width.
	 */
	class Message extends Structure
	{   //IPC message with a signal value that is always 0
		public int mtype;
		public char mtext[] = new char[1];

		/**
		 * JNA lays out native memory in the order this list gives, not in declaration order. Each
		 * name must exactly match a public field.
		 */
		@SuppressWarnings("rawtypes")
		protected List getFieldOrder()
		{
			List list = new ArrayList();
			list.add("mtype");
			list.add("mtext");
			return list;
		}
	}

	/**
	 * NativeLong follows the platform C long size, so this layout differs between 32-bit and
	 * 64-bit builds.
	 */
	class alertMessage_t extends Structure
	{   //message id
		public int mtype;
		//IPC message queue ID for Linux
		public NativeLong msqid;
		public int alertNumber;
		/**
		 * The fixed 32-byte buffer must keep the same length as the native array, or every later
		 * offset shifts.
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

	/**
	 * This differs from moveDataMessage_t only in the type of data. Both members share the union's
	 * storage, so they must be read through the matching member.
	 */
	class dataMessage_t extends Structure
	{   //message id
		public int mtype;
		//IPC message queue ID for Linux
		public NativeLong msgqid;
		//command name - interprocess defned
		public int command;
		public int data;

		@SuppressWarnings("rawtypes")
		protected List getFieldOrder()
		{
			List list = new ArrayList();
			list.add("mtype");
			list.add("msgqid");
			list.add("command");
			list.add("data");
			return list;
		}
	}

	class moveDataMessage_t extends Structure
	{   //message id
		public int mtype;
		//IPC message queue ID for Linux
		public NativeLong msgqid;
		//command name - interprocess defned
		public int command;
		public float data;

		@SuppressWarnings("rawtypes")
		protected List getFieldOrder()
		{
			List list = new ArrayList();
			list.add("mtype");
			list.add("msgqid");
			list.add("command");
			list.add("data");
			return list;
		}
	}

	/**
	 * JNA maps boolean to a four-byte native int by default, so state must be a four-byte value on
	 * the native side.
	 */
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

	//WARNING - DO NOT RE-ORDER ANY MEMBERS OF THIS UNION STRUCT !!!
	class blisterFeederMessage_t extends Union
	{   //signal only, no data
		/**
		 * All members overlay the same memory. Only the member matching the received message type
		 * holds meaningful data.
		 */
		public Message msg;
		//integer alert value
		public alertMessage_t alert;
		//integer command value
		public commandMessage_t cmd;
		//data for load time commands
		public dataMessage_t dataCmd;
		//data for moving load time commands
		public moveDataMessage_t moveCmd;
		//boolean response for bit state
		public bitResponseMessage_t bitresp;
	}

	/**
	 * Java long is always 64 bits, unlike NativeLong, so the native position field must be a fixed
	 * 64-bit type.
	 */
	class bsfData_t extends Structure
	{
		//Blister station is above clear of obstruction            plus motor stops
		public boolean doorSafe;
		//Blister transport travel is enabled[h, j, k, and z]
		public boolean moveSafe;
		public boolean hasBlisters;
		public boolean lowBlisters;
		public boolean inMaintenance;
		public long motorHPosition;
		public int timestamp;

		@SuppressWarnings("rawtypes")
		protected List getFieldOrder()
		{
			List list = new ArrayList();
			list.add("doorSafe");
			list.add("moveSafe");
			list.add("hasBlisters");
			list.add("lowBlisters");
			list.add("inMaintenance");
			list.add("motorHPosition");
			list.add("timestamp");
			return list;
		}
	}

	// -----------------------------------------------------------------------------
	// -----     Interprocess Communications Prototypes
	// -----------------------------------------------------------------------------
	public boolean setupBlisterFeederSharedMemory(boolean bForce); //if TRUE create or recreate, else attach, create if necessary
	public boolean cleanupBlisterFeederSharedMemory();

	public boolean setSharedBlisterFeederData(bsfData_t data);
	/**
	 * Fills the caller-supplied structure in place rather than returning a new one.
	 */
	public boolean getSharedBlisterFeederData(bsfData_t data);

	public boolean setBlisterFeederSafeTravel(boolean bVal);
	public boolean getBlisterFeederSafeTravel();
	public boolean setBlisterFeederDoorSafe(boolean bVal);
	public boolean getBlisterFeederDoorSafe();
	public boolean setBlisterFeederLowBlisters(boolean bVal);
	public boolean getBlisterFeederLowBlisters();
	public boolean setBlisterFeederInMaintenance(boolean bVal);
	public boolean getBlisterFeederInMaintenance();
	public boolean setBlisterFeederHasBlisters(boolean bVal);
	public boolean getBlisterFeederHasBlisters();
	public boolean shareBlisterFeederPosition(int pos);

	public boolean setupBlisterFeederIPC(boolean bForce);
	public boolean cleanupBlisterFeederIPC();
	public void initBlisterFeederIPC();
	public boolean getBlisterFeederExitFlag();

	/**
	 * Returns the union unresolved. The caller picks the member to read, for example from mtype.
	 */
	public blisterFeederMessage_t waitBSFMessage();
	public int blisterFeederCommand(int iCommand);
	public int blisterFeederDataCommand(int command, int data);
	public int blisterFeederMoveDataCommand(int command, float data);

}
