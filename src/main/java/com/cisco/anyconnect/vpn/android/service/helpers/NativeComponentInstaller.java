/*
 * Installs native components through a bound INetworkComponentHostService and reports the outcome
 * to an IInstallNativeComponentsCB. InstallNativeComponents reports the start, then starts and
 * binds the service. When the binding connects, installNativeComponents runs checks for device
 * support and device info, uninstalls any existing component, copies helper binaries, and copies
 * an archive and signature from assets into the files dir. An AsyncTask then asks the service to
 * install those files and records a version property. Every reported outcome passes through
 * returnResult, which deletes the copied files, unbinds, broadcasts on success and calls
 * InstallEndCB; the static helpers compare the packaged version string with the one stored on the
 * service.
 */
package com.cisco.anyconnect.vpn.android.service.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.StringBuilderParcel;
import com.cisco.android.nchs.io.FileUtils;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the state of one install attempt: the callback, the bound service, the running task and
 * the copied file paths. The binding callback, the background task and cleanup all share this
 * state.
 */
public class NativeComponentInstaller {
    private static final String ENTITY_NAME = "NativeComponentInstaller";
    
    /**
     * ASYNC_COMPLETION stays internal: the connection callback only logs it, and the task later
     * reports the real result. Task results other than SUCCESS, DEVICE_NOT_SUPPORTED and
     * ERROR_TIMED_OUT are reported as ERROR.
     */
    public enum ReturnCode {
        SUCCESS, ASYNC_COMPLETION, DEVICE_NOT_SUPPORTED, DEVICE_INFO_NOT_AVAILABLE, ERROR, ERROR_ACCESS_DATA, ERROR_TIMED_OUT
    }
    
    private IInstallNativeComponentsCB mCB;
    private Context mContext;
    private INetworkComponentHostService mNCHService;
    /**
     * Kept so cancelInstall can cancel the task, and so a new install task is not started while
     * one is still pending or running.
     */
    private AsyncTask<String, Void, ReturnCode> mInstallerTask;
    /**
     * Both paths stay null until the asset copy succeeds. They become the task's two arguments,
     * and cleanup deletes the files they name.
     */
    private String mNativeComponentArchivePath = null;  
    private String mNativeComponentSignaturePath = null;
    
    /**
     * Only stores its arguments; nothing starts until InstallNativeComponents is called.
     */
    public NativeComponentInstaller(Context ctx, IInstallNativeComponentsCB cb) {
        mContext = ctx;
        mCB = cb;
    }
    
    /**
     * InstallStartCB fires before any binding attempt. A caller therefore sees the start before
     * the matching InstallEndCB, even when startService or bindService fails and returnResult runs
     * inside this call.
     */
    public void InstallNativeComponents() {
    	mCB.InstallStartCB(UITranslator.getString(R.string.installing_components));
        startAndBindNCHS();
    }
    
    private void startAndBindNCHS() {

        // The service is started and bound with an implicit intent whose action is the interface's
        // class name. A null ComponentName means the service could not be started, so ERROR is
        // reported without binding.
        final ComponentName serviceName = mContext.startService(new Intent(INetworkComponentHostService.class.getName()));
        if (serviceName == null) {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to start NCHS service");
            returnResult(ReturnCode.ERROR);
        } else {
            // BIND_AUTO_CREATE binds and creates the service if needed. When bindService returns
            // true, the rest of the install continues in mNCHSConnection.onServiceConnected rather
            // than here.
            boolean status = mContext.bindService(new Intent(INetworkComponentHostService.class.getName()), mNCHSConnection, Context.BIND_AUTO_CREATE);
            if (status == false) {
            	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to bind to NCHS service");
                returnResult(ReturnCode.ERROR);
            }
        }
    }
	
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mNCHSConnection = new ServiceConnection() {
        // Converts the binder to the service interface and runs the synchronous phase.
        // DEVICE_NOT_SUPPORTED, DEVICE_INFO_NOT_AVAILABLE and ERROR_ACCESS_DATA are reported
        // unchanged, and any other non-async code is reported as ERROR.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AppLog.logDebugBuildFunctionEntry(ENTITY_NAME,"onServiceConnected");
            mNCHService = INetworkComponentHostService.Stub.asInterface(service);
            if (mNCHService == null) {
            	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Stub.asInterface() failed.");
                returnResult(ReturnCode.ERROR);
            } else {
                ReturnCode result = installNativeComponents();
                if (ReturnCode.ASYNC_COMPLETION == result) {
                	AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Install completing asynchronously by InstallNativeComponentTask.");
                } else if (ReturnCode.DEVICE_NOT_SUPPORTED == result) {
                	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Device not supported.");
                    returnResult(result);
                } else if (ReturnCode.DEVICE_INFO_NOT_AVAILABLE == result) {
                	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "No device info available");
                    returnResult(result);
                } else if (ReturnCode.ERROR_ACCESS_DATA == result) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Cannot access app data.");
                    returnResult(result);
                }
                else {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to install native component.");
                    returnResult(ReturnCode.ERROR);
                }
            }
        }

        // returnResult runs before mNCHService is cleared. Its cleanup therefore still sees a
        // non-null service and attempts unbindService.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            AppLog.logDebugBuildFunctionEntry(ENTITY_NAME,"onServiceDisconnected");
            returnResult(ReturnCode.ERROR);
            mNCHService = null;
        }
    };

    /**
     * Runs its steps in a fixed order: device support, device info, uninstall of any existing
     * component, binary copy, asset copy, then the background task. Any failing step returns at
     * once, so nothing after it is copied or started.
     */
    private ReturnCode installNativeComponents() {
        ReturnCode code;
        // Both codes start as RESULT_OPERATION_ERROR, and getComponentNCHSRC is reused across the
        // checks. If IsNetworkComponentInstalled throws, the variable still holds
        // RESULT_OPERATION_COMPLETED from the device-info check, so an uninstall is still
        // attempted.
        NCHSReturnCode uninstComponentNCHSRC = NCHSReturnCode.RESULT_OPERATION_ERROR;
        NCHSReturnCode getComponentNCHSRC = NCHSReturnCode.RESULT_OPERATION_ERROR;
        
        /* check if the host platform is supported */
        try {
            getComponentNCHSRC = mNCHService.IsDeviceSupported().getCode();
            if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != getComponentNCHSRC) {
            	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported");
            	return ReturnCode.DEVICE_NOT_SUPPORTED;
            }
        }
        catch (RemoteException e) {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Remote Exception occurred in NCHS aidl call.", e);
        	return ReturnCode.ERROR;
        }
        
        /* check if device identifier is available */
        try {
            // Unlike the support check, a RemoteException here yields DEVICE_INFO_NOT_AVAILABLE
            // rather than ERROR, and a negative answer is not logged.
            getComponentNCHSRC = mNCHService.IsDeviceInfoAvailable().getCode();
            if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != getComponentNCHSRC) {
            	return ReturnCode.DEVICE_INFO_NOT_AVAILABLE;
            }
        }
        catch (RemoteException e) {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "got exception trying to determine device info presence", e);
        	return ReturnCode.DEVICE_INFO_NOT_AVAILABLE;
        }
        
        /* if network component is already installed, uninstall it */
        try{
            getComponentNCHSRC = mNCHService.IsNetworkComponentInstalled(mContext.getPackageName()).getCode();
        }
        catch(RemoteException e){
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Remote Exception occurred in NCHS aidl call.", e);
        }
        // Only RESULT_OPERATION_FAILED skips the uninstall; every other code, including error
        // codes, leads to an uninstall attempt.
        if (!(getComponentNCHSRC.equals(NCHSReturnCode.RESULT_OPERATION_FAILED))) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Uninstalling AnyConnect native components");        
            try{
                uninstComponentNCHSRC = mNCHService.UninstallNetworkComponent(mContext.getPackageName()).getCode();
            }
            catch(RemoteException e){
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Remote Exception occurred in NCHS aidl call.", e);
            }
            finally{
                // An uninstall failure counts only when the query returned COMPLETED or
                // ACCESS_APP_DATA. For example, query ACCESS_APP_DATA with uninstall ERROR gives
                // ERROR_ACCESS_DATA. Query COMPLETED with an uninstall that throws leaves the
                // uninstall code at RESULT_OPERATION_ERROR, which gives ERROR. Any other query
                // code lets the install continue.
                if ((getComponentNCHSRC.equals(NCHSReturnCode.RESULT_OPERATION_COMPLETED) || getComponentNCHSRC.equals(NCHSReturnCode.RESULT_OPERATION_ACCESS_APP_DATA)) && (!uninstComponentNCHSRC.equals(NCHSReturnCode.RESULT_OPERATION_COMPLETED))) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Uninstall of native component failed.");
                    return ((NCHSReturnCode.RESULT_OPERATION_ACCESS_APP_DATA == getComponentNCHSRC) ||
                            (NCHSReturnCode.RESULT_OPERATION_ACCESS_APP_DATA == uninstComponentNCHSRC)) ? ReturnCode.ERROR_ACCESS_DATA : ReturnCode.ERROR;
                    
                }                    
            }
        }
        
        try {
            // Any exception from copying or marking the binaries, checked or not, ends the attempt
            // with ERROR before any asset is copied.
            installBinaries(new String[] {"busybox", "start_component"});
        } catch (Exception e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to install binaries", e);
            return ReturnCode.ERROR;
        }
        
        // Copy the network component package and signature files from assets to files dir.
        try {
            // Asset paths start with the ABI prefix; for example, on an x86 device the archive is
            // read from x86/NativeComponentArchives/vpnagentd/ and lands in the files dir under
            // its bare file name.
            mNativeComponentArchivePath = copyAssetToFilesDir(getArchPath() + "NativeComponentArchives/vpnagentd/" + "anyconnect_native_component.zip");
            mNativeComponentSignaturePath = copyAssetToFilesDir(getArchPath() + "NativeComponentArchives/vpnagentd/" + "anyconnect_native_component.sign");
        } catch (IOException e) {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to copy native component file.", e);
            return ReturnCode.ERROR;
        }                
        
        // copyAssetToFilesDir returns null when closing a stream fails, so a null path here means
        // the copy could not be completed.
        if ((mNativeComponentArchivePath != null) && (mNativeComponentSignaturePath != null)) {
            // A new task starts only if none exists or the last one was cancelled or finished.
            // ASYNC_COMPLETION is returned either way, so the result comes from whichever task is
            // running.
            if (mInstallerTask == null || mInstallerTask.isCancelled() ||
            		(AsyncTask.Status.FINISHED == mInstallerTask.getStatus())) {
                
                mInstallerTask = new InstallNativeComponentTask().execute(new String[] { mNativeComponentArchivePath, mNativeComponentSignaturePath });
                code = ReturnCode.ASYNC_COMPLETION;
            } else {
            	// An install task is already pending or running.
                code = ReturnCode.ASYNC_COMPLETION;
            }
        } else {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to copy native component file.");
            code = ReturnCode.ERROR;
        }
        
        return code;
        
    }

    /**
     * Does nothing before a task exists, for example while binding. cancel(true) may interrupt
     * doInBackground, and a cancelled task runs onCancelled instead of onPostExecute, so
     * InstallEndCB is not called for that task.
     */
    public void cancelInstall() {
        if (mInstallerTask != null) {
            boolean stat = mInstallerTask.cancel(true);
            if (stat) {
            	AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Cancelled Native Component Install.");
            }
        }
    }

    /**
     * Keeps only the name after the last slash, so "x86/dir/a.sign" becomes the files dir path
     * plus "/a.sign". The file is created world-readable, and its absolute path is what the
     * service later receives. Errors while opening or copying propagate as IOException; a null
     * source gives null.
     */
    private String copyAssetToFilesDir(String srcFile) throws IOException, FileNotFoundException {
        InputStream in = null;
        OutputStream out = null;
        String dstFile = null;

        if(srcFile == null) {
            return null;
        }        
        
        String fileName = srcFile.substring(srcFile.lastIndexOf("/")+1);
        dstFile = mContext.getFilesDir().getAbsolutePath() + "/" + fileName;
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Copying " + srcFile + " to " + dstFile);
        try {
            in = mContext.getAssets().open(srcFile);
            out = mContext.openFileOutput(fileName,Context.MODE_WORLD_READABLE);
            copyFile(in, out);
        } finally {
            // Closes the input first, then flushes and closes the output. An IOException while
            // closing becomes a null return, which the caller treats as a failed copy.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, e.getMessage());
                return null;
            }
        }
        return dstFile;
    }

    /**
     * Copies in 1 KiB chunks until read returns -1. It returns true only when the end of the input
     * is reached, and false if a write throws IndexOutOfBoundsException.
     */
    private boolean copyFile(InputStream src, OutputStream dst)
            throws IOException {
        boolean copied = false;
        byte[] buffer = new byte[1024]; // 1K
        int bytesRead;

        for (;;) {
            bytesRead = src.read(buffer);
            if (bytesRead == -1) {
                copied = true;
                break;
            }
            try {
                dst.write(buffer, 0, bytesRead);
            } catch (IndexOutOfBoundsException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "OutputStream.write failed.", e);
                break;
            }            
        }
        return copied;
    }
    
    /**
     * Cleanup runs first for every code, so the temporary files are deleted and the service
     * unbound before the caller hears the result. Only SUCCESS sends the completion broadcast, and
     * every code reaches InstallEndCB.
     */
    private void returnResult(ReturnCode rc) {
        
        cleanup();
        
        if (ReturnCode.SUCCESS == rc) {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Succesfully installed necessary components");
            
            // Broadcast the response to any interested parties.
            Intent intent = new Intent("com.cisco.anyconnect.vpn.android.ACTION_APP_INSTALL_COMPLETE");
            mContext.sendBroadcast(intent);
        }
        mCB.InstallEndCB(rc);
    }

    private void installBinaries(String[] binaryNames) throws IOException,
            InterruptedException {
        // Each name is copied from "<abi>/bin/<name>" in assets to the same name in the bin dir
        // and marked executable; for example, armeabi/bin/busybox becomes <binDir>/busybox.
        File binDir = Globals.GetBinDir(mContext);
        for (String file : binaryNames) {
            String srcAssetsPath = getArchPath() + "bin" + File.separator + file;
            String destPath = binDir.toString() + File.separator + file;
            FileUtils.CopyFileFromAssets(mContext, srcAssetsPath, destPath);
            FileUtils.SetExecutable(destPath, true);
        }
    }

    /**
     * The async task responsible for installing anyconnect native component.
     */
    private class InstallNativeComponentTask extends
            AsyncTask<String, Void, ReturnCode> {
        /**
         * Runs off the main thread with exactly two arguments, archive path then signature path.
         * The service receives the package name, both paths and this process's uid.
         */
        @Override
        protected ReturnCode doInBackground(String... params) {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, 
                    "Installing AnyConnect native components");
            ReturnCode code = ReturnCode.ERROR;
            if (2 != params.length) {
            	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid number of arguments");
                code = ReturnCode.ERROR;
            } else {
                String NativeComponentArchivePath = params[0];
                String NativeComponentSignaturePath = params[1];
                NCHSReturnCode statusCode;
                try {
                    statusCode = mNCHService.InstallNetworkComponent(
                        mContext.getPackageName(),
                        NativeComponentArchivePath,
                        NativeComponentSignaturePath, 
                        android.os.Process.myUid()).getCode();
                } catch (RemoteException e) {
                	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Remote Exception occurred in NCHS aidl call.", e);
                    return ReturnCode.ERROR;
                }
                
                // Maps the service's install code: RESULT_PRECONDITIONS_NOT_MET becomes
                // DEVICE_NOT_SUPPORTED, a timeout becomes ERROR_TIMED_OUT, and anything other than
                // COMPLETED becomes ERROR.
                if (statusCode.equals(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET)) {
                	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Device not supported.");
                    code = ReturnCode.DEVICE_NOT_SUPPORTED;
                } else if (statusCode
                        .equals(NCHSReturnCode.RESULT_OPERATION_TIMED_OUT)) {
                	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "InstallNetworkComponent timed out.");
                    code = ReturnCode.ERROR_TIMED_OUT;
                } else if (!statusCode.equals(NCHSReturnCode.RESULT_OPERATION_COMPLETED)) {
                	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "InstallNetworkComponent failed. NCHSReturnCode: " + statusCode.name());
                    code = ReturnCode.ERROR;
                }
                else{                    
                    // After a successful install, the build version string is stored under
                    // "vpnagentver", the property UpdateNeeded reads back. If the resource is
                    // missing, getString throws before statusCode is reassigned. statusCode then
                    // still holds COMPLETED from the install, and the result is SUCCESS without
                    // the property being set.
                    try {
                        String ver = mContext.getString(R.string.cvc_build_ver);
                        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Set native component version: " + ver);
                        statusCode = mNCHService.SetNetworkComponentProperty(
                            mContext.getPackageName(),
                            "vpnagentver",
                            ver).getCode();                        
                    }
                    catch (RemoteException e) {
                    	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Remote Exception occurred in NCHS aidl call.", e);
                        return ReturnCode.ERROR;
                    }
                    catch (Resources.NotFoundException e) {
                    	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid string id.", e);
                    }
                    code = (!statusCode.equals(NCHSReturnCode.RESULT_OPERATION_COMPLETED)) ? ReturnCode.ERROR : ReturnCode.SUCCESS;
                }
            }
            return code;
        }

        /**
         * Deletes the copied files and unbinds, but does not call returnResult, so no end callback
         * or broadcast follows a cancellation.
         */
        @Override
        protected void onCancelled() {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Native component install cancelled.");
            cleanup();
        }

        /**
         * Runs on the main thread with doInBackground's result; every branch ends in returnResult,
         * so a finished task always reports through InstallEndCB.
         */
        @Override
        protected void onPostExecute(ReturnCode result) {
            switch (result) {
                case SUCCESS:
                	AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Successfully installed native components.");
                    returnResult(result);
                    break;
                case DEVICE_NOT_SUPPORTED:
                	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Device not supported.");
                    returnResult(result);
                    break;
                case ERROR_TIMED_OUT:
                	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Operation timed out");
                    returnResult(result);
                    break;
                default:
                	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to install native component.");
                    returnResult(ReturnCode.ERROR);
                    break;
            }
        }
    }

    /**
     * Called on every reported result and on cancellation. The paths are not reset afterwards, so
     * a later call tries to delete the same files again. Delete results are ignored, and a
     * SecurityException is only logged.
     */
    private void cleanup() {
        try {
            if (mNativeComponentArchivePath != null) {
                File archiveFile = new File(mNativeComponentArchivePath);
                archiveFile.delete();
            }
            if (mNativeComponentSignaturePath != null) {
            	File signatureFile = new File(mNativeComponentSignaturePath);
            	signatureFile.delete();
            }
        } catch (SecurityException e) {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Delete not allowed.", e);
        }

        // An unbind is attempted only once a service interface exists. An
        // IllegalArgumentException, raised when the connection is not bound, is logged instead of
        // propagating.
        if (mNCHService != null) {
            try {
                mContext.unbindService(mNCHSConnection);
            } catch (IllegalArgumentException e) {
            	AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Not bound to NCHS.", e);
            }
        }
    }
    
    /**
     * Compare the available native component version with the installed one.
     * @param nchs the NCHS service
     * @param packageName the package to get the installed version for
     * @param availableVersion the available version string; null is treated as an error.
     * @return boolean stating whether an update is needed.
     */
    public static boolean UpdateNeeded(INetworkComponentHostService nchs, String packageName, String availableVersion) {
        // Reads the "vpnagentver" property into a StringBuilderParcel and compares it as an exact
        // string. For example, available "1.3" against installed "1.2" or an empty string gives
        // true. A null available version or a RemoteException gives false.
        boolean needed = false;
        if (availableVersion == null) {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected null availableVersion string");
        } else {        
            // Get the version of the native component which is installed
            StringBuilderParcel installedVersionBuilder = new StringBuilderParcel();
            final String installedVersion;
            try {
                nchs.GetNetworkComponentProperty(packageName,"vpnagentver",installedVersionBuilder);
                installedVersion = installedVersionBuilder.getStringBuilder().toString();
            } catch (RemoteException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,"Remote Exception occurred in NCHS aidl call.", e);
                return needed;
            }

        	AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "AnyConnect native component available version: " + availableVersion +
                    " installed version: " + installedVersion);        
            if (!availableVersion.equals(installedVersion)) {
                needed = true;
            }
        }
        return needed;
    }
    
    /**
     * Reads the same resource that the install task stores as "vpnagentver". It returns null when
     * the resource is missing, which UpdateNeeded treats as no update needed.
     */
    public static final String getAvailableBuildVersion(Context context) {
        String availableVersion = null;
        try {
            availableVersion = context.getResources().getString(R.string.cvc_build_ver);
        } catch (Resources.NotFoundException e) {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid string id.", e);
        }
        return availableVersion;
    }
    
    /**
     * Chooses the asset prefix used by every asset path. An ABI equal to "x86" in any case gives
     * "x86/", and any ABI starting with "armeabi", such as "armeabi-v7a", gives "armeabi/".
     * Anything else, such as "x86_64" or "arm64-v8a", falls back to "armeabi/" and logs an error.
     */
    private static final String getArchPath () {
        String abi = Build.CPU_ABI;
        String archPath;
        if (abi.equalsIgnoreCase("x86")) {
            archPath = "x86" + File.separator;
        }
        else if (abi.startsWith("armeabi")) {
            archPath = "armeabi" + File.separator;
        }
        else {
            // unknown ABI; fall back to armeabi
            archPath = "armeabi" + File.separator;
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid architecture: " + abi);
        }
        return archPath;
    }
}
