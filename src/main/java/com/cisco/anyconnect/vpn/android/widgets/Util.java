/*
 * Static helpers that build the intents the widgets attach to their views or send straight away.
 * Most target VpnService with a widget action; one opens ConnectionActivity, and one carries no
 * target at all. Every PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT. Intents are
 * told apart only by Intent.filterEquals (action, data, type, class, categories), and an equal
 * intent replaces the extras of an earlier one.
 */
package com.cisco.anyconnect.vpn.android.widgets;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cisco.anyconnect.vpn.android.service.VpnService;
import com.cisco.anyconnect.vpn.android.ui.ConnectionActivity;

/**
 * Package-private with a private constructor, so it is used only through its static methods inside
 * the widgets package.
 */
class Util {
    private Util() {
    }

    /**
     * true gives ACTION_WIDGET_CONNECT and false gives ACTION_WIDGET_DISCONNECT. SmallWidget
     * passes false in the connected state and true in the disconnected state.
     */
    static PendingIntent CreateConnectControlIntent(Context context, boolean connect) {
        Intent connectVPNIntent = new Intent();
        connectVPNIntent.setClass(context, VpnService.class);
        connectVPNIntent.setAction(connect ? "com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_CONNECT"
                : "com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_DISCONNECT");
        return PendingIntent.getService(context, 0, connectVPNIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Starts the service directly instead of returning a PendingIntent. It is called when a widget
     * is added and when the app reports install complete.
     */
    static void NotifyNewInstance(Context context) {
        Intent newWidgetIntent = new Intent();
        newWidgetIntent.setClass(context, VpnService.class);
        newWidgetIntent.setAction("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_NEW_INSTANCE");
        context.startService(newWidgetIntent);
    }

    static PendingIntent CreateShowConnectionsIntent(Context context) {
        Intent showConnectionsIntent = new Intent();
        showConnectionsIntent.setClass(context, VpnService.class);
        showConnectionsIntent.setAction("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_SHOW_CONNECTIONS");

        return PendingIntent.getService(context, 0, showConnectionsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The wrapped Intent names no class and no action; SmallWidget uses the result as a do-nothing
     * click during state transitions.
     */
    static PendingIntent CreateEmptyIntent(Context context) {
        Intent emptyIntent = new Intent();
        PendingIntent ServiceIntent = PendingIntent.getService(context, 0, emptyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return ServiceIntent;
    }

    static PendingIntent CreateSetActiveAndConnectIntent(Context context, String connectionName, String connectionUuid) {
        Intent setActiveAndConnectIntent = new Intent();
        setActiveAndConnectIntent.setClass(context, VpnService.class);

        // Setting the type to the uuid makes intents for different connections differ under
        // filterEquals. Because the request code is always 0, this stops one connection's
        // PendingIntent from overwriting another's name extra.
        setActiveAndConnectIntent.setType(connectionUuid);
        setActiveAndConnectIntent.setAction("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_CHANGE_ACTIVE_AND_CONNECT");
        setActiveAndConnectIntent.putExtra("ACTION_WIDGET_CHANGE_ACTIVE_KEY_ACTIVECONN", connectionName);
        PendingIntent ServiceIntent = PendingIntent.getService(context, 0, setActiveAndConnectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return ServiceIntent;
    }

    /**
     * The only helper that targets an activity; it is used as the first-placement click before any
     * state has arrived from the service.
     */
    static PendingIntent CreateIntitializeAnyConnectIntent(Context context) {
        Intent initializeAnyConnectIntent = new Intent();
        initializeAnyConnectIntent.setClass(context, ConnectionActivity.class);
        return PendingIntent.getActivity(context, 0, initializeAnyConnectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
