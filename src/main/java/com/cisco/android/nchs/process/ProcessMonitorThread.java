package com.cisco.android.nchs.process;

import com.cisco.android.nchs.io.FileUtils;
import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class to abstract away the details of executing a physical process on the
 * Android system.
 *
 * On Start we will:
 * 1) Call killAllProcesses on the names in mProcessKillNameList. This can be disabled
 *    by supplying an empty list.
 * 2) Attempt to start the client provided binary and supply it 
 *    with the configured parameters.
 *
 * On Stop we will:
 * 1) Stop execution of the binary and all respawns.
 * 2) Call killAllProcesses on the names in mProcessKillNameList.
 *
 **********
 * To avoid some cpu churn in the a spam respawn situation we will employ the
 * following backoff scheme:
 *     1) MAX_CONSECUTIVE_START_SPAM_ATTEMPTS before we consider the tool to 
 *     be a spam respawn.
 *     2) START_SPAM_THRESHOLD_MS is the continuous run time upon which when 
 *     reached a we will no longer consider this situation to be considered spam.
 */
public class ProcessMonitorThread extends Thread {
    
    // args configuration
    private String mBinPath;
    private String mArgs;
    private String[] mEnv;
    private List<String> mProcessKillNameList;
    private volatile boolean mStartAsRoot;
    private boolean mRestartOnCrash;
    private ProcessKiller mProcessKiller;
    
    private static final int PROCESS_FORCE_KILL_DELAY_MILLISECONDS = 1500;
    /**
     * Upper bound on how long StartProcess waits for the first spawn result.
     */
    private static final int PROCESS_START_TIMEOUT_MILLISECONDS = 10000;

    /**
     * 25 consecutive runs that each end within 5 s stop respawning. A single run of 5 s or longer
     * resets the count.
     */
    private static final int MAX_CONSECUTIVE_START_SPAM_ATTEMPTS = 25;
    private static final long START_SPAM_THRESHOLD_MS = 5000;

    private int mConsecutiveStartSpamAttempt;
    private IProcessMonitorCB mCallback;
    private File mWorkingDirectory;
    /**
     * Hand-off from run to StartProcess: run adds one Boolean after the first spawn attempt.
     */
    private final LinkedList<Object> mOpResult = new LinkedList<Object>();
    private boolean mShutdownRequested;
    private final Object mShutdownLock = new Object();
    private Process mProcess;
    
    private static final String ENTITY_NAME = "ProcessMonitorThread";

    /**
     * Create a new Process Thread. 
     *
     * @param cb The callback class to inform when the process starts and stops.
     * @param binPath The binary to execute.
     * @param args Command line arguments to supply.
     * @param env environment variables for the process; system variables not
     *            overridden here are added as well.
     * @param processKillNameList: list of process names to terminate before starting the process.
     * @param workingDirectory Directory that execution happens in.
     * @param startAsRoot if true, we will try to find an appropriate root enabled 
     *                    method to execute the supplied binary
     * @param restartOnCrash if true; restart if binPath crashes
     * @param processKiller Utility for killing the processes
     */
    public ProcessMonitorThread(IProcessMonitorCB cb,
                                String binPath,
                                String args,
                                final List<String> env,
                                final List<String> processKillNameList,
                                File workingDirectory,
                                boolean startAsRoot,
                                boolean restartOnCrash,
                                ProcessKiller processKiller) {
        // Build up binPath and args
        mBinPath = binPath;
        mArgs = args;

        // variable environment parameters
        mEnv = env.toArray(new String[0]);
        // env is converted above, before the checks, so a null env throws NullPointerException
        // rather than IllegalArgumentException.
        mProcessKillNameList = processKillNameList;

        mConsecutiveStartSpamAttempt = 0;
        mCallback = cb;
        mWorkingDirectory = workingDirectory;
        mStartAsRoot = startAsRoot;
        mRestartOnCrash = restartOnCrash;
        mProcessKiller = processKiller;
        
        // processKiller and processKillNameList are rejected when null as well.
        if (null == mBinPath || null == mCallback || null == mWorkingDirectory 
                || null == processKiller 
                || null == processKillNameList) {
            throw new IllegalArgumentException(
                    "binPath, cb, and workingDirectory cannot not be null");
        }
    }

    /**
     * Takes effect for spawns and kills made after the change.
     */
    public synchronized void setStartAsRoot(boolean startAsRoot) {
        mStartAsRoot = startAsRoot;
    }

    /**
     * Method to attempt to kill any existing copies of the process that may be running.
     *
     * @return True if every kill succeeded and at least one process name was
     *         handled, false otherwise.
     */
    private boolean killAllProcesses() {
        boolean overallResult = true;
        boolean atLeastOneProcessKilled = false;
        for (final String processName : mProcessKillNameList) {
            final boolean singleResult = killExistingProcess(processName);
            if (!singleResult) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, 
                        "Failed to kill existing instance of " + processName);
                overallResult = false;
            }
            else {
                atLeastOneProcessKilled = true;
            }
        }
        // An empty list returns false, and a single failed kill also makes the result false.
        return overallResult && atLeastOneProcessKilled;
    }

    /**
     * Method to attempt to terminate any existing process executions.
     *
     * @param binaryName Name of binary to terminate.
     *
     * @return True if the process was killed false otherwise.
     */
    private boolean killExistingProcess(String binaryName) {
        boolean result = false;
        // Every call starts from a non-forced kill that uses root exactly when the process is
        // started as root.
        mProcessKiller.resetOptions();
        
        mProcessKiller.setUseForce(false);
        mProcessKiller.setUseRoot(mStartAsRoot);

        File binFile = new File(mBinPath);
        boolean stat = mProcessKiller.killProcesses(binaryName);
        // If the plain kill reports failure, no forced kill is tried and false is returned.
        if (stat) {
            try {
                // Gives matching processes 1.5 s to exit on the plain signal before SIGKILL is
                // sent.
                Thread.sleep(PROCESS_FORCE_KILL_DELAY_MILLISECONDS);
            } catch (InterruptedException e) {
                // no-op for this
            }

            // force kill any remaining instances; a failure here is not propagated
            mProcessKiller.setUseForce(true);
            final boolean forceKilled = mProcessKiller.killProcesses(binaryName);
            
            if (forceKilled) {
                AppLog.logDebugMessage(
                        AppLog.Severity.DBG_INFO, ENTITY_NAME, 
                        "Forcefully killed existing instances of " +
                                binFile.getName() + " because they did not terminate in time.");
            }
            result = true;
        }
        return result;
    }

    /**
     * Sets the lock protected op result thus letting anyone who is waiting on it
     * know that they can continue.
     *
     * @param result the result of the operation were setting this for.
     */
    private void setOpResult(Object result) {
        // StartProcess holds mOpResult while it calls start() and releases it only by waiting. The
        // notify therefore cannot be sent before the waiter is ready.
        synchronized (mOpResult) {
            if (null != result) {
                mOpResult.add(result);
            }
            mOpResult.notify();
        }
    }

    /**
     * Gets an enhanced list of environment variables
     * that includes variables retrieved from the existing environment
     * and added to the variables provided at class construction.
     *
     * @return the variables provided at class construction plus system
     *         variables that they do not override.
     */
    private String[] getEnv() {
        // Constructor entries come first and win. For example, {"PATH=/x"} with system PATH and
        // HOME gives PATH=/x plus the system HOME.
        final List<String> tempList = new ArrayList<String>();
        for (final String env : mEnv) {
            tempList.add(env);
        }
        final Map<String, String> env = System.getenv();
        for (final String envName : env.keySet()) {
            boolean envExists = false;
            final String envPrefix = envName + "=";
            for (final String existingEnv : mEnv) {
                if (existingEnv.startsWith(envPrefix)) {
                    envExists = true;
                    break;
                }
            }
            if (!envExists) {
                tempList.add(envPrefix + env.get(envName));
            }
        }
        return tempList.toArray(new String[0]);
    }

    /**
     * Reads and discards output of the started process, so that a full pipe never blocks it.
     */
    private static void drain(final InputStream stream) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    while (-1 != stream.read(buffer)) {
                        // discard
                    }
                } catch (IOException e) {
                    // the process has gone
                }
            }
        }).start();
    }

    @Override
    public String toString() {
        // mArgs may be null, in which case only the path is shown.
        if (null == mArgs) {
            return mBinPath;
        }
        return mBinPath + " " + mArgs;
    }

    /**
     * Tries to start the process.
     *
     * @return true if we were able to start mBinPath false if an exception occurred or
     *         the operation timed out.
     */
    public synchronized boolean StartProcess() {
        // A Thread can be started only once. Calling this again after run has ended throws
        // IllegalThreadStateException, which is caught below and reported as false.
        boolean result = false;
        synchronized (mOpResult) {
            if (this.isAlive()) {
                AppLog.logDebugMessage(
                        AppLog.Severity.DBG_WARN, ENTITY_NAME, 
                        "StartProcess invoked when ProcessMonitorThread is already active for " +
                                mBinPath);
                result = true;
            }
            else {
                try {
                    start();
                    // On a timeout the thread keeps running and may still start the process after
                    // StartProcess has returned false.
                    mOpResult.wait(PROCESS_START_TIMEOUT_MILLISECONDS);
                } catch (InterruptedException e) {
                    AppLog.logDebugMessage(
                            AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "Unexpected InterruptedException in StartProcess", e);
                    return result;
                } catch (Exception e) {
                    AppLog.logDebugMessage(
                            AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "Unexpected Exception in StartProcess", e);
                    return result;
                }
                if (mOpResult.isEmpty()) {
                    AppLog.logDebugMessage(
                            AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                            "No result from starting process");
                }
                else {
                    // At most one value is ever added, because only the first spawn attempt
                    // reports a result.
                    result = (Boolean) mOpResult.removeLast();
                }
            }
        }
        return result;
    }

    /**
     * Tries to kill the process if it has not already been stopped.
     *
     * @return True if killing the process was a success false if an exception occurred.
     */
    public synchronized boolean RequestKillProcess() {
        boolean result = true;
        if (this.isAlive()) {
            synchronized (mShutdownLock) {
                // The flag is set before the interrupt so the loop still exits when the interrupt
                // lands outside waitFor.
                mShutdownRequested = true;
            }
            try {
                this.interrupt();
                // Waits for run to finish, including the 1.5 s kill delay for each listed name.
                // Because this method is synchronized, StartProcess blocks meanwhile.
                this.join();
            } catch (InterruptedException e) {
                AppLog.logDebugMessage(
                        AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Unexpected InterruptionException in RequestKillProcess", e);
                result = false;
            } catch (Exception e) {
                AppLog.logDebugMessage(
                            AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "Unexpected Exception in RequestKillProcess", e);
                result = false;
            }
        }
        return result;
    }

    /**
     * Run method for this thread.
     * DO NOT CALL DIRECTLY.
     */
    @Override
    public void run() {
        if (mProcessKillNameList.size() > 0) {
            killAllProcesses();
        }
        File binaryFile;
        // An absolute path is used as given. A relative path is resolved against the working
        // directory.
        if(mBinPath.startsWith(File.separator)) {
            binaryFile = new File(mBinPath);
        }
        else {
            binaryFile = new File(mWorkingDirectory.getAbsolutePath() 
                    + File.separator + mBinPath);
        }
        try {
            // An IOException here is only logged and the launch continues. An interrupt returns
            // before any spawn, so no result is posted and StartProcess times out.
            FileUtils.SetExecutable(binaryFile.getAbsolutePath(), true);
        } catch (IOException e) {
            AppLog.logDebugMessage(
                    AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Failed to set executable: " + binaryFile.getAbsolutePath(), e);
        } catch (InterruptedException e) {
            // process aborted
            AppLog.logDebugMessage(
                    AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Process launch interrupted before starting.");
            return;
        }
        boolean isFirstAttempt = true;
        boolean breakNow = false;
        // run until stopped or shutdown is requested
        while (!breakNow && !isShutdownRequested()) {
            // backoff and respawn determination logic
            if (MAX_CONSECUTIVE_START_SPAM_ATTEMPTS == mConsecutiveStartSpamAttempt) {
                AppLog.logDebugMessage(
                        AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                        "max start attempts reached for process " + mProcess);
                mCallback.OnProcessStopped(this);
                break;
            }

            // spawn the executable, as root if requested
            final long lastStartTimeMs = System.currentTimeMillis();
            try {
                if (!mStartAsRoot) {
                    mProcess = Runtime.getRuntime().exec(
                            binaryFile.getAbsolutePath() + (null == mArgs ? "" : " " + mArgs), getEnv(),
                            mWorkingDirectory);
                }
                else {
                    mProcess = Prerequisites.launchProcessAsRoot(
                            binaryFile.getAbsolutePath(), mArgs, getEnv(), mWorkingDirectory);
                }
            } catch (IOException e) {
                AppLog.logDebugMessage(
                        AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                        "Unexpected IOException", e);
                mProcess = null;
            }
            // Only the first attempt reports to StartProcess. A later spawn failure just ends the
            // loop.
            if (isFirstAttempt) {
                isFirstAttempt = false;
                setOpResult(null != mProcess);
            }
            // determine if the exec suceeded.
            if (null == mProcess) {
                //return to a safe state
                AppLog.logDebugMessage(
                        AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                        "Failed to start process " + mBinPath);
                break;
            }
            else {
                drain(mProcess.getInputStream());
                drain(mProcess.getErrorStream());
                mCallback.OnProcessStarted(this);
                try {
                    // The interrupt from RequestKillProcess normally arrives here.
                    mProcess.waitFor();

                    if (mRestartOnCrash) {
                        // process has closed, try again
                        mProcess.destroy();
                        mCallback.OnProcessRestarting(this);
                        final long currrentTimeMs = System.currentTimeMillis();
                        final long numMsToSpawn = currrentTimeMs - lastStartTimeMs;
    
                        // For example, a run lasting 4 s adds to the count, while a run lasting 6
                        // s resets it to 0.
                        if (numMsToSpawn < START_SPAM_THRESHOLD_MS) {
                            mConsecutiveStartSpamAttempt += 1;
                            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                                "consecutive start attempt: " + mConsecutiveStartSpamAttempt);
                        }
                        else {
                            mConsecutiveStartSpamAttempt = 0;
                        }
                    }
                    // no restart wanted, stop monitoring
                    else {
                        mCallback.OnProcessStopped(this);
                        mProcess.destroy();
                        mProcess = null;
                        breakNow = true;
                    }
                } catch (InterruptedException e) {
                    // killAllProcesses returns false for an empty list or for any failed kill. In
                    // that case the child handle is destroyed directly; with root this is the su
                    // shell.
                    if(!killAllProcesses()) {
                        mProcess.destroy();
                    }
                    mProcess = null;
                    mCallback.OnProcessStopped(this);
                    breakNow = true;
                }
            }
        }
    }

    /**
     * Determines if termination has been requested by whoever manages us.
     *
     * @return True if shutdown has been requested false otherwise.
     */
    private boolean isShutdownRequested() {
        // Uses the same lock as the write in RequestKillProcess, so this thread sees the change.
        synchronized (mShutdownLock) {
            return mShutdownRequested;
        }
    }
}
