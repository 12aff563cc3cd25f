/*
 * Drives a home-screen widget with a single connect/disconnect button that follows the VPN state.
 * onReceive turns state and connect-progress broadcasts into a VPNState kept in a static field,
 * then redraws through handleStateUpdate and updateWidget. onUpdate draws a default button and
 * asks VpnService to send current information. initContext and initGui are hooks that run before
 * any drawing; subclasses override them to swap resources and layout.
 */
package com.cisco.anyconnect.vpn.android.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.ConnectProgressState;
import com.cisco.anyconnect.vpn.android.service.StateInfo;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.VPNState;

public class SmallWidget extends AppWidgetProvider {

    protected static final String ENTITY_NAME = "SmallWidget";

    // Will be null until initialized and then will be the latest up-to-date state
    protected static VPNState msLastState;

    // Instance vars for subclasses
    protected Context mContext;
    /**
     * Set by initContext; every update method reads it, together with mWidgetName, to find the
     * widget ids to redraw.
     */
    protected AppWidgetManager mAppWidgetMgr;
    protected ComponentName mWidgetName;

    // Button Resources that change from widget to widget
    protected int mConnectButton;
    /**
     * Drawable shown while disconnected and as the first-placement default; mConnectButton is
     * shown while connected.
     */
    protected int mDisconnectButton;
    /**
     * Drawable shown during connecting, disconnecting and reconnecting, while the button's click
     * does nothing.
     */
    protected int mChangeStateButton;

    /**
     * Layout resource used to build each RemoteViews; a subclass replaces it in its initContext.
     */
    protected int mWidgetLayout;

    /**
     * Forwards only the six states listed; any other VPNState is dropped and the widgets keep
     * their current look. Because updateWidget is called virtually, a subclass override also
     * redraws its labels.
     */
    private void handleStateUpdate(VPNState newState) {
        if (newState == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null state");
        } else {
            if (VPNState.CONNECTED == newState) {
                updateWidget(VPNState.CONNECTED);
            } else if (VPNState.DISCONNECTED == newState) {
                updateWidget(VPNState.DISCONNECTED);
            } else if (VPNState.RECONNECTING == newState) {
                updateWidget(VPNState.RECONNECTING);
            } else if (VPNState.OPENPAUSED == newState) {
                updateWidget(VPNState.OPENPAUSED);
            } else if (VPNState.CONNECTING == newState) {
                updateWidget(VPNState.CONNECTING);
            } else if (VPNState.DISCONNECTING == newState) {
                updateWidget(VPNState.DISCONNECTING);
            }
        }
    }

    /**
     * Must run before updateWidget. The ComponentName names SmallWidget, so only small widget
     * instances are found and redrawn.
     */
    protected void initContext(Context context) {
        mContext = context;
        this.mAppWidgetMgr = AppWidgetManager.getInstance(mContext);
        this.mWidgetName = new ComponentName(mContext, SmallWidget.class);
        mConnectButton = R.drawable.widget_small_button_conn_xml;
        mDisconnectButton = R.drawable.widget_small_button_disc_xml;
        mChangeStateButton = R.drawable.widget_small_button_change_state_xml;

        mWidgetLayout = R.layout.widget_small;
    }

    protected void initGui() {
        // Right now, there's nothing for this widget to init; everything is done in update
    }

    /**
     * The context and GUI are set up again on every broadcast, because a separate receiver
     * instance can handle each one.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // This will re-init the widget every time
        super.onReceive(context, intent);

        initContext(context);
        initGui();

        if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.UPDATE_STATE")) {
            StateInfo stateInfo = (StateInfo) intent.getParcelableExtra("StateInfo");
            // Returns without a redraw, leaving the cached state unchanged.
            if (stateInfo == null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null stateInfo");
                return;
            }
            msLastState = stateInfo.getState();
        } else if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.UPDATE_CONNECT_IN_PROGRESS")) {
            // A null progress state skips the switch, and the widget is redrawn from the state
            // already cached.
            ConnectProgressState state = (ConnectProgressState) intent.getParcelableExtra("State");
            if (state != null) {
                switch (state) {
                    case Connecting:
                        msLastState = VPNState.CONNECTING;
                        break;
                    case Disconnecting:
                        msLastState = VPNState.DISCONNECTING;
                        break;
                    case NoAction:
                        // NoAction returns before the redraw at the end, so the widgets keep
                        // whatever they currently show.
                        return;
                    default:
                        break;
                }
            }
        } else if (intent.getAction().equals("com.cisco.anyconnect.vpn.android.ACTION_APP_INSTALL_COMPLETE")) {
            // If widgets are already placed, tell the service about them.
            int[] allAppWidgetIds = mAppWidgetMgr.getAppWidgetIds(mWidgetName);
            // Notifies the service only when at least one widget of this type is already on the
            // home screen.
            if (allAppWidgetIds.length != 0) {
                Util.NotifyNewInstance(context);
            }
            // Install completion changes no state, so the redraw at the end is skipped.
            return;
        }

        // If state not null, update widget
        if (msLastState != null)
            this.handleStateUpdate(msLastState);
    }

    /**
     * Draws the default launch button and then asks the service for current information. That
     * information arrives later as the state broadcasts handled in onReceive.
     */
    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // This will initialize context, GUI, etc.
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        initContext(context);
        initGui();

        // This is the default setup for the first time a widget is added; will update as soon as we get info from service
        updateWidget(null);

        // Tell the service that a new instance has been added, even if its the second or three instance
        Util.NotifyNewInstance(context);
    }

    /**
     * Rebuilds the button for every placed widget. In the connected state the button shows
     * mConnectButton and its click disconnects; in the disconnected state it shows
     * mDisconnectButton and its click connects.
     */
    protected void updateWidget(VPNState toggleState) {
        int[] allAppWidgetIds = mAppWidgetMgr.getAppWidgetIds(mWidgetName);
        for (int appWidgetId : allAppWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), mWidgetLayout);
            if (toggleState == null) {
                // Set default image and behavior
                remoteViews.setImageViewResource(R.id.widget_b_connect, mDisconnectButton);
                remoteViews.setOnClickPendingIntent(R.id.widget_b_connect, Util.CreateIntitializeAnyConnectIntent(mContext));
            } else {
                switch (toggleState) {
                    case CONNECTING:
                        // Connect has been pressed, and is now in the process of connecting
                        remoteViews.setOnClickPendingIntent(R.id.widget_b_connect, Util.CreateEmptyIntent(mContext));
                        remoteViews.setImageViewResource(R.id.widget_b_connect, mChangeStateButton);
                        break;
                    case CONNECTED:
                        remoteViews.setImageViewResource(R.id.widget_b_connect, mConnectButton);
                        remoteViews.setOnClickPendingIntent(R.id.widget_b_connect, Util.CreateConnectControlIntent(mContext, false));
                        break;
                    case DISCONNECTED:
                        remoteViews.setImageViewResource(R.id.widget_b_connect, mDisconnectButton);
                        remoteViews.setOnClickPendingIntent(R.id.widget_b_connect, Util.CreateConnectControlIntent(mContext, true));
                        break;
                    case DISCONNECTING:
                        remoteViews.setOnClickPendingIntent(R.id.widget_b_connect, Util.CreateEmptyIntent(mContext));
                        remoteViews.setImageViewResource(R.id.widget_b_connect, mChangeStateButton);
                        break;
                    case RECONNECTING:
                        remoteViews.setOnClickPendingIntent(R.id.widget_b_connect, Util.CreateEmptyIntent(mContext));
                        remoteViews.setImageViewResource(R.id.widget_b_connect, mChangeStateButton);
                        break;
                    default:
                        break;
                }
            }
            mAppWidgetMgr.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
