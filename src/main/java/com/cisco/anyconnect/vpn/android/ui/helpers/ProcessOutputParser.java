/*
 * Runs an external command and streams its standard output to a subclass in batches. run executes
 * the command on this thread and starts a second reader thread that filters each line through
 * includeLine into mStringBuffer. This thread then loops in readProcessOutput, handing the
 * buffered lines to onNewContent. The mStopped flag, guarded by mStopLock, ends that loop, and
 * setStop lets only the first of the reader thread or destroy call onComplete. The object is a
 * Thread, so it is started once, and destroy can be called from another thread to kill the
 * process.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public abstract class ProcessOutputParser extends Thread
{
    private static final String ENTITY_NAME = "ProcessOutputParser";
    /**
     * Character buffer size for the BufferedReader over the process output.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * The command words joined with trailing spaces; used in log messages and returned by
     * getPrettyCommand.
     */
    private String   mPrettyCommand;
    private Process  mProcess;
    private String[] mCommand;
    /**
     * Shared between the reader thread, which appends, and sendUpdate, which drains it; both lock
     * on the list itself.
     */
    private ArrayList<String> mStringBuffer;
    private BufferedReader mBuffer;
    private Thread mProcessReaderThread;
    /**
     * Zero means no sleeping, so readProcessOutput calls sendUpdate back to back.
     */
    private int mUpdateIntervalMillis = 0;
    private final Object mStopLock = new Object();
    /**
     * Set once and never cleared, so a stopped parser cannot run again.
     */
    private boolean mStopped = false;

    // Using this constructor, onNewContent() is invoked whenever there is new content
    //    from the process.
    public ProcessOutputParser(String[] command, int updateIntervalMillis)
    {
        // A null command array throws here when iterated. For example, {"ls", "-l"} gives "ls -l "
        // with a trailing space.
        mCommand = command;
        StringBuilder sb = new StringBuilder();
        for(String s : mCommand)
        {
            sb.append(s + " ");
        }
        mPrettyCommand = sb.toString();

        mStringBuffer = new ArrayList<String>();

        // A zero or negative interval leaves the field at 0, which selects the no-sleep loop.
        if(0 < updateIntervalMillis)
        {
            mUpdateIntervalMillis = updateIntervalMillis;
        }
    }

    /**
     * Called on the reader thread for every line; returning false drops that line.
     */
    public abstract boolean includeLine(String s);
    /**
     * Called on the parser thread with a fresh copy of the batch, never with an empty list.
     */
    public abstract void onNewContent(ArrayList<String> newLines);
    /**
     * Called once, by whichever of the reader thread or destroy stops the parser first.
     */
    public abstract void onComplete();


    public String getPrettyCommand()
    {
        return mPrettyCommand;
    }

    @Override
    public void run()
    {
        if(isStopped())
        {
            throw new IllegalAccessError("Cannot access a stopped ProcessOutputParser");
        }
        try
        {
            mProcess = Runtime.getRuntime().exec(mCommand);
            mBuffer = new BufferedReader(new InputStreamReader(mProcess.getInputStream()), BUFFER_SIZE);

            // Reads until readLine returns null, which means the process closed its output.
            // Reaching the end or an error sets the stop flag, which ends readProcessOutput, and
            // reports onComplete unless destroy has already stopped the parser.
            mProcessReaderThread = new Thread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            try
                                            {
                                                String line = mBuffer.readLine();
                                                while(null != line)
                                                {
                                                    if(includeLine(line))
                                                    {
                                                        synchronized(mStringBuffer)
                                                        {
                                                            mStringBuffer.add(line);
                                                        }
                                                    }
                                                    line = mBuffer.readLine();
                                                }
                                            }
                                            catch(IOException ex)
                                            {
                                                if(null != mProcess)
                                                {
                                                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,"Caught IOException in ProcessOutputParser for command: " + mPrettyCommand, ex);
                                                }
                                            }
                                            finally
                                            {
                                                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Stopping process reading for command: " + mPrettyCommand);

                                                if(null != mBuffer)
                                                {
                                                    try
                                                    {
                                                        mBuffer.close();
                                                    }
                                                    catch (IOException e)
                                                    {
                                                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not close the buffer for command: " + mPrettyCommand);
                                                    }
                                                }
                                        
                                                if(setStop())
                                                {
                                                    onComplete();
                                                }
                                            }

                                        }
                                    }
                                );

            mProcessReaderThread.start();
        }
        catch (IOException e)
        {
            // If exec fails, the method logs and returns with the stop flag still unset, and
            // onComplete is not called.
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Could not open process for command: " + mPrettyCommand);
            return;
        }

        // Blocks this thread until the reader thread or destroy sets the stop flag.
        readProcessOutput();
    }

    private void readProcessOutput()
    {
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Starting to read from Process: " + mPrettyCommand);
        while(!isStopped())
        {
            if(0 < mUpdateIntervalMillis)
            {
                try
                {
                    // An interrupt from destroy ends the sleep early and skips this send; the loop
                    // then sees the stop flag and exits.
                    Thread.sleep(mUpdateIntervalMillis);
                    sendUpdate();
                }
                catch(java.lang.InterruptedException ex)
                {
                    //do nothing
                }
            }
            else
            {
                sendUpdate();
            }
        }
    }

    private boolean isStopped()
    {
        synchronized(mStopLock)
        {
            return mStopped;
        }
    }
    /**
     * @return true if this call stopped the parser, false if it had stopped already
     */
    private boolean setStop()
    {
        synchronized(mStopLock)
        {
            boolean wasStopped = mStopped;
            mStopped = true;
            return !wasStopped;
        }
    }

    /**
     * Synchronized with sendUpdate, so it waits for any batch being delivered. It does nothing
     * before run has started the process or after the parser has stopped.
     */
    public synchronized void destroy()
    {
        if(isStopped())
        {
            //NOP
            return;
        }
        if(null == mProcess)
        {
            //NOP
            return;
        }
        // The stop flag is set first, so the loop in readProcessOutput ends and the reader
        // thread's finally block does not repeat onComplete.
        boolean stoppedHere = setStop();
        // Killing the process ends its output, which lets the reader thread's blocked readLine
        // return.
        mProcess.destroy();
        if(stoppedHere)
        {
            onComplete();
        }
        // Wakes the parser thread if it is sleeping between updates.
        interrupt();
        try
        {
            mBuffer.close();
        }
        catch (IOException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected IOException when closing shared buffer.");
        }

        try
        {
            // Waits for the reader thread's finally block, so no more lines are added once destroy
            // returns.
            mProcessReaderThread.join();
        }
        catch (InterruptedException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected InterruptedException when joining internal thread.");
        }
    }

    /**
     * Holds the list lock across the copy and the clear, so the reader thread cannot append in
     * between; lines that arrive meanwhile wait and go into the next batch. For example, with
     * three lines buffered, onNewContent gets a three-line copy and the list is emptied.
     */
    private synchronized void sendUpdate()
    {
        synchronized(mStringBuffer)
        {
            if(0 < mStringBuffer.size())
            {
                onNewContent(new ArrayList<String>(mStringBuffer)); //pass a copy of mStringBuffer to avoid concurrent modification exceptions
                mStringBuffer.clear();
            }
        }
    }


}
