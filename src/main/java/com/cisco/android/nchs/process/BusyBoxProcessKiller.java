/*
 * Kills every running process with a given name by running BusyBox's killall applet, either
 * directly or through a su shell when the inherited root flag is set. The inherited force flag
 * decides whether SIGKILL is sent, and success means killall exited with code 0.
 */
package com.cisco.android.nchs.process;

import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.IOException;

public class BusyBoxProcessKiller extends ProcessKiller {
    
    private static final String ENTITY_NAME = "BusyBoxProcessKiller";
    
    private String mBusyBoxPath;
    
    public BusyBoxProcessKiller(String busyboxPath) {
        if(busyboxPath == null) {
            throw new IllegalArgumentException("Path to BusyBox was not provided.");
        }
        mBusyBoxPath = busyboxPath;
    }
    
    @Override
    public boolean killProcesses(String binName) {
        return killProcessesWithBusybox(binName);
    }
    
    private String getKillallArgs(String binName) {
        // With force on, a binName of "foo" gives "-9 foo"; with force off it gives " foo", whose
        // leading space the command line tolerates.
        return (mUseForce ? "-9 " : " ") + binName;
    }
    private String getBusyboxKillArgs(String binName) {
        return "killall " + getKillallArgs(binName);
    }
    
    private boolean killProcessesWithBusybox(String binName) {
        boolean result = false;
        try {
            Process p = null;
            if(mUseRoot) {
                // The whole "killall ..." string goes to the su shell as one command line after
                // the BusyBox path.
                p = Prerequisites.launchProcessAsRoot(
                        mBusyBoxPath, getBusyboxKillArgs(binName), null, null);
                if (p == null) {
                    AppLog.logDebugMessage(
                            AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                            "launchProcessAsRoot failed");
                    return result;
                }
            }
            else     {
                String cmdline = mBusyBoxPath + " " + getBusyboxKillArgs(binName);
                p = Runtime.getRuntime().exec(cmdline);
            }
            // Blocks until killall exits; an interrupted wait destroys the process and yields
            // false.
            result = waitForProcessToFinish(p);
            // An IOException while closing streams is logged but keeps the result already taken
            // from the exit code.
            p.getOutputStream().close();
            p.getInputStream().close();
            p.getErrorStream().close();
        } catch (IOException e) {
            AppLog.logDebugMessage(
                    AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                    "killProcessesWithBusybox failed");
        }
        return result;
    }
    
}
