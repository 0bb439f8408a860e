package com.lorriren.dosis.scriptmaster;

import com.lorriren.dosis.dbio.FillRequest;

/**
 * A trigger handler that can also fetch, submit and gate fill requests.
 */
public interface IFillRequestTriggerHandler extends ITriggerHandler {
    /**
     * Get the next fill request to process
     */
    public FillRequest getNextFillRequest();

    /**
     * Put a fill request into the queue to be processed
     */
    public void submitFillRequest(FillRequest fillRequest);

    /**
     * Check to see if the Dispensing system is ready for another fill request
     */
    public boolean isFillSysReady();
}
