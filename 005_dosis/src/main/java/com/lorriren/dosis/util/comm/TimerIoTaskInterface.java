package com.lorriren.dosis.util.comm;

/*
* Interface to which an implementation of a user defined task must conform
*
* ClientSocket clientSocket is the socket whose timer fired the event,
* or null when there is no socket.
*
* Object ioContext represents the calling thread in order for
* the implementing class to be able to make calls to public methods
* within the context of the calling thread.
*
* The string timerEventSrc represents the caller of initiateTimerEvent()
* in order for the implementing class to be able to discern different
* sources of execution.
*
*/
public interface TimerIoTaskInterface {
    // Returns true if the timer event was handled false if the timed activity doesn't seem to be running and the connection should be reopened.
    public boolean timerEvent(ClientSocket clientSocket, Object ioContext, String timerEventSrc);
}
