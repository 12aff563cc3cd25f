/*
 * Shows a live list of VPN connection statistics and lets the user view, copy or drill into them.
 * onCreate binds to the VPN service through a ServiceConnectionManager, then inflates the layout
 * and fills a list adapter with placeholder stats. When the service connects, its last cached
 * stats are shown and a stats listener is registered; each listener callback is posted to the UI
 * thread and lands in updateStats, which writes into the shared adapter. The listener is
 * unregistered when the service is about to disconnect, and onDestroy deactivates the connection
 * manager.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.IStatsListener;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VPNStatsParcel;
import com.cisco.anyconnect.vpn.android.ui.helpers.DefaultVPNStats;
import com.cisco.anyconnect.vpn.android.ui.helpers.VPNStatsAdapter;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.VPNStats;

import java.util.LinkedHashMap;

public class StatsActivity extends ACListActivity {
	private final static String ENTITY_NAME = "StatsActivity";

	// globals
	private LayoutInflater mInflater;
	/**
	 * Holds one row per statistic, keyed by the string resource id of its label; every stats
	 * update writes into it.
	 */
	private VPNStatsAdapter mListAdapter;
	private ServiceConnectionManager mServiceConnMgr;
    /**
     * Item id added in onCreateContextMenu and matched in onContextItemSelected, so both sides
     * must use this same value.
     */
    private final static int CONTEXT_MENU_COPY_TEXT_ID = 0;

	@Override
	public void onCreate (Bundle savedInstanceState) 
	{	
		AppLog.logDebugBuildFunctionEntry (ENTITY_NAME, "onCreate()");
		super.onCreate(savedInstanceState);

		// init the service connection for the UI
        boolean stat = false;
		mServiceConnMgr = new ServiceConnectionManager (
			new ServiceConnectionCB (this) {
				@Override
				public void OnServiceConnected(IVpnService service)
				{
                    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnServiceConnected");

					// get the most recent stats from service and set initially
					try {
						// Fetching the service's cached stats fills the list right away instead of
						// leaving the placeholder rows until the next callback; stats without
						// protocol info are skipped.
						VPNStats currStats = service.GetLastStats();
						if ((currStats != null)  &&
						    (currStats.hasProtocolInfo()))
						{
							updateStats(currStats);
						}
					} catch (RemoteException e) {
                        AppLog.logDebugMessage (AppLog.Severity.DBG_ERROR,
                                                ENTITY_NAME,
                                                "exception occurred while getting last stats");
					}

					// register callbacks and set to UI
					try {
						// Failure here is treated as terminal because without a registered
						// listener the screen would never receive updates.
						boolean stat = service.RegisterStatsListener(mStatsListener);
						if (stat == false) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                                                   ENTITY_NAME,
                                                   "RegisterConnectionListener failed");
                            Globals.OnTerminalError(StatsActivity.this, UITranslator.getString(R.string.failed_to_register ));
						}
					} catch (RemoteException e) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                                ENTITY_NAME,
                                "exception occurred while registering callbacks");
                        Globals.OnTerminalError(StatsActivity.this, UITranslator.getString(R.string.failed_to_register ));
					}
				}

				@Override
				public void OnServiceWillDisconnect(IVpnService service, boolean bError,
						String strFinalErrorMsg)
				{
					// unregister the callback
					try {
						// A failed unregister is only logged, since the service is going away
						// regardless and the activity's own shutdown below still runs.
						boolean stat = service.UnregisterStatsListener(mStatsListener);
						if (stat == false) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                                                   ENTITY_NAME,
                                                   "UnregisterConnectionListener failed");
						}
					} catch (RemoteException e) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                                               ENTITY_NAME,
                                               "RemoteException occurred while unregistering callbacks");
					}

					// perform forced shutdown if needed
					if (bError) {
						// Only an error disconnect closes the screen: a non-empty message is
						// reported as a terminal error, while an empty one (bError true, message
						// "") just finishes the activity; with bError false the activity stays
						// open.
						if (strFinalErrorMsg.length() > 0) {
							AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, 
												   ENTITY_NAME, 
												   strFinalErrorMsg);

							// we lost the service this is a terminal error
							Globals.OnTerminalError(StatsActivity.this, strFinalErrorMsg);
						}
						else {
							finish();
						}
					}
				}
			}
		);
		// Binding happens before any view setup; if it fails, onCreate returns with no content
		// view and no adapter.
		stat = mServiceConnMgr.Activate();
		if (stat == false) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ServiceConnMgr.Activate failed");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
            return;
		}

		// preload the layout inflater
		mInflater = ThemeManager.GetLayoutInflater(this);

		// set main layout
		View mainView = mInflater.inflate (R.layout.stats, null);
		// A layout that fails to inflate is reported as a terminal error and stops the rest of the
		// setup.
		if (mainView == null) {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
		    return;
        }
		setContentView(mainView);

		// apply external theme
        ThemeManager.ApplyExternalTheme(mainView);

		// show the stats list and register context menu
		mListAdapter = new VPNStatsAdapter (
				new LinkedHashMap<Integer, String>(),
				mInflater,
				R.layout.stat_list_item,
				true);

		// The adapter is given an empty LinkedHashMap, which keeps its entries in insertion order,
		// so rows appear in the order of the putItem calls in updateStats.
		setListAdapter(mListAdapter);
        // Long-pressing a row then opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        
		// DefaultVPNStats is built from the localized "no stats" text so every row has a value
		// before the service reports anything.
		VPNStats initStats = new DefaultVPNStats(UITranslator.getString(R.string.no_stats));
		updateStats(initStats);

		// get detailed stats button ready
		Button detailsButton = (Button) this.findViewById(R.id.details_button);
        // A missing details button is reported as a terminal error; otherwise the click listener
        // is attached.
        if (detailsButton == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                    ENTITY_NAME,
                    "Error: inflated button is null");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
        } else {
            ((Button)this.findViewById(R.id.details_button))
                    .setOnClickListener(detailsClickListener);
        }
    }
	
	// set the click listener for the details button
    private View.OnClickListener detailsClickListener =
		new View.OnClickListener() {
			// Opens the detailed stats screen through an implicit intent, resolved by whichever
			// activity declares this action string.
			public void onClick(View v) {
				// set up the show intent
				Intent i = new Intent("com.cisco.anyconnect.vpn.android.DETAILED_STATS_SHOW_INTENT");
				startActivity(i);
			}
		};

	//
	// pop up the A/V pair details
	//
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) 
	{
		super.onListItemClick (l, v, position, id);
		
		// get the label and value
		// NOTE: this logic is depending on a very specific layout
		TextView tvLabel = (TextView) v.findViewById (R.id.stat_list_label_text);
		// Both text views come from the stat_list_item row layout; the casts to String assume
		// their text is plain.
		TextView tvValue = (TextView) v.findViewById (R.id.stat_list_value_text);
		// Rows without both views are ignored quietly here, whereas the context menu path treats
		// the same case as a terminal error.
		if ((tvLabel == null) || (tvValue == null)) {
			return;
		}
		
		// popup the details box
		Globals.PopupInfo(this, (String) tvLabel.getText(), (String) tvValue.getText());
	}
	
    @Override
    protected void onStop ()
    {
        super.onStop();
        AppLog.logDebugBuildFunctionEntry (ENTITY_NAME, "onStop()");
    }

    @Override
    protected void onRestart ()
    {
    	super.onRestart();
    	AppLog.logDebugBuildFunctionEntry (ENTITY_NAME, "onRestart");
    }

    @Override
    protected void onResume ()
    {
    	super.onResume();
        AppLog.logDebugBuildFunctionEntry (ENTITY_NAME, "onResume");
    }

    @Override
    protected void onPause ()
    {
    	super.onPause();
        AppLog.logDebugBuildFunctionEntry (ENTITY_NAME, "onPause");
    }

    @Override
    protected void onDestroy ()
    {
        super.onDestroy();
        // The service is unbound only after the superclass teardown and the log call.
        AppLog.logDebugBuildFunctionEntry (ENTITY_NAME, "onDestroy");
        
        // unbind from the service
        mServiceConnMgr.Deactivate();
    }

    @Override
    public void onBackPressed() 
    {
       AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "onBackPressed()");
       
       super.onBackPressed();
    }
    
	/**
	 * One Binder stub instance is kept so the exact object registered in OnServiceConnected can
	 * later be passed to UnregisterStatsListener.
	 */
	private IStatsListener mStatsListener = 
		new IStatsListener.Stub () {

		// Called by the service over Binder, so it runs on a binder thread rather than the main
		// thread.
		@Override
		public void StatsCB(final VPNStatsParcel stats)
		throws RemoteException 
		{
			// updates to the UI always need to happen inside of the runOnUiThread
			runOnUiThread (
				new Runnable () {
					public void run () {
						// The parcel is final so the Runnable can capture it; it is passed to
						// updateStats as a VPNStats.
						updateStats(stats);
					}
				}
			);
		}
	};
	
	/**
	 * Writes the same seven keys on every call, each label's resource id mapped to the matching
	 * field of the stats object.
	 */
	private void updateStats(VPNStats stats) {
        mListAdapter.putItem(R.string.status,                      stats.state);
        mListAdapter.putItem(R.string.server,                      stats.serverHostName);
        mListAdapter.putItem(R.string.time_connected,              stats.timeConnected);
        mListAdapter.putItem(R.string.client_address,              stats.clientAddress);
        mListAdapter.putItem(R.string.bytes_sent,                  stats.bytesSent);
        mListAdapter.putItem(R.string.bytes_received,              stats.bytesReceived);
        mListAdapter.putItem(R.string.tnd_mode,                    stats.trustedNetworkDetectionMode);

	    // Must follow the puts so the ListView redraws with the new values; it also requires the
	    // UI thread, which the listener ensures.
	    mListAdapter.notifyDataSetChanged();
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu has a localized header and a single copy item in group 0 with order 0.
        menu.setHeaderTitle (UITranslator.getString(R.string.select_action));
 
        // add in the first menu element
        String copyText = UITranslator.getString(R.string.copy_text);
        menu.add(
            0, // group ID
            CONTEXT_MENU_COPY_TEXT_ID,
            0, // order
            copyText);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        // getMenuInfo may not be an AdapterContextMenuInfo; a failed cast is logged and the event
        // is still consumed.
        try {
            //  get the necessary context information - the full line
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bad menuInfo", e);
            return true;
        }
        // A null menu info is logged and the event consumed, because there is no target row to
        // read.
        if (info == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "bad menuInfo");
            return true;
        }
        
        // get the label and value
        // NOTE: this logic is depending on a very specific layout
        View v = info.targetView;
        TextView tvLabel = (TextView) v.findViewById (R.id.stat_list_label_text);
        TextView tvValue = (TextView) v.findViewById (R.id.stat_list_value_text);
        // A target row missing either text view is treated as a terminal error, since there would
        // be nothing to copy.
        if ((tvLabel == null) || (tvValue == null)) {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return true;
        }
        
        switch (item.getItemId()) {
        // copy this stat
        case CONTEXT_MENU_COPY_TEXT_ID:
            ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the label, a space, then the value, so a row labeled "Status" with value
            // "Connected" becomes "Status Connected".
            clipboard.setText((String) tvLabel.getText() + " " + (String) tvValue.getText());
            break;
        // Any other item id is only logged; nothing is copied.
        default:
            // unknown
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unknown context menu ID");
            break;
        }
        // Every path returns true, so the selection is always reported as handled.
        return true;
    }
}
