/*
 * Shows detailed VPN statistics as labelled rows grouped into sections, and keeps them current
 * while the screen is open. onCreate inflates the layout, fills every section with "no stats"
 * placeholders, then connects to the VPN service. Once connected, it shows the service's last
 * stats and registers mStatsListener, whose callbacks feed updateStats. updateStats fans out to
 * one builder per section, and each builder passes label/value maps to updateStatLabelInfo or
 * updateRouteSection. The route counts cached between updates decide where trailing dividers go,
 * and mTextToCopy carries text from context-menu creation to item selection.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static com.cisco.anyconnect.vpn.android.util.AppLog.Severity.DBG_ERROR;
import static com.cisco.anyconnect.vpn.android.util.AppLog.Severity.DBG_INFO;
import static com.cisco.anyconnect.vpn.android.util.AppLog.Severity.DBG_WARN;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.IStatsListener;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VPNStatsParcel;
import com.cisco.anyconnect.vpn.android.ui.helpers.DefaultVPNStats;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.ProtocolInfo;
import com.cisco.anyconnect.vpn.jni.RouteInfo;
import com.cisco.anyconnect.vpn.jni.VPNStats;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * This is the activity for viewing detailed VPN statistics.
 *
 */
public class StatsDetailsActivity extends com.cisco.anyconnect.vpn.android.ui.ACActivity {

    private static final String ENTITY_NAME = "StatsDetailsActivity";

    /**
     * Created and activated in onCreate and deactivated in onDestroy; its callbacks register and
     * unregister the stats listener.
     */
    private ServiceConnectionManager mServiceConnMgr = null;
    /**
     * Themed inflater kept for the whole activity and reused for every row, divider and route item
     * built on later updates.
     */
    private LayoutInflater mInflater = null;

    /**
     * Route counts from the previous update. updateStats compares against them to detect a change,
     * and the divider decisions read them because sections further down the screen may be hidden.
     */
    private int mSecureRouteCount = 0;
    private int mNonSecureRouteCount = 0;
    /**
     * Text prepared by onCreateContextMenu for the view that was long-pressed;
     * onContextItemSelected copies it, and it is overwritten each time a menu opens.
     */
    private String mTextToCopy = null;
    /**
     * The only item this activity adds to the context menu, and the only ID onContextItemSelected
     * acts on.
     */
    private static final int CONTEXT_MENU_COPY_TEXT_ID = 0;

    /**
     *  Overridden from android.app.Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");

        super.onCreate(savedInstanceState);

        // The inflater is assigned before the first updateStats call below, because every section
        // builder inflates rows through it.
        mInflater = ThemeManager.GetLayoutInflater(this);
        View view = mInflater.inflate(R.layout.detailed_stats, null);
        // Without the root layout none of the section containers exist, so this is treated as a
        // terminal error rather than continuing with an empty screen.
        if (view == null) {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }
        setContentView(view);
        ThemeManager.ApplyExternalTheme(view);

        // populate the view with no-stats placeholders
        VPNStats initialStats = new DefaultVPNStats(UITranslator.getString(R.string.no_stats));
        // Filling the sections now means later updates find rows by label and change values in
        // place instead of building them again.
        updateStats(initialStats);

        mServiceConnMgr = new ServiceConnectionManager(new ServiceConnectionCB(this) {

            @Override
            public void OnServiceConnected(IVpnService service) {
                AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnServiceConnected");
                try {
                    // Last stats are shown only when they carry protocol info; otherwise the
                    // placeholders stay until the listener delivers data.
                    VPNStats stats = service.GetLastStats();
                    if (stats != null && stats.hasProtocolInfo()) {
                        updateStats(stats);
                    }
                } catch (RemoteException e) {
                    AppLog.logDebugMessage(DBG_ERROR, ENTITY_NAME, "exception occurred while getting last stats");
                }

                try {
                    // Failing to register leaves the screen unable to refresh, so both a false
                    // return and a RemoteException end in a terminal error.
                    boolean statsStat = service.RegisterStatsListener(mStatsListener);
                    if (!statsStat) {
                        AppLog.logDebugMessage(DBG_ERROR, ENTITY_NAME, "RegisterConnectionListener failed");
                        Globals.OnTerminalError(StatsDetailsActivity.this, UITranslator.getString(R.string.failed_to_register));
                    }
                } catch (RemoteException e) {
                    AppLog.logDebugMessage(DBG_ERROR, ENTITY_NAME, "exception occurred while registering callbacks");
                    Globals.OnTerminalError(StatsDetailsActivity.this, UITranslator.getString(R.string.failed_to_register));
                }
            } // OnServiceConnected

            @Override
            public void OnServiceWillDisconnect(IVpnService service, boolean isForcedShutdown, String shutdownMsg) {

                try {
                    // Unregistration happens before the service goes away; failures here are only
                    // logged, since the activity may be closing anyway.
                    boolean statsStat = service.UnregisterStatsListener(mStatsListener);
                    if (!statsStat) {
                        AppLog.logDebugMessage(DBG_ERROR, ENTITY_NAME, "UnregisterConnectionListener failed");
                    }
                } catch (RemoteException e) {
                    AppLog.logDebugMessage(DBG_ERROR, ENTITY_NAME, "RemoteException occurred while unregistering callbacks");
                }

                // On a forced shutdown, a non-empty message is shown through the terminal-error
                // path; an empty message just closes the screen. A normal disconnect leaves the
                // screen open.
                if (isForcedShutdown) {
                    if (shutdownMsg.length() > 0) {
                        AppLog.logDebugMessage(DBG_ERROR, ENTITY_NAME, shutdownMsg);
                        Globals.OnTerminalError(StatsDetailsActivity.this, shutdownMsg);
                    }
                    else {
                        StatsDetailsActivity.this.finish();
                    }

                }
            }

        });

        // If activation fails, no callbacks will ever arrive, so the placeholders would stay
        // forever; the terminal error stops that.
        boolean stat = mServiceConnMgr.Activate();
        if (!stat) {
            AppLog.logDebugMessage(DBG_ERROR, ENTITY_NAME, "ServiceConnMgr.Activate failed");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
            return;
        }
    } // onCreate()


    /*
     * Overridden from android.app.Activity
     */
    @Override
    protected void onStop(){
        super.onStop();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onStop()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onDestroy");

        // Releases the service connection created in onCreate, after the superclass teardown.
        mServiceConnMgr.Deactivate();
    }

    /**
     * Overriding handler for when the back button is pressed.
     */
    @Override
    public void onBackPressed() {
        AppLog.logDebugMessage(DBG_INFO, ENTITY_NAME, "onBackPressed()");

        super.onBackPressed();
    }



    // handler for receiving stats data from service
    private IStatsListener mStatsListener = new IStatsListener.Stub() {

        /*
         * Called when there's new stats data from service
         *
         * @see com.cisco.anyconnect.vpn.android.service.IStatsListener#StatsCB(com.cisco.anyconnect.vpn.android.service.VPNStatsParcel)
         */
        public void StatsCB(VPNStatsParcel stats) throws RemoteException {
            // Every update from the service goes through the same path as the placeholder and
            // last-stats calls. This compiles only because VPNStatsParcel can be passed where a
            // VPNStats is expected.
            updateStats(stats);
        }
    }; // StatsListener


    /*
     * Updates the UI with current stats info
     *
     * @param   stats   stats data from service
     */
    public void updateStats(VPNStats stats) {
        // update current route counts
        boolean nRoutesChanged = false;
        // getRouteCount maps a null array to 0. For example, if the previous count was 0 and the
        // new array has 3 routes, mSecureRouteCount becomes 3 and nRoutesChanged is set.
        if (mSecureRouteCount != getRouteCount(stats.secureRoutes)) {
            mSecureRouteCount = getRouteCount(stats.secureRoutes);
            nRoutesChanged = true;
        }
        if (mNonSecureRouteCount != getRouteCount(stats.nonSecureRoutes)) {
            mNonSecureRouteCount = getRouteCount(stats.nonSecureRoutes);
            nRoutesChanged = true;
        }
        // Sections are updated in screen order. The route counts above must already be current,
        // because the feature and route sections read them to place trailing dividers.
        updateConnectionInfo(stats);
        updateAddressInfo(stats);
        updateBytesInfo(stats);
        updateFramesInfo(stats);
        updateControlFramesInfo(stats);
        updateProtocolInfo(stats);
        // When route counts change, the feature section is rebuilt rather than updated. That
        // removes any old end divider and lets it be decided again from the new counts.
        updateFeatureConfigurationInfo(stats, nRoutesChanged);
        updateSecureRoutesInfo(stats);
        updateNonSecureRoutesInfo(stats);
    }


    /*
     * Updates the stat info items in the UI
     *
     * @param   containerID     ID of LinearLayout container object
     * @param   itemsMap        map containing string IDs for labels and string values
     * @param   replaceItems    whether to replace existing labels or update values
     * @param   lastSection     whether to add a trailing divider after added items
     *
     */
    private void updateStatLabelInfo(int containerID, LinkedHashMap<Integer, String> itemsMap, boolean replaceItems, boolean lastSection) {

        // A missing container is logged and skipped, so one absent section does not stop the
        // others from updating.
        LinearLayout info_ll = (LinearLayout)findViewById(containerID);
        if (info_ll == null) {
            AppLog.logDebugMessage(DBG_ERROR, ENTITY_NAME, "failed to get container id=" + containerID);
            return;
        }

        if (replaceItems) {
            // Replacing clears dividers as well as rows, including any trailing end divider added
            // earlier.
            info_ll.removeAllViews(); // remove all existing children
        }

        boolean itemWasAdded = false;
        // LinkedHashMap iterates in insertion order, so rows appear in the order the section
        // builder put them.
        for (Integer id : itemsMap.keySet()) {
            View view = null;
            boolean needToAdd = false;

            if (replaceItems) {
                view = mInflater.inflate(R.layout.stat_list_item, null);
                needToAdd = true;
            }
            else { // try to update the existing children
                // Rows are matched by translated label text, which assumes labels are unique
                // within one container. Sent/Received repeat only across different containers.
                view = findLayoutItemForLabel(info_ll, UITranslator.getString(id.intValue()));
                if (view == null) { // label not found in current children
                    view = mInflater.inflate(R.layout.stat_list_item, null);
                    needToAdd = true;
                }
            }
            // In update mode an existing row keeps its position, and only its label and value text
            // change.
            updateItem(view, id, itemsMap.get(id));

            if (needToAdd) {
                // A divider goes before each new row except the first in an empty container.
                // Adding three rows to an empty container gives row, divider, row, divider, row.
                if (info_ll.getChildCount() != 0) {
                    View divider = mInflater.inflate(R.layout.list_divider, null);
                    if (divider != null) info_ll.addView(divider);
                }
                info_ll.addView(view);
                itemWasAdded = true;
            }
        }
        // The end divider is appended only when this call added rows. An in-place update adds
        // nothing, so it cannot stack a second end divider.
        if (lastSection && itemWasAdded && (info_ll.getChildCount() != 0)) {
            View divider = mInflater.inflate(R.layout.list_divider_end, null);
            if (divider != null) info_ll.addView(divider);
        }

    } // updateStatLabelInfo

    /*
     * Updates the labels and values
     *
     * @param   itemView        the View object of the list item
     * @param   labelID         string ID of the label to display
     * @param   value           value string to display
     */
    private void updateItem(View itemView, Integer labelID, String value) {

        // A failed inflate reaches here as null and is treated as terminal, like a layout missing
        // its label or value fields.
        if (itemView == null) {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));;
            return;
        }
        TextView infoLabel = (TextView)itemView.findViewById(R.id.stat_list_label_text);
        TextView infoValue = (TextView)itemView.findViewById(R.id.stat_list_value_text);

        if (infoLabel == null || infoValue == null) {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }

        // set up the label and value
        infoLabel.setText(UITranslator.getString(labelID.intValue()));
        infoValue.setText(value);

        // Setting these on every refresh replaces the earlier listener instead of adding another.
        // Tapping opens a popup and long-pressing opens the copy menu.
        itemView.setOnClickListener(mDetailPopupListener);
        registerForContextMenu(itemView);
    } // updateItem


    /*
     * Find the layout object with the label text used in updateItem()
     * @see #updateItem(View, Integer, String)
     */
    private View findLayoutItemForLabel(LinearLayout top_ll, String labelText) {
        // A null label cannot match any row, so the caller then inflates and appends a new one.
        if (labelText == null) return null;

        int childCount = top_ll.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View childLayout = top_ll.getChildAt(i);
            // Only LinearLayout children are searched, and the first row whose label text matches
            // wins.
            if (childLayout instanceof LinearLayout)
            {
                TextView infoLabel = (TextView)childLayout.findViewById(R.id.stat_list_label_text);
                if (infoLabel == null) continue;
                String curLabelText = (String)infoLabel.getText();
                if (curLabelText == null) continue;
                if (labelText.equals(curLabelText))
                    return childLayout;
            }
        }
        return null;
    }

    /**
     * Click handler for one route row, holding the section header text captured when the row was
     * built; that text becomes the popup title.
     */
    private class RoutePopupListener implements OnClickListener {
        private final String mTitle;
        public RoutePopupListener(String title) {
            mTitle = title;
        }

        /**
         * The listener is attached to the route TextView itself, and findViewById matches a view's
         * own ID, so this lookup returns the clicked view.
         */
        public void onClick(View view) {

            TextView infoValue = (TextView)view.findViewById(R.id.secure_route_tv_info_text);
            if (infoValue == null)
            {
                AppLog.logDebugMessage(DBG_WARN, ENTITY_NAME, "failed to find the route text");
                return;
            }
            String value = (String)infoValue.getText();

            Globals.PopupInfo(StatsDetailsActivity.this, mTitle, value);
        }
    }

    /*
     * Click listener for the stats info items
     */
    private OnClickListener mDetailPopupListener = new OnClickListener() {
        // Shows a popup titled with the row's label and containing its value. Views without both
        // fields are ignored silently.
        public void onClick(View view) {

            TextView infoLabel = (TextView)view.findViewById(R.id.stat_list_label_text);
            TextView infoValue = (TextView)view.findViewById(R.id.stat_list_value_text);
            if (infoLabel == null || infoValue == null) return;

            String label = (String)infoLabel.getText();
            String value = (String)infoValue.getText();
            Globals.PopupInfo(StatsDetailsActivity.this, label, value);
        }
    }; // mDetailPopupListener


    /*
     * Determines the number of routes in the passed array
     *
     * @return  number of items in the route array
     */
    private int getRouteCount(RouteInfo[] routes) {
        // Treats a missing route array the same as an empty one, so the counts and the change
        // check in updateStats need no separate null handling.
        if (routes == null)
            return 0;
        return routes.length;
    }




    /*
     * Updates layout info for feature configuration section
     *
     * @param       stats      stats object
     */
    private void updateFeatureConfigurationInfo(VPNStats stats, boolean force_new_layout) {
        LinkedHashMap<Integer, String> itemsMap = new LinkedHashMap<Integer, String>();

        // Only the FIPS mode row is shown here, so this section holds a single row.
        itemsMap.put(R.string.fips_mode, stats.fipsMode);

        // If there are no routes, add a trailing divider
        updateStatLabelInfo(R.id.detailed_stats_ll_feature_info_list, itemsMap, force_new_layout, (mSecureRouteCount != 0 ||
            mNonSecureRouteCount != 0) == false);

    }


    /*
     * Updates layout info for secure routes section
     *
     * @param       stats      stats object
     */
    private void updateSecureRoutesInfo(VPNStats stats) {
        // Secure routes are the last visible section only when no non-secure routes follow them.
        final boolean lastSection = (mNonSecureRouteCount == 0);
        updateRouteSection(R.id.detailed_stats_tv_secure_routes_info_header,
                           R.id.detailed_stats_ll_secure_routes_info_list,
                           stats.secureRoutes, lastSection);
    }


    /*
    * Updates layout info for non-secure routes section
    *
    * @param       stats      stats object
    */
    private void updateNonSecureRoutesInfo(VPNStats stats) {
        // Non-secure routes are always the bottom section, so they always take the end divider
        // when they have rows.
        updateRouteSection(R.id.detailed_stats_tv_non_secure_routes_info_header,
                           R.id.detailed_stats_ll_non_secure_routes_info_list,
                           stats.nonSecureRoutes, true);
    }

    /*
     * Updates layout info for secure/non-secure route section
     *
     * @param       headerID    TextView ID of the section header element
     * @param       listID      ID of LinearLayout container object
     * @param       routes      array of RouteInfo containing the routes info
     * @param       lastSection whether to add a trailing divider
     *
     */
    private void updateRouteSection(int headerID, int listID, RouteInfo[] routes, boolean lastSection) {

        // Unlike the label sections, a missing container or header here is a terminal error.
        LinearLayout routes_ll = (LinearLayout)findViewById(listID);
        if (routes_ll == null) {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }

        TextView routes_tv = (TextView)findViewById(headerID);
        if (routes_tv == null) {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }

        // early exit condition, if no routes are in the array
        if (routes == null || routes.length == 0) {
            routes_ll.setVisibility(View.GONE);
            routes_tv.setVisibility(View.GONE);
            return;
        }

        routes_ll.setVisibility(View.VISIBLE);
        routes_tv.setVisibility(View.VISIBLE);

        // clear list to reconstruct it
        routes_ll.removeAllViews();

        // The header text is reused as the popup title for every route row in this section.
        String routesText = (String) routes_tv.getText();
        ArrayList<String> routeArray = new ArrayList<String>();

        // convert to string array elements
        for(RouteInfo currentRoute : routes) {
            // Each route is shown as its network and subnet joined by " / ". For example, network
            // N and subnet S display as "N / S".
            routeArray.add(currentRoute.network + " / " + currentRoute.subnet);
        }

        // create route list
        for (String currentRoute : routeArray) {

            View itemView = mInflater.inflate(R.layout.secure_route_list_item, null);
            if (itemView == null) {
                Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
                return;
            }
            TextView infoText = (TextView)itemView.findViewById(R.id.secure_route_tv_info_text);
            if (infoText == null) {
                Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
                return;
            }
            infoText.setText(currentRoute);
            RoutePopupListener routePopupListener = new RoutePopupListener(routesText);
            // The click listener and context menu are attached to the TextView, not the row
            // layout, so onCreateContextMenu receives the view whose ID is
            // secure_route_tv_info_text.
            infoText.setOnClickListener(routePopupListener);

            registerForContextMenu(infoText);

            if (routes_ll.getChildCount() != 0) {
                View divider = mInflater.inflate(R.layout.list_divider, null);
                if (divider != null) routes_ll.addView(divider);

            }
            routes_ll.addView(itemView);
        }

        // The end divider is added after the last route only when no visible section follows.
        if (lastSection && (routes_ll.getChildCount() != 0)) {
            View divider = mInflater.inflate(R.layout.list_divider_end, null);
            if (divider != null) routes_ll.addView(divider);

        }
    } // updateRouteSection()


    /*
     * Updates layout info for protocol info section
     *
     * @param       stats      stats object
     */
    private void updateProtocolInfo(VPNStats stats) {
        boolean connected = false;
        LinkedHashMap<Integer, String> itemsMap = new LinkedHashMap<Integer, String>();

        // set protocol info
        if (stats.protocolInfo != null) {
            // Only the first active protocol is shown; the loop stops there even if others are
            // marked active.
            for(ProtocolInfo currentProtocol : stats.protocolInfo) {
                if (currentProtocol.isActive) {
                    connected = true;
                    itemsMap.put(R.string.protocol, currentProtocol.protocol);
                    itemsMap.put(R.string.cipher, currentProtocol.cipher);
                    itemsMap.put(R.string.compression, currentProtocol.compression);
                    break;
                }
            }
        }
        // The same three keys are used in both branches, so the in-place update finds and
        // overwrites the same rows whether connected or not.
        if (connected == false){ // mark as not connected
            itemsMap.put(R.string.protocol, UITranslator.getString(R.string.no_stats));
            itemsMap.put(R.string.cipher, UITranslator.getString(R.string.no_stats));
            itemsMap.put(R.string.compression, UITranslator.getString(R.string.no_stats));
        }

        // Transport rows are updated in place and never take an end divider, because other
        // sections always follow.
        updateStatLabelInfo(R.id.detailed_stats_ll_transport_info_list, itemsMap, false, false);

    }


    /*
     * Updates layout info for control frame section
     *
     * @param       stats      stats object
     */
    private void updateControlFramesInfo(VPNStats stats) {
        LinkedHashMap<Integer, String> itemsMap = new LinkedHashMap<Integer, String>();

        // Control-packet counters use the same Sent/Received labels as the frames and bytes
        // sections; they stay apart only because each section has its own container.
        itemsMap.put(R.string.sent, stats.controlPacketsSent);
        itemsMap.put(R.string.received, stats.controlPacketsReceived);

        updateStatLabelInfo(R.id.detailed_stats_ll_control_frames_info_list, itemsMap, false, false);

    }


    /*
     * Updates layout info for frame section
     *
     * @param       stats      stats object
     */
    private void updateFramesInfo(VPNStats stats) {
        LinkedHashMap<Integer, String> itemsMap = new LinkedHashMap<Integer, String>();

        itemsMap.put(R.string.sent, stats.packetsSent);
        itemsMap.put(R.string.received, stats.packetsReceived);

        updateStatLabelInfo(R.id.detailed_stats_ll_frames_info_list, itemsMap, false, false);

    }


    /*
     * Updates layout info for bytes section
     *
     * @param       stats      stats object
     */
    private void updateBytesInfo(VPNStats stats) {
        LinkedHashMap<Integer, String> itemsMap = new LinkedHashMap<Integer, String>();

        itemsMap.put(R.string.sent, stats.bytesSent);
        itemsMap.put(R.string.received, stats.bytesReceived);

        updateStatLabelInfo(R.id.detailed_stats_ll_bytes_info_list, itemsMap, false, false);

    }


    /*
     * Updates layout info for address section
     *
     * @param       stats      stats object
     */
    private void updateAddressInfo(VPNStats stats) {
        LinkedHashMap<Integer, String> itemsMap = new LinkedHashMap<Integer, String>();

        itemsMap.put(R.string.client, stats.clientAddress);
        itemsMap.put(R.string.server, stats.serverAddress);
        itemsMap.put(R.string.client_ipv6, stats.clientAddressV6);

        updateStatLabelInfo(R.id.detailed_stats_ll_address_info_list, itemsMap, false, false);

    }


    /*
     * Updates layout info for Connection section
     *
     * @param       stats      stats object
     */
    private void updateConnectionInfo(VPNStats stats) {
        LinkedHashMap<Integer, String> itemsMap = new LinkedHashMap<Integer, String>();

        // Connection rows come first in their section, in the order time, status and tunneling
        // mode.
        itemsMap.put(R.string.time_connected, stats.timeConnected);
        itemsMap.put(R.string.status, stats.state);
        itemsMap.put(R.string.tunneling_mode, stats.tunnelingMode);

        updateStatLabelInfo(R.id.detailed_stats_ll_connection_info_list, itemsMap, false, false);

    }


    /*
     * On create context menu handler
     *
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Every view registered for a context menu gets the same single copy action; only the
        // prepared text differs.
        menu.setHeaderTitle(UITranslator.getString(R.string.select_action));
        menu.add(0, CONTEXT_MENU_COPY_TEXT_ID, 0, UITranslator.getString(R.string.copy_text));

        // Prepare to copy current text
        if (v.getId() == R.id.secure_route_tv_info_text) { // a route row is its own text
            mTextToCopy = ((TextView)v).getText().toString();
            return;
        }
        // Stat rows copy the label and value joined by one space. For example, a label of Client
        // with value x becomes "Client x".
        TextView infoLabel = (TextView)v.findViewById(R.id.stat_list_label_text);
        TextView infoValue = (TextView)v.findViewById(R.id.stat_list_value_text);
        // Both fields are required on a stat row, so a registered view without them is treated as
        // a terminal error.
        if (infoLabel == null || infoValue == null) {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }
        mTextToCopy = (String)infoLabel.getText() + " " + (String)infoValue.getText();
    }

    /*
     * On context menu item selected handler
     *
     * @param   item    menu item object
     *
     * @return   true if menu item was handled
     *
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int menuID = item.getItemId();

        switch (menuID) {

            case CONTEXT_MENU_COPY_TEXT_ID:
                ClipboardManager clipMgr = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                // Copies the text prepared when this menu was created, so it always matches the
                // row that was long-pressed.
                clipMgr.setText(mTextToCopy);
                break;

            default:
                AppLog.logDebugMessage(DBG_ERROR, ENTITY_NAME, "unknown context menu ID");

        }
        // Reports the item as handled even for unknown IDs, which are only logged.
        return true;
    } // onContextItemSelected



} // class definition
