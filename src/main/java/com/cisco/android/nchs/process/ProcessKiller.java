package com.cisco.android.nchs.process;

import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Subclasses read mUseRoot and mUseForce on each killProcesses call, so the options must be set
 * before every call.
 */
public abstract class ProcessKiller {

    private static final String ENTITY_NAME = "ProcessKiller";
    protected boolean mUseRoot;
    protected boolean mUseForce;
    
    /**
    * Public facing method for child classes do implement that will
    * accomplish the task
    * 
    * @param binName name of the binary to kill
    * @return true if successfully killed all existing processes; false otherwise
    */
    public abstract boolean killProcesses(String binName);
    
    /**
    * Waits for a given process to finish.
    * @param process to wait for
    * @return true if the process had an exit code of 0
    */
    protected static boolean waitForProcessToFinish(Process process) {
        boolean result = false;
        try {
            // Blocks until the process exits. If interrupted, the process is destroyed and false
            // is returned.
            if(process.waitFor() == 0) {
                result = true;
            }
        } catch (InterruptedException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                    "waitForProcessToFinish unexpected InterruptedException");
            process.destroy();
        }
        return result;
    }
    
    public void setUseRoot(boolean useRoot) {
        mUseRoot = useRoot;
    }
    
    public void setUseForce(boolean useForce) {
        mUseForce = useForce;
    }
    
    /**
     * Restores the defaults: no root and no forced signal.
     */
    public void resetOptions() {
        mUseRoot = false;
        mUseForce = false;
    }
}
