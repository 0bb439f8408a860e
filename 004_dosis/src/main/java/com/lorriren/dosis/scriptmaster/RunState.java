package com.lorriren.dosis.scriptmaster;

/**
 * Process-wide static state shared by the receiver and the handlers; there is no synchronization
 * on it.
 */
public class RunState {
    /**
     * Starts at 0, which the handlers treat as running, until a state is set.
     */
    private static int currentState;

    private RunState() {
    }

    /**
     * Get the value of the current state of the App
     *
     * @return value of currentState
     */
    public static int getCurrentState() {
        return currentState;
    }
    
    public static String getCurrentStateString() {
       return RunStateValues.getStateName(getCurrentState());
    }

    /**
     * Set the value of the current state
     *
     * @param currentState new value of currentState
     */
    public static void setCurrentState(int currentState) {
        RunState.currentState = currentState;
    }

}
