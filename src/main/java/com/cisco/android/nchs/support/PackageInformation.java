/*
 * Looks up the Linux uid that owns an installed package and writes it into an IPC reply as a
 * decimal string. On any lookup failure it sets an error code instead.
 */
package com.cisco.android.nchs.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.codes.NCHSArgumentTypeCode;
import com.cisco.android.nchs.ipc.ArgumentMapping;
import com.cisco.android.nchs.ipc.IPCReturnMessage;
import com.cisco.anyconnect.vpn.android.util.AppLog;

public final class PackageInformation {

    private static final String ENTITY_NAME = "PackageInformation";

    private Context mContext;

    public PackageInformation(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid null context");
        }
        mContext = context;
    }

    /**
     * Results go into the caller's returnMessage rather than a return value. The uid argument is
     * added only on success.
     */
    public void GetAppOwnerUserId(IPCReturnMessage returnMessage, String packageId) {
        try {
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(packageId, 0);
            returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.STRING, Integer.toString(appInfo.uid)));
        } catch (Exception ex) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                    "exception occurred while retrieving package information: " + ex.toString());
            // Any exception, including an unknown package name, leaves no argument in the reply
            // and returns before the completed code is set.
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
            return;
        }
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
    }

}
