package com.lorriren.dosis.scriptmaster;

import com.lorriren.dosis.dbio.DbConnection;
import com.lorriren.dosis.ipc.SharedMem;
import com.lorriren.dosis.sharedmem.SystemStatus;

import org.apache.log4j.Logger;

/*******************************************************************************//**
 * Starts another a shared memory handler with its own connection to the database
 * and refreshes timestamps in it shared memory for the scriptmaster
 *
 */
public class SystemStatusThread extends Thread{

    private static final Logger log    = Logger.getLogger( SystemStatusThread.class.getName() );
    SystemStatus systemStatus;
    int refreshRate;
    
    public SystemStatusThread(DbConnection dbConnection, SharedMem sharedmem,int refreshRate){
        
        this.systemStatus = new SystemStatus(dbConnection,sharedmem);
        this.refreshRate = refreshRate;
        
    }
    
    @Override
    public void run(){
        
        // The state is rechecked only after each sleep, so shutdown can lag by up to refreshRate
        // ms.
        while(RunState.getCurrentState() != RunStateValues.SHUTDOWN){
            systemStatus.updateStatus();
            Util.sleep(refreshRate);
            
        }
        
        // Exits the whole JVM once the state becomes SHUTDOWN.
        System.exit(0);
        
    }
    
}
