package com.cisco.android.nchs.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Starts NetworkComponentHostService on boot if the boot launch setting allows it.
 */

public class BootCompleteReceiver extends BroadcastReceiver {

    private static final String ENTITY_NAME = "NetworkComponentHostService";

    @Override
    public void onReceive(Context context, Intent bootIntent) {

        // Honour the launch at bootup setting stored in the files directory.
        boolean bLaunch = NetworkComponentHostService.GetLaunchAtBootup(context.getFilesDir()
                .getAbsolutePath());
        
        // Only a stored setting of false stops the launch. In every other case the receiver starts
        // the service.
        if (bLaunch == false) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                    "not launching NCHS due to boot launch setting");
        } else {
            // An explicit intent names the service class, so the start reaches this package's
            // component.
            Intent nchsIntent = new Intent(context, NetworkComponentHostService.class);
            context.startService(nchsIntent);
        }
    }
    
}
