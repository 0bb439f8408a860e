/*
 * Declares the Java side of a native control library reached through JNA. A Library instance bound
 * to this interface forwards each method to the native function of the same name. The two nested
 * Structure classes mirror native structs that the status calls return. The calls cover
 * initialization, bit monitoring and system state queries, signals, latch and error snapshots, raw
 * axis strings, EOAT moves and saves, imager data and motor config. Native names and argument
 * types must match these declarations, because JNA resolves each function by name.
 */
package com.lorriren.dosis.extipc;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.List;

public interface DosisLibIPCCalls extends Library
{
	/**
	 * Interface fields are implicitly public static final. These two size the arrays in
	 * lastErrors_t, so they must equal the native array lengths or every later field is read at
	 * the wrong offset.
	 */
	int MAX_CRITICAL_ERRORS = 3;
	int MAX_SYSTEM_WARNINGS = 3;

	/**
	 * Holds 28 flags: 20 for canisters, 4 for feeder doors and 4 for cabinet doors. By default JNA
	 * maps each Java boolean to a native 4-byte int, so the native struct needs int-sized flags in
	 * this same order.
	 */
	class latchStatus_t extends Structure
	{
		//canisters
		public boolean bCanisterALeftLatch;
		public boolean bCanisterALeftSolenoid;
		public boolean bCanisterARightLatch;
		public boolean bCanisterARightSolenoid;
		public boolean bCanisterBLeftLatch;
		public boolean bCanisterBLeftSolenoid;
		public boolean bCanisterBRightLatch;
		public boolean bCanisterBRightSolenoid;
		public boolean bCanisterCLeftLatch;
		public boolean bCanisterCLeftSolenoid;
		public boolean bCanisterCRightLatch;
		public boolean bCanisterCRightSolenoid;
		public boolean bCanisterDLeftLatch;
		public boolean bCanisterDLeftSolenoid;
		public boolean bCanisterDRightLatch;
		public boolean bCanisterDRightSolenoid;
		public boolean bCanisterELeftLatch;
		public boolean bCanisterELeftSolenoid;
		public boolean bCanisterERightLatch;
		public boolean bCanisterERightSolenoid;
		// feeder doors
		public boolean bBSFDoorLatch;
		public boolean bBSFDoorSolenoid;
		public boolean bLSFDoorLatch;
		public boolean bLSFDoorSolenoid;
		// cabinet doors (closed)
		public boolean bCabinetDoorUpperLeft;
		public boolean bCabinetDoorUpperRight;
		public boolean bCabinetDoorLowerLeft;
		public boolean bCabinetDoorLowerRight;

		@SuppressWarnings("rawtypes")
		protected List getFieldOrder()
		{
			// JNA lays out fields in this list's order, not in declaration order. Each public
			// field must appear exactly once, or JNA throws when it computes the structure size.
			List list = new ArrayList();
			list.add("bCanisterALeftLatch");
			list.add("bCanisterALeftSolenoid");
			list.add("bCanisterARightLatch");
			list.add("bCanisterARightSolenoid");
			list.add("bCanisterBLeftLatch");
			list.add("bCanisterBLeftSolenoid");
			list.add("bCanisterBRightLatch");
			list.add("bCanisterBRightSolenoid");
			list.add("bCanisterCLeftLatch");
			list.add("bCanisterCLeftSolenoid");
			list.add("bCanisterCRightLatch");
			list.add("bCanisterCRightSolenoid");
			list.add("bCanisterDLeftLatch");
			list.add("bCanisterDLeftSolenoid");
			list.add("bCanisterDRightLatch");
			list.add("bCanisterDRightSolenoid");
			list.add("bCanisterELeftLatch");
			list.add("bCanisterELeftSolenoid");
			list.add("bCanisterERightLatch");
			list.add("bCanisterERightSolenoid");

			list.add("bBSFDoorLatch");
			list.add("bBSFDoorSolenoid");
			list.add("bLSFDoorLatch");
			list.add("bLSFDoorSolenoid");

			list.add("bCabinetDoorUpperLeft");
			list.add("bCabinetDoorUpperRight");
			list.add("bCabinetDoorLowerLeft");
			list.add("bCabinetDoorLowerRight");
			return list;
		}
	}

	/**
	 * With three ints per array plus the timestamp, JNA sizes this struct at 7 ints (28 bytes):
	 * criticals at offset 0, warnings at 12 and timestamp at 24.
	 */
	class lastErrors_t extends Structure
	{
		/**
		 * JNA takes an array field's length from the allocated Java array, so both arrays must be
		 * created here before the layout is computed.
		 */
		public int[] criticals = new int[MAX_CRITICAL_ERRORS]; // last 3 critical error codes
		public int[] warnings = new int[MAX_SYSTEM_WARNINGS]; // last 3 system warning codes
		public int timestamp; //unix timestamp of last error set

		@SuppressWarnings("rawtypes")
		protected List getFieldOrder()
		{
			List list = new ArrayList();
			list.add("criticals");
			list.add("warnings");
			list.add("timestamp");
			return list;
		}
	}

	// global data element functions
	//
	public void initIPC();
	public void initSharedMem();

	public int javaBitMonitorInput(int iBit);
	public int javaBitMonitorOutput(int iBit, boolean bValue);
	public int javaBitMonitorLsfDoorCommand(int iCommand);
	public int javaBitMonitorBsfDoorCommand(int iCommand);
	public int javaBitMonitorEStopCommand(int iCommand);
	public int javaFillCoordinatorCommand(int iCommand);

	public int javaGetRowLock();
	/**
	 * A boolean return comes back from a native int, where any nonzero value becomes true.
	 */
	public boolean javaGetEOATSafeTravel();
	public boolean javaGetBSFDoorClosed();
	public boolean javaGetLSUDoorClosed();
	public boolean javaGetSystemEStop();
	public boolean javaGetSystem48VStatus();
	public boolean javaGetSysPowerUp();
	public boolean javaGetSysStartup();
	public boolean javaGetSysRunning();
	public boolean javaGetSysShutdown();
	public boolean javaGetSysStop();
	public boolean javaGetSysPause();
	public boolean javaGetSysInitializing();
	public boolean javaGetSysAllStopped();

	/**
	 * Each signal carries only a source address, and nothing comes back to Java to show whether it
	 * was delivered.
	 */
	public void javaSendInitializedSignal(int iSrcAddr);
	public void javaSendSystemRunningSignal(int iSrcAddr);
	public void javaSendSystemPauseSignal(int iSrcAddr);
	public void javaSendSystemStopSignal(int iSrcAddr);


	/**
	 * JNA treats a Structure return type as a pointer to native memory and reads it into a new
	 * Java object. A null native pointer gives null, so check the result before reading fields.
	 */
	public latchStatus_t javaGetLatchStatus();
	public lastErrors_t javaGetLastErrors();

	//raw debug command functions - these +MUST match c internal calls
	public void javaSendXAxisRawCommand(String cmd);
	/**
	 * JNA converts each String argument into a NUL-terminated native string for the call, using
	 * the platform default encoding unless the library was loaded with another.
	 */
	public void javaSendYAxisRawCommand(String cmd);
	public void javaSendZAxisRawCommand(String cmd);
	public void javaSendUAxisRawCommand(String cmd);
	public void javaSendVAxisRawCommand(String cmd);
	public void javaSendRampSpeedAxisRawCommand(String cmd);
	public void javaSendRampAngleAxisRawCommand(String cmd);
	public void javaSendBulkDoorAxisRawCommand(String cmd);
	public void javaSendBulkLiftAxisRawCommand(String cmd);

	//EOAT command functions
	public void javaSendXEngage(String cmd);
	public void javaSaveXAlignment(String val);
	public void javaSaveYZAlignment(String val);
	public void javaSendIndexBlister();
	public void javaSendInitializeTeach(String cmd);
	public void javaSaveBlisterUAlignment();
	public void javaSaveBlisterVAlignment();
	public void javaSendDisengage();
	public void javaSendEOATMoveSafe();
	public void javaSaveEOATXSafe();
	public void javaSaveEOATUSafe();
	public void javaSaveEOATBSFY();
	public void javaSaveEOATBSFZ();
	public void javaSaveEOATBSFV();
	public void javaSaveEOATBSFZDrop();
	public void javaSaveEOATBSFUOne();
	public void javaSaveEOATBSFUTwo();
	public void javaSendEOATXSafe();
	public void javaSendEOATUSafe();
	public void javaSendBSFGoUTwo();
	public void javaSendEOATVHome();
	public void javaSendEOATPickupBlister();
	public void javaSendEOATPickupBlister2Step();
	public void javaSendEOATDropOffBlister();
	public void javaSendLSUEOATGotoY();
	public void javaSendLSUEOATGotoZ();
	public void javaSendLSUEOATGotoV();
	public void javaSendLSUGoUOne();
	public void javaSendLSUGoZDrop();
	public void javaSendLSUGoUStep();
	public void javaSendLSUGoUTwo();
	public void javaSendEOATGoToLSU();
	public void javaSendEOATGoToBSF();
	public void javaSendBSFGotoV();
	public void javaSendEOATCameraLightsOn();
	public void javaSendEOATCameraLightsOff();

	//EOAT initialziation safe travel commands
	public void javaSendYZAxisSafeGoto(int iWhere);

	//imager support functions
	public void javaSendImagerVerifyPosition();
	/**
	 * A Pointer carries no length, so image bytes are read by pairing it with its size call, for
	 * example getByteArray(0, javaGetPositionImageSize()).
	 */
	public Pointer javaGetPositionImage();
	public int javaGetPositionImageSize();
	public int javaGetBarcodeImageSize();
	/**
	 * JNA copies a String return from the native NUL-terminated buffer into a new Java string, and
	 * a null native pointer returns null.
	 */
	public String javaGetBarcodeValue();
	public Pointer javaGetBarcodeImage();
	public Pointer javaGetStreamImage();
	public void javaSendImagerScanBarcode();
	public void javaSendImagerTakeSnapshot();
	public void javaSendEOATCameraOff();
	public void javaSendEOATCameraOn();
	public void javaSendImagerStartCapture();
	public void javaSendImagerStopCapture();

	//motor access methods
	public void javaSendMotorWriteConfig();
	public void javaSendMotorReloadConfig();

	//LSU EOAT commands
	public void javaSaveLSUY();
	public void javaSaveLSUZ();
	public void javaSaveLSUZDrop();
	public void javaSaveLSUV();
	public void javaSaveLSUUOne();
	public void javaSaveLSUUTwo();

}
