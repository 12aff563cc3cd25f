/*
 * Shows a live summary of the VPN connection (status, server, time connected, client address,
 * bytes sent and received) as a list, and lets the user disconnect or just close the screen.
 * onCreate inflates the themed layout and starts a ServiceConnectionManager. Once the service is
 * connected, its callback registers the stats and info listeners and fills the rows from the last
 * known stats. The listeners are called from binder threads, so each one posts its work to the UI
 * thread before touching the shared list adapter. The resume, pause and destroy methods pass
 * visibility changes and the final teardown on to the manager.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectProgressState;
import com.cisco.anyconnect.vpn.android.service.IInfoListener;
import com.cisco.anyconnect.vpn.android.service.IStatsListener;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.NoticeInfo;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.StateInfo;
import com.cisco.anyconnect.vpn.android.service.VPNStatsParcel;
import com.cisco.anyconnect.vpn.android.ui.helpers.VPNStatsAdapter;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.ui.view.ButtonBar;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.VPNStats;

import java.util.LinkedHashMap;

public class ConnectionSummaryActivity extends ACListActivity
{
    /**
     * Tag passed to AppLog with every message from this activity.
     */
    private static String ENTITY_NAME = "ConnectionSummaryActivity";

    /**
     * Receives statistics pushed by the VPN service; registered in OnServiceConnected and
     * unregistered in OnServiceWillDisconnect.
     */
    private IStatsListener mStatsListener = new IStatsListener.Stub() {
    
        @Override
        public void StatsCB(final VPNStatsParcel stats) throws RemoteException
        {
            // StatsCB runs on a binder thread, so the update is posted to the UI thread, the only
            // thread allowed to touch the adapter and its list view; stats is final so the
            // Runnable can capture it.
            runOnUiThread(new Runnable() {
            	@Override
                public void run() {
            		updateStats(stats);
            	}
            });
        }
    };

    /**
     * Only StateCB matters here; it is the only writer of the status row apart from the blank
     * placeholder, since updateStats never sets status.
     */
    private IInfoListener mInfoListener = new IInfoListener.Stub() {
        
        @Override
        public void StateCB(final StateInfo stateInfo) throws RemoteException
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// Keyed by R.string.status, the same key loadEmptyValues seeds, so this
                	// supplies the text for the status row.
                	mListAdapter.putItem(R.string.status, stateInfo.getString());
            		mListAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void NoticeCB(NoticeInfo notice) throws RemoteException
        {
            // ignored by the summary view
        }

        @Override
        public void ConnectInProgressCB(ConnectProgressState progressState) throws RemoteException
        {
            // ignored by the summary view
        }
    };

    private LayoutInflater mInflater;
    /**
     * Owns the binding to the VPN service; created in onCreate, then driven by onResume, onPause
     * and onDestroy.
     */
    private ServiceConnectionManager mServiceConnMgr;
    /**
     * Created only after Activate succeeds; both listeners and the button handlers write rows into
     * it.
     */
    private VPNStatsAdapter mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");

        super.onCreate(savedInstanceState);
        
        // The themed inflater is reused for the list rows by passing it to VPNStatsAdapter.
        mInflater = ThemeManager.GetLayoutInflater(this);
        View mainView = mInflater.inflate(R.layout.connection_summary, null);

        // A missing layout ends the screen with a terminal error, and no service binding, adapter
        // or buttons are set up.
        if (mainView == null)
        {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
        }
        else
        {
            setContentView(mainView);
            ThemeManager.ApplyExternalTheme(mainView);

            // register callbacks with the VPN service
            mServiceConnMgr = new ServiceConnectionManager(new ServiceConnectionCB(this) {
                // Registration order matters: the info listener is registered only if stats
                // registration returned true. Any false result or RemoteException is a terminal
                // error. After both succeed, the rows are filled from the cached stats instead of
                // waiting for the next StatsCB.
                @Override
                public void OnServiceConnected(IVpnService vpnService)
                {
                    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnServiceConnected");
                    try
                    {
                        boolean stat = vpnService.RegisterStatsListener(mStatsListener);
                        if (stat != true)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterConnectionListener failed");
                            Globals.OnTerminalError(ConnectionSummaryActivity.this, UITranslator.getString(R.string.failed_to_register));
                        }
                        else
                        {
                            stat = vpnService.RegisterInfoListener(mInfoListener);
                            if (stat != true)
                            {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterConnectionListener failed");
                                Globals.OnTerminalError(ConnectionSummaryActivity.this, UITranslator.getString(R.string.failed_to_register));
                            }
                            else
                            {
                                // updateStats takes a VPNStats, so both this cached value and the
                                // parcel passed to StatsCB go through the same method.
                                VPNStats lastStats = vpnService.GetLastStats();
                                // Null when the service has no stats yet; the rows then keep their
                                // blank placeholders.
                                if(lastStats != null)
                                {
                                    updateStats(lastStats);
                                }
                            }
                        }
                    }
                    catch (RemoteException e)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "exception occurred while registering callbacks");
                        Globals.OnTerminalError(ConnectionSummaryActivity.this, UITranslator.getString(R.string.failed_to_register));
                    }
                }
    
                // Unregisters both listeners. The info listener is unregistered even if the stats
                // unregister returned false, and failures are only logged. A non-forced disconnect
                // leaves the screen open.
                @Override
                public void OnServiceWillDisconnect(IVpnService vpnService, boolean isForcedShutdown, String shutdownMsg)
                {
                    try
                    {
                        boolean stat = vpnService.UnregisterStatsListener(mStatsListener);
                        if (stat != true)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterStatsListener failed");
                        }
                        stat = vpnService.UnregisterInfoListener(mInfoListener);
                        if (stat != true)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterInfoListener failed");
                        }
                    }
                    catch(RemoteException e)
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred while unregistering callbacks");
                    }
                    
                    if(isForcedShutdown)
                    {
                        // On a forced shutdown, a non-empty message such as "server closed" is
                        // shown as a terminal error; an empty message just closes the screen
                        // silently.
                        if(shutdownMsg.length() > 0)
                        {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, shutdownMsg);
                            Globals.OnTerminalError(ConnectionSummaryActivity.this, shutdownMsg);
                        }
                        else
                        {
                            finish();
                        }
                    }
                }
            });
            
            // If Activate returns false, a terminal error is raised and the adapter and button
            // handlers are never created.
            boolean stat = mServiceConnMgr.Activate();
            if(stat != true)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ServiceConnMgr.Activate failed");
                Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
            }
            else
            {
                // The adapter is backed by an empty LinkedHashMap, which keeps keys in insertion
                // order; loadEmptyValues inserts the six keys first and so fixes their order.
                mListAdapter = new VPNStatsAdapter(new LinkedHashMap<Integer, String>(), mInflater, R.layout.connection_summary_list_item, false);
                setListAdapter(mListAdapter);
                // Seeds blank rows so the list shows all labels before any callback arrives.
                loadEmptyValues();
                
                // attach button handlers
                ButtonBar buttonBar = (ButtonBar)findViewById(R.id.connection_summary_buttonbar);
                // The positive button disconnects the VPN; the negative button only closes this
                // screen.
                buttonBar.setPositiveButtonOnClickListener(mDisconnectClickListener);
                buttonBar.setNegativeButtonOnClickListener(mcancelClickListener);
            }
        }
    }

    /**
     * A null GetService means the service is not bound yet; an error popup is shown and the screen
     * stays open. Otherwise Disconnect is requested. A RemoteException is shown and logged.
     */
    private View.OnClickListener mDisconnectClickListener = new View.OnClickListener()
    {
    	public void onClick(View v)
    	{
   		    IVpnService vpnService = mServiceConnMgr.GetService();
   		    if(vpnService == null)
   		    {
   		        Globals.PopupError(ConnectionSummaryActivity.this,
   		        		UITranslator.getString(R.string.attempting_to_connect));
   		    }
   		    else
     		{
                try
                {
                    vpnService.Disconnect();
                }
                catch (RemoteException e)
                {
                    Globals.PopupError(
                            ConnectionSummaryActivity.this,
                            UITranslator
                                    .getString(R.string.failed_to_disconnect));
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                            ENTITY_NAME, "error: failed to disconnect", e);
                }

   			    // Reached whether Disconnect succeeded or threw, so the screen closes in both
   			    // cases.
   			    finish();
   		    }
         }
    };

    /**
     * Closes the summary without touching the VPN connection.
     */
    private View.OnClickListener mcancelClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            finish();
        }
    };

    /**
     * Inserts an empty value for each of the six rows, in display order, then refreshes once.
     */
    private void loadEmptyValues()
    {
    	mListAdapter.putItem(R.string.status, "");
        mListAdapter.putItem(R.string.server, "");
        mListAdapter.putItem(R.string.time_connected, "");
        mListAdapter.putItem(R.string.client_address, "");
        mListAdapter.putItem(R.string.bytes_sent, "");
        mListAdapter.putItem(R.string.bytes_received, "");
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onStop()");
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onRestart");
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onResume");
        // Tells the manager the screen is visible; onPause reports the opposite.
        mServiceConnMgr.OnVisibilityChange(true);
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onPause");
        mServiceConnMgr.OnVisibilityChange(false);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onDestroy");
        // Pairs with the Activate call in onCreate to release the service binding.
        mServiceConnMgr.Deactivate();
    }

    /**
     * Writes the five stats rows but not status, then triggers a single refresh. It runs on the UI
     * thread, either from the posted StatsCB Runnable or from OnServiceConnected.
     */
    private void updateStats(VPNStats stats)
    {
    	mListAdapter.putItem(R.string.server, stats.serverHostName);
        mListAdapter.putItem(R.string.time_connected, stats.timeConnected);
        mListAdapter.putItem(R.string.client_address, stats.clientAddress);
        mListAdapter.putItem(R.string.bytes_sent, stats.bytesSent);
        mListAdapter.putItem(R.string.bytes_received, stats.bytesReceived);
        mListAdapter.notifyDataSetChanged();
    }

}
