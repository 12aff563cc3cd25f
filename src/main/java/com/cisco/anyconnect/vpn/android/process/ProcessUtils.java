/*
 * Runs shell commands as child processes, either through Runtime.exec or as root through
 * Prerequisites, and collects their standard output into a StringBuilder or a file before
 * returning the exit code. Failures to launch, read or wait are wrapped in the checked
 * ProcessLaunchException, while null inputs throw IllegalArgumentException before anything starts.
 * KillPid builds a kill command for a pid, runs it through the same path, and logs failures
 * instead of throwing.
 */
package com.cisco.anyconnect.vpn.android.process;

import android.content.Context;

import com.cisco.android.nchs.io.FileUtils;
import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public final class ProcessUtils
{
   private static final String ENTITY_NAME = "ProcessUtils";
   
   /** The typical buffer size for I/O operations. */
   private static final int BUFFER_SIZE = 4096;

   /**
    * Throwing here stops even reflective construction from producing an instance; every member is
    * static.
    */
   private ProcessUtils() 
   {
      throw new IllegalAccessError("ProcessUtils cannot be instantiated");
   }

   /**
    * Run a process for the string <code>cmd</code> and capture the output <code>prog_output</code>.
    * Return the process exitValue().
    * 
    * @throws ProcessLaunchException if there is a failure.
    */
   public static int runCmd(final String cmd, StringBuilder prog_output) throws ProcessLaunchException
   {
      return runCmd(cmd, prog_output, false);
   }
   
   /**
    * Runs <code>cmd</code>, optionally as root, appending each line of its
    * output to <code>prog_output</code>, and returns the exit code.
    */
   public static int runCmd(final String cmd, StringBuilder prog_output, final boolean toRunAsRoot) throws ProcessLaunchException
   {
      // Checked before the try, so this IllegalArgumentException reaches the caller unwrapped
      // rather than as a ProcessLaunchException.
      if(cmd == null || prog_output == null) {
         throw new IllegalArgumentException("unexpected null input");  
      }
      
      Process process = null;
      
      try
      {
         if (toRunAsRoot) {
            process = Prerequisites.launchProcessAsRoot(cmd, null, null, null);
         } else {
            process = Runtime.getRuntime().exec(cmd);
         }
      } catch (Exception ex) {
         throw new ProcessLaunchException("failed to launch" + cmd, ex);
      }
      
      try
      {
         final BufferedReader stdoutReader =
               new BufferedReader(new InputStreamReader(process.getInputStream()),
                                  BUFFER_SIZE);
         
         String line = null;
         // Reads until end of stream and appends a newline after every line, so output lines a and
         // b become "a", newline, "b", newline; a process that prints nothing leaves prog_output
         // unchanged.
         do
         {
            line = stdoutReader.readLine();
            
            if (line != null)
            {
               prog_output.append(line);
               prog_output.append("\n");
            }
         }
         while (line != null);

         // waitFor runs only after the read loop, so the exit code is collected once stdout has
         // closed.
         return process.waitFor();
      } catch (Exception ex) {
         throw new ProcessLaunchException("failed to launch" + cmd, ex);
      } finally {
         // destroy runs on success and on failure alike, and only after the exit code has been
         // obtained or an exception raised.
         if (process != null) {
            process.destroy();
         }
      }
   }
   
   /** Copies the output of a process to the specified file. */
   public static int runCmd(final String cmd, File opStream)
      throws ProcessLaunchException
   {
      return runCmd(cmd, opStream, false);
   }
   
   /** Copies the output of a process to the specified file. */
   public static int runCmd(final String cmd, File opFile, final boolean toRunAsRoot)
      throws ProcessLaunchException
   {
      if(cmd == null || opFile == null) {
         throw new IllegalArgumentException("unexpected null input");  
      }
      
      OutputStream opStream = null;
      Process process = null;
      int ret = -1;
      
      try
      {
         if (toRunAsRoot)
            process = Prerequisites.launchProcessAsRoot(cmd, null, null, null);
         else
            process = Runtime.getRuntime().exec(cmd);
         opStream = new FileOutputStream(opFile);
         // Copies the process's stdout into the file until the stream ends, and only then waits
         // for the exit code.
         FileUtils.CopyStreams(process.getInputStream(), opStream);
         ret = process.waitFor();
      } catch (Exception ex) {
         throw new ProcessLaunchException("failed to launch" + cmd, ex);
      } finally {
         if(opStream != null) {
            // Errors from flush or close are swallowed, so they cannot replace the returned code
            // or an exception already thrown.
            try {
               // Needed to push to the underlying buffer.
               opStream.flush();
               opStream.close();
            }
            catch(Exception e) {}
         }
         if (process != null) {
            process.destroy();
         }
      }
      
      return ret;
   }
   
   /* sends single kill command to the given pid; as root when root access is available */
   public static void KillPid(Context ctx, int this_pid){
      
      // With pid 1234, the string passed to GetBusyBoxCmd is "kill 1234".
      String ans = Globals.GetBusyBoxCmd(ctx, "kill " + this_pid);
      
      try
      {
         final StringBuilder output = new StringBuilder();
         // Runs as root whenever Prerequisites reports root access, otherwise as the app's own
         // user. A non-zero exit is logged with the captured output, and a launch failure is
         // logged as well, so the caller never sees an error.
         final int ret_val = ProcessUtils.runCmd(ans, output, Prerequisites.haveRootAccess());
         if(ret_val != 0) 
         {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                  "Cmd: " + ans + " failed with ouput: " + output + " and ret code: " + ret_val);
         }
      }
      catch(ProcessLaunchException ex)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
               "Exception on running cmd: "+ ans, ex);
      }     
   }
   
   /**
    * A checked exception, so callers of runCmd must catch or declare it; the two-argument
    * constructor keeps the underlying cause.
    */
   public static class ProcessLaunchException extends Exception
   {
      private static final long serialVersionUID = 1L;

      public ProcessLaunchException(String error)
      {
         super(error);
      }
      
      public ProcessLaunchException(String error, Throwable e)
      {
         super(error, e);
      }
   }
}
