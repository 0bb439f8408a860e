package com.lorriren.dosis.sharedmem;

import com.lorriren.dosis.dbio.DbConnection;
import com.lorriren.dosis.dbio.DbQueueCounts;
import com.lorriren.dosis.dbio.DbSystemStatus;
import com.lorriren.dosis.dbio.SystemStatusData;
import com.lorriren.dosis.extipc.DosisLibIPCCalls;
import com.lorriren.dosis.ipc.SharedMem;
import com.lorriren.dosis.scriptmaster.ScriptMaster;
import com.lorriren.dosis.util.Globals;

import org.apache.log4j.Logger;

public class SystemStatus implements Globals
{
	private static Logger log = Logger.getLogger(SystemStatus.class.getClass().getName());

	// Fault status.  At least one fault is present if either variable is true
	private boolean				criticalError = false;
	private boolean				warningError  = false;

	// Card status
	private int					currentRunnableCards = 0;
	private int					currentQueueCards = 0;

	private DbQueueCounts 		dbQueueCounts;
	private SystemStatusData 	systemStatusData = new SystemStatusData();
	private DbSystemStatus		dbSystemStatus;
	private SharedMem			sharedMem;

	private SharedMem 			labelSealerSharedMem;
	private SharedMem 			labelPrinterSharedMem;
	private SharedMem 			blisterFeederSharedMem;

	/**
	 * Constructor
	 */
	public SystemStatus(DbConnection dbConn, SharedMem sharedMem)
	{
		// Store inputs
		this.sharedMem   = sharedMem;
		// IPC is initialised before any getter on sharedMem is called in updateStatus.
		this.sharedMem.initIPC();
		
		// Allocate the DbQueueCounts and DbSystemStatus handlers.
		dbQueueCounts  = new DbQueueCounts(dbConn.getConn());
		dbSystemStatus = new DbSystemStatus(dbConn.getConn());
		
		// Hook up with Shared memory for individual modules (talking to MC)
		labelSealerSharedMem   = new SharedMem(2,false);
		
		// When the F-Axis doesn't exist do not allocate this
		if(ScriptMaster.config.getPrinterAndFAxisGone().equalsIgnoreCase("False"))
			labelPrinterSharedMem  = new SharedMem(3,false);
		
		blisterFeederSharedMem = new SharedMem(1,false);
	}

	/**
	 * This function updates the queue status with DB (or dispensed) status
	 */
	private void updateQueueStatus()
	{
		// Pull the various queue counts (regardless if there is Rx or Prepack)
		int rxQueued = dbQueueCounts.getPrescriptionQueueCount();
		int rxRunnable = dbQueueCounts.getPrescriptionRunnableCount();
		int prepackQueued = dbQueueCounts.getPrepackQueueCount();
		int prepackRunnable = dbQueueCounts.getPrepackRunnableCount();

		// Store all the Queued and Runnable status broken down by Rx and Prepack (Virticle)
		systemStatusData.setRxQueued(rxQueued);
		systemStatusData.setRxRunnable(rxRunnable);
		systemStatusData.setPrepackQueued(prepackQueued);
		systemStatusData.setPrepackRunnable(prepackRunnable);

		// Combine to a single (Horizontal) totals
		int newQueueCards    = rxQueued    + prepackQueued;
		int newRunnableCards = rxRunnable + prepackRunnable;

		// Update local copies and private variables
		currentRunnableCards = newRunnableCards;
		currentQueueCards	 = newQueueCards;
	}

	/**
	 * This function updates the overall system status of the MechController.
	 *
	 * The updates are retrieved from the shared memory of the system and its modules,
	 * and from the DB.
	 */
	public void updateStatus()
	{
		// ------------------------------------------------------------------------------
		// Retrieve the current system status from the shared memory
		systemStatusData.setStartup(sharedMem.getSysStartup());
		systemStatusData.setPowerup(sharedMem.getSysPowerUp());
		systemStatusData.setEstop(sharedMem.getSystemEStop());
		systemStatusData.setGood48v(sharedMem.getSystem48VStatus());

		systemStatusData.setSysshutdown(sharedMem.getSysShutdown());
		systemStatusData.setSysstop(sharedMem.getSysStop());
		systemStatusData.setSyspause(sharedMem.getSysPause());
		systemStatusData.setSysinitializing(sharedMem.getSysInitializing());
		systemStatusData.setSysrunning(sharedMem.getSysRunning());

		// Get status of the blister feeder.
		systemStatusData.setHasBlisters(blisterFeederSharedMem.getBSFHasBlisters());
		systemStatusData.setLowBlisters(blisterFeederSharedMem.getBSFLowBlisters());

		// Get the status of the Label / Sealer unit.
		systemStatusData.setHasLids(labelSealerSharedMem.getLSUHasLids());
		systemStatusData.setLowLids(labelSealerSharedMem.getLSULowLids());
		
		// labelPrinterSharedMem stays null when the printer and F-Axis are configured as gone, so
		// this guard must match the constructor's condition; otherwise HasLabels keeps its
		// previous value.
		if(ScriptMaster.config.getPrinterAndFAxisGone().equalsIgnoreCase("False"))	
			systemStatusData.setHasLabels(labelPrinterSharedMem.getLBLHasLabels());
		
		systemStatusData.setOutputBinFull(labelSealerSharedMem.getLSUOutputBinFull());
		
		// Get instruct the system to upgrade status from the DB.
		boolean isSysUpgrade = dbSystemStatus.getSysUpgradeStatus();
		
		// Get latest error information from the shared memory
		DosisLibIPCCalls.lastErrors_t errorData = sharedMem.getLastErrors();
		
		// Only the first entry of each list is checked; a null error record or an empty array
		// counts as no fault.
		criticalError = errorData != null && errorData.criticals.length > 0 && errorData.criticals[0] > 0;
		warningError  = errorData != null && errorData.warnings.length > 0  && errorData.warnings[0]  > 0;

		// ------------------------------------------------------------------------------
		// Update local copies of the queue CRUD values.
		updateQueueStatus();

		// Log the latest sampled system status (if debug level logging is active)
		log.debug("Powerup | Startup | Running | Good48V | Estop | SysStop | SysPause | SysInit | SysShutdown | HasCards | LowCard | HasLids | LowLid | HasLabels | BinFull | Q'd | Runnable | Crit-1 | Warn-1");
			log.debug(String.format("%7b | %7b | %7b | %5b | %7b | %8b | %7b | %7b | %11b | %8b | %7b | %7b | %6b | %9b | %7b | %3d | %7d | %6d | %6d ",
				systemStatusData.isPowerup(),systemStatusData.isStartup(),systemStatusData.isSysrunning(),systemStatusData.isGood48v(),systemStatusData.isEstop(),systemStatusData.isSysstop(),systemStatusData.isSyspause(),systemStatusData.isSysinitializing(),systemStatusData.isSysshutdown(),
				systemStatusData.hasBlisters(),systemStatusData.isLowBlisters(),systemStatusData.hasLids(),systemStatusData.isLowLids(),systemStatusData.hasLabels(),systemStatusData.isOutputBinFull(),
				currentQueueCards,currentRunnableCards,
				(errorData != null && errorData.criticals.length > 0) ? errorData.criticals[0] : 0,
				(errorData != null && errorData.warnings.length > 0) ? errorData.warnings[0] : 0));

		// -------------------------------------------------------------------
		// Based on the current status write the system status to the DB.
		String status = "UNKNOWN";

		// First match wins, so the order of these tests is the priority: an upgrade flag from the
		// DB outranks every shared-memory state, then shutdown, stop and pause in that order.
		if (isSysUpgrade) 
		{
			status = "UPGRADE";
		}
		else if (systemStatusData.isSysshutdown())
		{
			status = "SHUTDOWN";
		}
		else if (systemStatusData.isSysstop())
		{
			status = "HALT";
		}
		else if (systemStatusData.isSyspause())
		{
			status = "PAUSE";
		}
		else if (!systemStatusData.isStartup() && !systemStatusData.isPowerup() && systemStatusData.isSysinitializing())
		{
			status = "INITIALIZING";
		}
		else if (!systemStatusData.isStartup() && !systemStatusData.isPowerup()) 
		{
			// Running with estop asserted and 48V still good is reported as maintenance rather
			// than a fault; this is checked before the queue test, so it hides an ATTENTION state.
			if (systemStatusData.isSysrunning() && systemStatusData.isEstop() && systemStatusData.isGood48v())
			{
				status = "MAINTENANCE";
			}
			else if (currentQueueCards > 0 && currentRunnableCards <= 0)
			{
				status = "ATTENTION";
			}
			else
			{
				status = "OK";
			}
		}
		else if (systemStatusData.isEstop()) 
		{
			// During startup or powerup, estop with good 48V means maintenance; estop without 48V
			// is a true ESTOP.
			if (systemStatusData.isGood48v())
			{
				status = "MAINTENANCE";
			}
			else 
			{
				status = "ESTOP";
			}
		}
		else if (systemStatusData.isGood48v())
		{
			status = "STARTUP";
		}
		else 
		{
			// Reached only in startup or powerup with no estop and no 48V.
			status = "POWER_FAIL";
		}

		log.debug("overall=" + status);
		systemStatusData.setOverall(status);
		// systemStatusData is a single reused object, so every field written above, including
		// overall, is what gets stored.
		dbSystemStatus.updateSystemStatusStatus(systemStatusData);
	}
}
