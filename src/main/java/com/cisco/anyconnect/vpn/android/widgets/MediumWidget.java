/*
 * Extends the small connect-button widget with two text labels, one for the active connection name
 * and one for the VPN state or connected time, plus a tappable stats area. Each broadcast goes
 * first through the superclass onReceive, which calls back into this class's initContext, initGui
 * and updateWidget. It then goes through this class's own handling of connection and stats
 * updates. The static fields keep the latest name, stats and list between broadcasts, so any later
 * event can redraw them. initContext must run before initGui, and initGui before any label update,
 * because every update method reads the label ids that initGui picks.
 */
package com.cisco.anyconnect.vpn.android.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.VPNState;
import com.cisco.anyconnect.vpn.jni.VPNStats;

public class MediumWidget extends SmallWidget {

    protected static final String ENTITY_NAME = "MediumWidget";

    /**
     * String resource id of the text shown when no active connection is given; set in initContext
     * and read when an UPDATE_ACTIVE_CONNECTION broadcast has no ActiveConnection extra.
     */
    protected int mNoActiveText;

    // Used to store latest active connection name; needed if state update comes before active connection update
    protected static String msLastActiveConnectionName;

    // Cache of the latest stats
    protected static VPNStats msLastStats;

    /**
     * Latest connection names taken from the ConnList extra; replaced whole on each
     * UPDATE_ACTIVE_CONNECTION broadcast, and null if that extra is absent.
     */
    protected static String[] msLastConnectionList;

    /**
     * Names longer than this are cut to their first 27 characters plus "...", so a shortened name
     * is exactly 30 characters long.
     */
    protected static final int ACTIVE_CONNECTION_MAX_LENGTH = 30;

    // Label ids; chosen in initGui depending on orientation
    protected int mlblActiveConnection;

    /**
     * View id of the label that shows a localized status string, or "Connected - " followed by the
     * connected time once stats arrive.
     */
    protected int mlblState;

    /**
     * Fixed in the constructor, unlike the two labels, because the stats container does not depend
     * on orientation.
     */
    protected int mlblstatsContainer;

    /**
     * Taken from the context in initContext; updateWidget reads the status strings from it, so
     * initContext must run first.
     */
    protected Resources mRes;

    public MediumWidget() {
        super();
        this.mlblstatsContainer = R.id.widget_rl_stats_container;
    }

    /**
     * Writes the cached name into the active connection label of every placed medium widget. It
     * reads mlblActiveConnection, so initGui must already have chosen the label for the current
     * orientation.
     */
    protected void handleActiveConnectionUpdate() {
        int[] allAppWidgetIds = mAppWidgetMgr.getAppWidgetIds(mWidgetName);
        for (int appWidgetId : allAppWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), mWidgetLayout);
            remoteViews.setTextViewText(mlblActiveConnection, msLastActiveConnectionName);
            mAppWidgetMgr.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * The label changes only when the cached stats report the state "Connected". For any other
     * state each widget still receives a RemoteViews, but that RemoteViews sets no text.
     */
    public void handleStatsUpdate() {
        // Null here means the last UPDATE_STATS broadcast carried no VpnStats extra, because the
        // cache is assigned straight from getParcelableExtra.
        if (msLastStats == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null stats");
        } else {
            int[] allAppWidgetIds = mAppWidgetMgr.getAppWidgetIds(mWidgetName);
            for (int appWidgetId : allAppWidgetIds) {
                RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), mWidgetLayout);

                // We only want to show the stats if we're in connected state.
                // Stats will get cached and can be displayed when the state changes.
                if (msLastStats.state.equals("Connected")) {
                    remoteViews.setTextViewText(mlblState, msLastStats.state + " - " + msLastStats.timeConnected);
                }
                mAppWidgetMgr.updateAppWidget(appWidgetId, remoteViews);
            }
        }
    }

    /**
     * Uses the medium drawables and layout, and a ComponentName for MediumWidget, so
     * getAppWidgetIds returns only medium widget instances and never the small ones.
     */
    @Override
    protected void initContext(Context context) {
        mContext = context;
        this.mAppWidgetMgr = AppWidgetManager.getInstance(mContext);
        this.mWidgetName = new ComponentName(mContext, MediumWidget.class);
        mConnectButton = R.drawable.widget_med_button_conn_xml;
        mDisconnectButton = R.drawable.widget_med_button_disc_xml;
        mChangeStateButton = R.drawable.widget_med_button_change_state_xml;

        mNoActiveText = R.string.default_widget_no_active_connection;

        mWidgetLayout = R.layout.widget_medium;

        mRes = context.getResources();
    }

    /**
     * Chooses between the portrait and landscape label pairs from the display orientation and
     * makes only the chosen pair visible. It also attaches the show-connections click to the stats
     * container. The chosen ids are stored in fields that every later label update writes to.
     */
    @Override
    protected void initGui() {
        // Get orientation
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int[] appWidgetIds = mAppWidgetMgr.getAppWidgetIds(mWidgetName);
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), mWidgetLayout);

            if (1 == display.getOrientation() || 3 == display.getOrientation()) {
                // Rotated by 90 or 270 degrees: use the landscape labels
                mlblActiveConnection = R.id.widget_tv_active_conn_landscape;
                mlblState = R.id.widget_tv_state_landscape;
                remoteViews.setViewVisibility(R.id.widget_tv_active_conn, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.widget_tv_state, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.widget_tv_active_conn_landscape, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_tv_state_landscape, View.VISIBLE);
            } else {
                // Portrait is the default
                mlblActiveConnection = R.id.widget_tv_active_conn;
                mlblState = R.id.widget_tv_state;
                remoteViews.setViewVisibility(R.id.widget_tv_active_conn, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_tv_state, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_tv_active_conn_landscape, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.widget_tv_state_landscape, View.INVISIBLE);
            }

            // Clicking the stats area shows the connection list
            PendingIntent service = Util.CreateShowConnectionsIntent(mContext);
            // The same PendingIntent is created for each widget, so tapping the stats area of any
            // widget sends ACTION_WIDGET_SHOW_CONNECTIONS to VpnService.
            remoteViews.setOnClickPendingIntent(this.mlblstatsContainer, service);
            mAppWidgetMgr.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Runs the two initialisers in the order the update methods need: resources and widget ids
     * first, then the orientation-dependent labels.
     */
    protected void initWidget(Context context) {
        this.initContext(context);
        this.initGui();
    }

    /**
     * An early return inside the superclass onReceive ends only that call, so this method still
     * goes on to the connection and stats handling below.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // This will initialize context, etc.
        super.onReceive(context, intent);

        // Initialises again after the superclass handling, so the label ids match the current
        // orientation before the labels below are written.
        initWidget(context);

        // If the intent is to update the active connection and list, update the labels and store the new list
        if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.UPDATE_ACTIVE_CONNECTION")) {
            // Send down the new text; without an active connection, show the "no active connection" text.
            VpnConnection activeConnection = (VpnConnection) intent.getParcelableExtra("ActiveConnection");

            // A null active connection gives the localized "no active connection" text; otherwise
            // the connection's own name is used.
            msLastActiveConnectionName = (activeConnection == null)
                    ? UITranslator.getString(context.getResources().getString(this.mNoActiveText))
                    : activeConnection.GetName();


            // Example: a 40-character name becomes its first 27 characters plus "...", which is 30
            // characters. A name of exactly 30 characters is kept as it is.
            if (msLastActiveConnectionName.length() > ACTIVE_CONNECTION_MAX_LENGTH) {
                msLastActiveConnectionName = msLastActiveConnectionName.substring(0, 27) + "...";
            }

            // Store the new list
            msLastConnectionList = intent.getStringArrayExtra("ConnList");
        } else if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.UPDATE_STATS")) {
            // Stats updated, grap the latest
            msLastStats = (VPNStats) intent.getParcelableExtra("VpnStats");
            // Draws the new stats at once; if they are not in the connected state, they stay
            // cached until a later stats broadcast.
            this.handleStatsUpdate();
        }

        // Stays null until the first UPDATE_ACTIVE_CONNECTION arrives. After that, the name is
        // rewritten on every broadcast, including state, stats and progress broadcasts.
        if (msLastActiveConnectionName != null) {
            this.handleActiveConnectionUpdate();
        }
    }

    /**
     * The superclass call first sets the button image and click for the new state. This loop then
     * sets the label clicks and the state text for each widget.
     */
    @Override
    protected void updateWidget(VPNState toggleState) {
        super.updateWidget(toggleState);

        int[] allAppWidgetIds = mAppWidgetMgr.getAppWidgetIds(mWidgetName);
        for (int appWidgetId : allAppWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), mWidgetLayout);
            // A null state is the first-placement default: the button and both labels open
            // ConnectionActivity, and the name label invites the user to launch the app.
            if (toggleState == null) {
                // Set default image and behavior
                remoteViews.setImageViewResource(R.id.widget_b_connect, mDisconnectButton);
                remoteViews.setOnClickPendingIntent(R.id.widget_b_connect, Util.CreateIntitializeAnyConnectIntent(mContext));
                remoteViews.setOnClickPendingIntent(mlblActiveConnection, Util.CreateIntitializeAnyConnectIntent(mContext));
                remoteViews.setOnClickPendingIntent(mlblState, Util.CreateIntitializeAnyConnectIntent(mContext));

                remoteViews.setTextViewText(mlblActiveConnection, UITranslator.getString(mRes.getString(R.string.click_to_launch_anyconnect)));
            } else {
                // Once a real state is known, tapping either label sends the show-connections
                // request to VpnService instead of opening the activity.
                remoteViews.setOnClickPendingIntent(mlblActiveConnection, Util.CreateShowConnectionsIntent(mContext));
                remoteViews.setOnClickPendingIntent(mlblState, Util.CreateShowConnectionsIntent(mContext));

                switch (toggleState) {
                    case CONNECTING:
                        remoteViews.setTextViewText(mlblState, UITranslator.getString(mRes.getString(R.string.status_connecting)));

                        break;
                    case CONNECTED:
                        // No information about connection time, so can't display stats here;
                        // Wait for stats to come in

                        break;
                    case DISCONNECTED:
                        remoteViews.setTextViewText(mlblState, UITranslator.getString(mRes.getString(R.string.status_disconnected)));

                        break;
                    case DISCONNECTING:
                        remoteViews.setTextViewText(mlblState, UITranslator.getString(mRes.getString(R.string.status_disconnecting)));

                        break;
                    case RECONNECTING:
                        remoteViews.setTextViewText(mlblState, UITranslator.getString(mRes.getString(R.string.status_reconnecting)));

                        break;
                    // OPENPAUSED gets only a label change here; the base updateWidget has no case
                    // for it, so the button is left as it was.
                    case OPENPAUSED:
                        remoteViews.setTextViewText(mlblState, UITranslator.getString(mRes.getString(R.string.status_paused)));
                        break;
                    default:
                        break;
                }
            }
            mAppWidgetMgr.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
