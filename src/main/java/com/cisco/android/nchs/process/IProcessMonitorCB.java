package com.cisco.android.nchs.process;

/**
 * Callback interface for ProcessMonitor state changes.
 */
public interface IProcessMonitorCB {

    /**
     * Upon this call the process is no longer running.
     *
     * @param monitor The monitor performing the call.
     */
    void OnProcessStopped(final ProcessMonitorThread monitor);

    /**
     * The process is currently running.
     *
     * @param monitor The monitor performing the call.
     */
    void OnProcessStarted(final ProcessMonitorThread monitor);

    /**
     * This is a call to let listeners know that a restart will be attempted.
     *
     * @param monitor The monitor performing the call.
     */
    void OnProcessRestarting(final ProcessMonitorThread monitor);
}
