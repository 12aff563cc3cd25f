/*
 * Broadcast receiver that reads the NetworkInfo extra from an incoming Intent and logs its type.
 * It starts VpnService with the MMS_INTERFACE_UP action only when Prerequisites.haveAVF is false
 * and the network is connected with the MMS type code. An Intent without the extra is logged and
 * ignored, and every other type or state only produces the log line.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.service.VpnService;
import com.cisco.anyconnect.vpn.android.util.AppLog;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    private static final String ENTITY_NAME = "NetworkChangeReceiver";

    // Code corresponding to a mobile MMS connection for use in a NetworkInfo object.
    private static final int TYPE_MOBILE_MMS = 2;

    // Code corresponding to a mobile HIPRI connection for use in a NetworkInfo object.
    private static final int TYPE_MOBILE_HIPRI = 5;

    private static String getNetworkTypeString(final int networkType)
    {
        // Maps only the two type codes declared above to names. For example, 5 gives "Mobile
        // HIPRI", while 0 or any other code keeps the default text.
        String type_str = "Unknown Interface Type";

        switch(networkType)
        {
        case TYPE_MOBILE_MMS:
            type_str = "Mobile MMS";
            break;
        case TYPE_MOBILE_HIPRI:
            type_str = "Mobile HIPRI";
            break;
        }
        return type_str;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Without this extra there is nothing to check, so the method logs and returns without
        // contacting the service.
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

        if(null == networkInfo)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "NetworkInfo is null.");
            return;
        }

        NetworkInfo.State state = networkInfo.getState();
        int type = networkInfo.getType();

        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "network info type=" + getNetworkTypeString(type) + " id=" + type);

        // The service is told only when haveAVF is false and the state is CONNECTED; any other
        // state sends no Intent, whatever the type.
        if((!Prerequisites.haveAVF(context)) && (NetworkInfo.State.CONNECTED == state))
        {
            //Tell Service to Bring up the interface.
            if(TYPE_MOBILE_MMS == type)
            {
                // The Intent names its class explicitly and carries a custom action string, and
                // startService delivers it to VpnService whether or not that service is already
                // running.
                Intent toService = new Intent();
                toService.setClass(context, VpnService.class);
                toService.setAction("com.cisco.anyconnect.vpn.android.service.MMS_INTERFACE_UP");
                context.startService(toService);
            }
        }
    }
}
