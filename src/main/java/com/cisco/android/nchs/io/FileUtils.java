package com.cisco.android.nchs.io;

import android.content.Context;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils
{
    /**
     * Throws so that even reflective construction fails; the class holds only static helpers.
     */
    private FileUtils()
    {
        throw new IllegalAccessError("this class should not be isntantiated");
    }

    private static final String ENTITY_NAME = "FileUtils";
    private static final int BUFFER_SIZE = 4096;
    /**
     * Directories searched in this order; the first one that contains chmod is used.
     */
    private static final String[] DEFAULT_SYSTEM_PATHS = 
    {
        "/system/bin",
        "/sbin",
        "/vendor/bin",
        "/system/xbin"
    };

    /**
     * Tries to get the full path to the chmod tool on this device.
     * 
     * @return
     *         The system's chmod tool path
     * @throws FileNotFoundException
     *             if chmod tool couldn't be found
     */
    private static String getSystemChmodPath() throws FileNotFoundException
    {
        File chmodFile;
        for (String defaultPaths : DEFAULT_SYSTEM_PATHS)
        {
            chmodFile = new File(defaultPaths, "chmod");
            if (chmodFile.exists())
            {
                return chmodFile.toString();
            }
        }
        throw new FileNotFoundException("Can't find chmod tool on device");
    }

    /**
     * Loops until read() returns -1 and writes only the count actually read, since a read may
     * return fewer than BUFFER_SIZE bytes. Neither stream is flushed or closed here.
     */
    public static void CopyStreams(InputStream srcStream, OutputStream destStream) throws IOException
    {
        byte[] data = new byte[BUFFER_SIZE];
        int read;
        while ((read = srcStream.read(data, 0, BUFFER_SIZE)) != -1)
        {
            destStream.write(data, 0, read);
        }
    }

    /**
     * Copies file srcPath from assets/ to the destPath on the device
     * 
     * @param context
     *            Context in order to access the assets
     * @param srcPath
     *            Source file inside the assets
     * @param destPath
     *            Output file on the device
     */
    public static void CopyFileFromAssets(Context context, String srcPath, String destPath) throws IOException
    {
        // Validate input
        if (srcPath == null || destPath == null)
        {
            throw new IllegalArgumentException();
        }

        InputStream srcStream = null;
        OutputStream destStream = null;
        try
        {
            srcStream = context.getAssets().open(srcPath);

            destStream = new FileOutputStream(destPath);
            CopyStreams(srcStream, destStream);
        } finally
        {
            // The destination is flushed and closed before the source. An exception thrown here
            // leaves finally and replaces any exception from the try block.
            if (destStream != null)
            {
                destStream.flush();
                destStream.close();
            }
            if (srcStream != null)
            {
                srcStream.close();
            }
        }
    }

    /**
     * Executes a chmod to make the specified file executable. Throws IOException
     * on failure.
     * 
     * @param filePath
     * @param ownerOnly
     *            If true, make the file executable only for the owner.
     *            Otherwise, make it executable for anyone.
     */
    public static void SetExecutable(String filePath, boolean ownerOnly) throws IOException, InterruptedException
    {
        if (filePath == null)
        {
            throw new IllegalArgumentException();
        }

        try
        {
            // see in which path we can find the chmod tool
            String chmod = getSystemChmodPath();

            // exec(String) splits the command on whitespace, so the mode becomes its own argument.
            // Mode 700 gives only the owner read, write and execute; 711 also lets group and
            // others execute.
            chmod += ownerOnly ? "  700" : " 711";

            // Execute chmod
            Process process = Runtime.getRuntime().exec(chmod + " " + filePath);
            try
            {
                // Only exit status 0 counts as success.
                boolean stat = waitForProcessToFinish(process);
                if(!stat)
                {
                    throw new IOException("chmod failed");
                }
            } finally
            {
                process.getOutputStream().close();
                process.getInputStream().close();
                process.getErrorStream().close();
                process.destroy();
            }
        } catch (FileNotFoundException ex)
        {
            // can't find the path to chmod on the device
            throw new IOException("can't find chmod tool to set file permissions");
        }
    }

    private static boolean waitForProcessToFinish(Process process) throws InterruptedException
    {
        try
        {
            // Blocks until chmod exits. A nonzero exit returns false instead of throwing.
            return process.waitFor() == 0;
        } catch (InterruptedException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "waitForKillToFinish unexpected InterruptedException");
            // Kills the child before rethrowing, so an interrupted wait does not leave chmod
            // running. The interrupt still reaches the caller.
            process.destroy();
            throw e;
        }
    }
}
