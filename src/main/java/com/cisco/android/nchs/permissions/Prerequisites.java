package com.cisco.android.nchs.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Attempts to determine if the application has necessary privileges to
 * allow the VPN client to function as expected. 
 * 
 * There are currently 4 methods by which this utility will attempt to gain
 * sufficient access, checked in this order:
 *   1) Universal method, through the CISCO_VPN_ACCESS permission.
 *   2) Android patch method, providing access to private native permissions.
 *   3) Root access, gained through su (rooted package only).
 *   4) AVF package, on API level 14 and above.
 * 
 * The public facing interfaces of this class are thread safe, but this class should NOT be
 * expected to check if su still has 'proper' access. It only checks for the existence
 * of su once and caches whether it granted root access.
 * 
 * The intended order of steps:
 * 1) Call CheckPrerequisites (required) to determine the available permissions.
 * 2) Call haveRootAccess (optional) to check for verified root access. This throws
 *    if CheckPrerequisites has not been invoked.
 */
public final class Prerequisites {

    private static final String UNIVERSAL_PERMISSION =
            "com.cisco.permission.CISCO_VPN_ACCESS";
    public static final String AVF_PACKAGE =
            "com.cisco.anyconnect.vpn.android.avf";
    public static final String MOTOROLA_PACKAGE =
            "com.cisco.anyconnect.vpn.android.motorola";
    public static final String LENOVO_PACKAGE =
            "com.cisco.anyconnect.vpn.android.lenovo";
    public static final String HTC_PACKAGE =
            "com.cisco.anyconnect.vpn.android.htc";
    public static final String SAMSUNG_LEGACY_PACKAGE =
            "com.cisco.anyconnect.vpn.android";
    public static final String SAMSUNG_PACKAGE =
            "com.cisco.anyconnect.vpn.android.samsung";
    public static final String ROOTED_PACKAGE =
            "com.cisco.anyconnect.vpn.android.rooted";
    public static final String UNIVERSAL_PACKAGE =
            "com.cisco.anyconnect.vpn.android.universal";

    /**
     * getCode gives a one-byte value from 0 to 5 per constant. UNKNOWN means the check has not
     * been computed yet.
     */
    public static enum Permissions {
        HAVE_PERMISSIONS_PATCH(0x00),   
        HAVE_PERMISSIONS_UNIVERSAL(0x01),    
        HAVE_ROOT_PRIVS(0x02),
        HAVE_AVF_PRIVS(0x03),
        NO_PRIVS((byte) 0x04),
        UNKNOWN((byte) 0x05);
        
        /**
         * Only the low 8 bits are kept. Every constant here fits, so no value wraps.
         */
        Permissions(int code) {
            mCode = (byte) (code & 0xFF);
        }

        public byte getCode() {
            return mCode;
        }

        byte mCode;
    }
    
    /**
     * AVF is only supported on APIs 14 and up.
     */
    private static final int ICE_CREAM_SANDWICH_API_LEVEL = 14;
    private static final Object suCheckLock = new Object();
    /**
     * Sentinel for "su probe never ran". Once a time is stored, root access is never re-probed.
     */
    private static final long NO_SU_CHECK_YET = -1;
    private static long lastSuCheckTimeMillis = NO_SU_CHECK_YET;
    private static boolean lastSuCheckResult = false;
    private static final String ENTITY_NAME = "Prerequisites";
    
    private static boolean isRootedPackage = false;
    private static Permissions permissionCheckResult = Permissions.UNKNOWN;

    private Prerequisites() {
    }

    // Public facing methods

    /**
     * Determines which kind of privileges are available. The result is computed
     * once and cached.
     * 
     * @param context Android context required to retrieve permissions.
     * @return the available permissions, or NO_PRIVS if none were found.
     */
    public static synchronized Permissions CheckPrerequisites(final Context context) {
        // Only the first call does any work. Every later call returns this cached value, including
        // NO_PRIVS.
        if(Permissions.UNKNOWN != permissionCheckResult) {
            return permissionCheckResult;
        }
        // check for the universal OS support
        permissionCheckResult = Permissions.NO_PRIVS;
        // The NO_PRIVS assignment above provides the fallback result. It also lifts UNKNOWN, which
        // haveRootAccess requires or it throws.
        if (havePermissionsUniversal(context)) {
            permissionCheckResult = Permissions.HAVE_PERMISSIONS_UNIVERSAL;
        }
        // some of the designated OEM devices work via patches
        // only try if universal is not working
        if (Permissions.NO_PRIVS == permissionCheckResult) {
            if (Prerequisites.havePermissionsPatch(context)) {
                permissionCheckResult = Permissions.HAVE_PERMISSIONS_PATCH;
            }
        }

        // we only want to check for root if we have to
        isRootedPackage = ROOTED_PACKAGE.equals(context.getPackageName());

        // isRootedPackage must be assigned before this call. For any other package, haveRootAccess
        // returns false without running su.
        if(Permissions.NO_PRIVS == permissionCheckResult) {
            if(haveRootAccess()) {
                permissionCheckResult = Permissions.HAVE_ROOT_PRIVS;
            }
        }
        
        // check for AVF packages
        if (Permissions.NO_PRIVS == permissionCheckResult) {
            if (haveAVF(context)) {
                permissionCheckResult = Permissions.HAVE_AVF_PRIVS;
            }
        }
        
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                "Permissions available:  " + permissionCheckResult.toString());
        return permissionCheckResult;
    }

    /**
     * Check if we can move forward with the AVF bin
     *
     * @param context The invoking context
     * @return true if we have access to the AVF bin
     */
    public static boolean haveAVF(final Context context) {
        // Both conditions must hold. For example, the AVF package on API level 13 returns false.
        return AVF_PACKAGE.equals(context.getPackageName())
                && Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH_API_LEVEL;
    }

    /**
     * See if the universal permission is enabled.
     *
     * @param context The context we are running under.
     * @return True if universal permission is granted, false otherwise.
     */
    private static boolean havePermissionsUniversal(final Context context) {
        final int universalPerm = context.getPackageManager()
                .checkPermission(UNIVERSAL_PERMISSION, context.getPackageName());
        return universalPerm == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns a process that is approprietly located with a varient of su
     * This process is not ready to execute the binary.
     * 
     * This process must be killed via Process.destroy().
     * @return a Process su enabled, or null if it could not be achieved
     */
    public static Process getRootEnabledProcess() {
        // Returns null for every package except the rooted one. It throws IllegalStateException if
        // CheckPrerequisites has not run yet.
        if (haveRootAccess()) {
            // /system/bin is tried before /system/xbin, and the first su that exists is launched.
            final String PATH_TO_SU[] = { "/system/bin/", "/system/xbin/" };
            for (String digit : PATH_TO_SU) {
                final String execPath = digit + "su";
                final File f = new File(execPath);
                if (f.exists()) {
                    try {
                        final Process su =
                            Runtime.getRuntime().exec(execPath);
                        if (null == su) {
                            AppLog.logDebugMessage(
                                    AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                                    "Launching su failed");
                            return null;
                        }
                        return su;
                    } catch (IOException e) {
                        AppLog.logDebugMessage(
                                AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "IOException thrown when trying to get root process", e);
                        return null;
                    }
                }
            }
        } else {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                    "System does not have root privs, cannot get root process");
        }
        return null;
    }
    
    /**
     * Execute binary as root.
     * @param binaryPath executable
     * @param args executable arguments
     * @param environment new env variables to add (can supply null)
     * @param workingDir working directory (can supply null)
     * @return process handle if executing as root succeeded or null otherwise.
     */
    public static Process launchProcessAsRoot(
            String binaryPath, String args, String[] environment, File workingDir ) {
        Process rootProcess = getRootEnabledProcess();
        if (null == rootProcess) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                    "Could not execute process as root");
            return null;
        }
        try {
            DataOutputStream os = new DataOutputStream(rootProcess.getOutputStream());
            if (null != environment) {
                for (String s : environment) {
                    // Each entry is sent as "export NAME=value" on its own line, so an entry must
                    // not contain a newline.
                    os.writeBytes("export " + s + "\n");
                }
            }
            if (null != workingDir) {
                os.writeBytes("cd " + workingDir.getAbsolutePath() + "\n");
            }
            // The command line is parsed by the su shell, so spaces and quoting in binaryPath and
            // args follow shell rules.
            String cmdStr = binaryPath;
            if(args != null) {
                cmdStr += " " + args;
            }
            os.writeBytes(cmdStr + "\n");
            os.flush();
            // Closing stdin makes the shell exit once the command returns, so the returned Process
            // ends when the command does.
            os.close();
            try {
                // exitValue throws while the shell is still running. Only an exit that has already
                // happened with a nonzero code counts as failure, and a quick exit with code 0
                // still returns the process.
                int exitValue = rootProcess.exitValue();
                if (0 != exitValue) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                            ENTITY_NAME, "exit value was an error code");
                    rootProcess = null;
                }
            } catch (IllegalThreadStateException e) {
                // process is still running, which is expected
            }
        } catch (IOException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                    "IOException when trying to run process as root " + binaryPath + " " + args);
            rootProcess.destroy();
            rootProcess = null;
        }
        return rootProcess;
    }

    /**
     * Check for any of the designated OEM patches applied to check permissions.
     *
     * @param context The context we are running under.
     * @return True if at least one of the associated OEM permission sets is granted, false otherwise.
     */
    private static boolean havePermissionsPatch(final Context context) {
        // The UID for the system runtime environment
        final int ANDROID_SYSTEM_UID = 1000;
        boolean permPatchExists = false;
        // Patch permissions are queried only under uid 1000. Any other uid returns false without
        // querying.
        if (android.os.Process.myUid() == ANDROID_SYSTEM_UID) {
            // Verify that the DNAR patch is applied
            int vpnPerm = context.getPackageManager().checkPermission(
                            "android.permission.VPN", context.getPackageName());
            int netAdminPerm = context.getPackageManager().checkPermission(
                            "android.permission.NET_ADMIN", context.getPackageName());
            int netRawPerm = context.getPackageManager().checkPermission(
                            "android.permission.NET_RAW", context.getPackageName());

            // A set counts only when all three of its permissions are granted. The sets are tried
            // in order and the first complete set wins.
            if (vpnPerm == PackageManager.PERMISSION_GRANTED
                    && netAdminPerm == PackageManager.PERMISSION_GRANTED
                    && netRawPerm == PackageManager.PERMISSION_GRANTED) {
                permPatchExists = true;
            } else {

                // Verify that the CTS patch is applied
                vpnPerm = context.getPackageManager().checkPermission(
                                        "cisco.permission.VPN", context.getPackageName());
                netAdminPerm = context.getPackageManager().checkPermission(
                                        "cisco.permission.NET_ADMIN", context.getPackageName());
                netRawPerm = context.getPackageManager().checkPermission(
                                       "cisco.permission.NET_RAW", context.getPackageName());

                if (vpnPerm == PackageManager.PERMISSION_GRANTED
                        && netAdminPerm == PackageManager.PERMISSION_GRANTED
                        && netRawPerm == PackageManager.PERMISSION_GRANTED) {
                    permPatchExists = true;
                } else {

                    // Verify that the Samsung patch is applied
                    final int samsungModifyRoutePerm =
                            context.getPackageManager().checkPermission(
                               "android.permission.SAMSUNG_MODIFY_ROUTE",
                               context.getPackageName());

                    final int samsungModifyIptablePerm =
                            context.getPackageManager().checkPermission(
                               "android.permission.SAMSUNG_MODIFY_IPTABLES",
                               context.getPackageName());

                    final int samsungTunTapPerm =
                            context.getPackageManager().checkPermission(
                               "android.permission.SAMSUNG_TUNTAP",
                               context.getPackageName());
                    if (samsungModifyRoutePerm == PackageManager.PERMISSION_GRANTED
                            && samsungModifyIptablePerm == PackageManager.PERMISSION_GRANTED
                            && samsungTunTapPerm == PackageManager.PERMISSION_GRANTED) {
                        permPatchExists = true;
                    }
                }
            }
        } // myUid check
        return permPatchExists;
    }

    /**
     * Determines if this application has root permissions.
     * 
     * The check runs su and executes 'id' once; the result is cached for later calls.
     * 
     * @return true if we can successfully launch processes that gain root access.
     */
    public static boolean haveRootAccess() {
        // The whole check, su probe included, runs under suCheckLock. Concurrent callers wait
        // until the first probe finishes and then receive the cached result.
        synchronized (suCheckLock) {
            // CheckPrerequisites sets the result to NO_PRIVS before it calls this method, so this
            // throws only when CheckPrerequisites has never started.
            if (Permissions.UNKNOWN == permissionCheckResult) {
                throw new IllegalStateException("CheckPrerequisites not invoked");
            }
            // only the rooted package may use root access
            if (!isRootedPackage) {
                return false;
            }
    
            /*
             * The lock avoids running many su checks concurrently.
             * 
             * lastSuCheckTimeMillis and lastSuCheckResult are only modified
             * in this method.
             */
            
            if (NO_SU_CHECK_YET == lastSuCheckTimeMillis) {
                boolean doesHaveRootPermissions = false;
                // check standard su binary locations
                final String PATH_TO_SU[] = { "/system/bin/", "/system/xbin/" };
                // The loop stops at the first path whose id output shows uid 0. When neither path
                // exists, the result stays false.
                for (final String digit : PATH_TO_SU) {
                    final String possibleUPSPath = digit + "su";
                    final File pathToUPS = new File(possibleUPSPath);
                    if (pathToUPS.exists()) {
        
                        try {
                            Process suProcess =
                                Runtime.getRuntime().exec(possibleUPSPath);
        
                            if (null == suProcess) {
                                AppLog.logDebugMessage(
                                     AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                                     "Launching su failed");
                                doesHaveRootPermissions = false;
                            } else {
                                final int BUFFER_SIZE = 1024;
                                final PrintStream stdin =
                                        new PrintStream(suProcess.getOutputStream());
                                final BufferedReader mBuffer =
                                        new BufferedReader(new InputStreamReader(
                                                suProcess.getInputStream()), BUFFER_SIZE);
                                // Sends one "id" command and reads a single line. readLine blocks
                                // until su writes a line or closes its output, and suCheckLock
                                // stays held the whole time.
                                stdin.println("id");
                                stdin.flush();
                                final String output;
                                try {
                                    output = mBuffer.readLine();
                                } finally {
                                    // Only the first output line is examined, so su is destroyed as
                                    // soon as that line arrives.
                                    suProcess.destroy();
                                }
                                if (null == output) {
                                    AppLog.logDebugMessage(
                                            AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                                            "Failed to execute id in su process.");
                                    doesHaveRootPermissions = false;
                                } else if (output.matches(".*uid\\s*=\\s*0.*")) { //aka id == 0
                                    AppLog.logDebugMessage(
                                            AppLog.Severity.DBG_TRACE, ENTITY_NAME, 
                                            "Have root access.");
                                    doesHaveRootPermissions = true;
                                    break;
                                } else {
                                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                                            "output of 'id': " + output);
                                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                                            possibleUPSPath + "exists, but cannot gain root privs");
                                    doesHaveRootPermissions = false;
                                }
                            }
                        } catch (IOException e) {
                            AppLog.logDebugMessage(
                                    AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                    "IOException thrown");
                            doesHaveRootPermissions = false;
                        }
                    }
                }
                // The result is cached even when it is false or an IOException occurred. Later
                // calls only compare the time against NO_SU_CHECK_YET, so the probe never runs
                // again.
                lastSuCheckResult = doesHaveRootPermissions;
                lastSuCheckTimeMillis = System.currentTimeMillis();
                return doesHaveRootPermissions;
            } 
            else {
                return lastSuCheckResult;
            }
        }
    }
}
