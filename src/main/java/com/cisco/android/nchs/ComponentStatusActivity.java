/*
 * Shows the native components reported by the bound host service as a tappable list. onCreate
 * binds to NetworkComponentHostService and registers for component-state broadcasts. Once the
 * connection arrives, initGUI fetches the component array and rebuilds the whole view; it runs
 * again on each resume and each state-updated broadcast while connected. Tapping a row launches
 * that component's start intent or shows a toast. The activity finishes if binding fails, the
 * service disconnects or the component data can't be read.
 */
package com.cisco.android.nchs;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NativeComponentInfo;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.ui.theme.ActivityChangeListener;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

public class ComponentStatusActivity extends ListActivity 
{
	private static final String ENTITY_NAME = "ComponentStatusActivity";
	private INetworkComponentHostService mService;
	private NativeComponentInfoAdapter mAdapter = null;
	private LayoutInflater mInflater;
	private IntentFilter mFilter;
	private ActivityChangeListener mChangeListener;

	@Override
	public Resources.Theme getTheme() {
		Resources.Theme theme;
		// The listener supplies the style only while it isn't applied yet; once it is applied, or
		// if it returns null, the platform theme from super is used.
		if(!mChangeListener.IsActivityThemeApplied()) {
			theme = mChangeListener.ApplyActivityStyle();
			if(theme != null)
				return theme;
		}
        theme = super.getTheme();
        return theme;
	}
	
	@Override
	public void onWindowFocusChanged(
			boolean hasFocus) {
		if(hasFocus)
			mChangeListener.ApplyChanges();
	}
	
	
	/**
	 * Needs mService to be connected. Each call replaces the adapter and content view with fresh
	 * ones built from the current component array.
	 */
	private void initGUI()
	{
		NativeComponentInfo[] info;
		
		info = getComponentInfoFromService();
		// Null means the remote call failed and finish() was already requested, so no views are
		// touched.
		if(info == null)
		{
			finish();
			return;
		}
		
		View mainView = mInflater.inflate(R.layout.nchs_component_status_activity,null);		
		if(mainView == null)
		{
			finish();
			return;
		}
		
		TextView tv = (TextView)mainView.findViewById(R.id.click_to_launch_component_tooltip);
		if(tv != null)
		{
			// With zero components, for example an empty array, the launch tooltip is hidden
			// because there is nothing to tap.
			if(info.length < 1)
				tv.setVisibility(View.GONE);
			else
				tv.setVisibility(View.VISIBLE);	
		}
		
		try {
			mAdapter = new NativeComponentInfoAdapter(info,mInflater);
		} catch (IllegalArgumentException iae) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "IllegalArgumentException thrown when creation the list adapter", iae);
			finish();
			return;
		}
		setListAdapter(mAdapter);
		setContentView(mainView);
		// Applied to each newly inflated view, since every rebuild discards the previously themed
		// one.
		ThemeManager.ApplyExternalTheme(mainView);
	}
	
	@Override
	public void onListItemClick(
			ListView l,
			View v,
			int position,
			long id) {
		// Position maps directly into the adapter's array; a component without a start intent only
		// gets a toast.
		NativeComponentInfo ni = (NativeComponentInfo) mAdapter.getItem(position);
		Intent i = ni.getPackageStartIntent();
		if(i != null) {
			startActivity(i);
		} else {
			Toast.makeText(this, getResources().getString(R.string.no_activity_for_component), Toast.LENGTH_SHORT).show();
		}
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context,
				Intent intent)
		{
			if(intent.getAction().equalsIgnoreCase(
					Globals.NCHS_COMPONENT_STATE_UPDATED_INTENT))
			{
				// Broadcasts can arrive before the connection is made; without this check initGUI
				// would call into a null service.
				if(mService != null)
					initGUI();				
			}		
		}
	};
	
	/**
	 * Returns null after logging, toasting and requesting finish when the remote call throws, so
	 * callers only need a null check.
	 */
	private NativeComponentInfo[] getComponentInfoFromService()
	{
		NativeComponentInfo[] infos = null;
		
		try
		{
			infos = mService.GetAllComponentInfo();
		}
		catch (RemoteException re)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not get componentinfo due to remote exception", re);
			Toast.makeText(this, getResources().getString(R.string.could_not_get_component_info), 
					Toast.LENGTH_SHORT).show();
			finish();
			infos = null;
		}
		
		return infos;
	}
	
	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service)
		{
			AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onServiceConnected");
			// The UI is first built here rather than in onCreate, because binding completes
			// asynchronously after onCreate returns.
			mService = 
				INetworkComponentHostService.Stub.asInterface(service);
			//not called from onCreate because mService may be null if 
			//this was called right after binding
			initGUI();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onServiceDisconnected");
			// Cleared so that a later resume or broadcast skips rebuilding against a dead binder.
			mService = null;
			finish();
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");
		// Created before super.onCreate, so that it already exists whenever the framework calls
		// getTheme, which dereferences it.
		mChangeListener = new ActivityChangeListener(this);
		super.onCreate(savedInstanceState);
		mInflater = ThemeManager.GetLayoutInflater(this);
		boolean stat = getBaseContext().bindService(
				new Intent(this,NetworkComponentHostService.class),
				mServiceConnection,
				Context.BIND_AUTO_CREATE);
		// There is no early return here, so the receiver is still registered; onDestroy
		// unregisters it.
		if (stat == false)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not bind to NCHS");
			finish();
		}
		mFilter = new IntentFilter();
		mFilter.addAction(Globals.NCHS_COMPONENT_STATE_UPDATED_INTENT);
		registerReceiver(mReceiver, mFilter);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mChangeListener.Destroy();
		// Unbinds through the same base context used for binding, pairing with onCreate.
		getBaseContext().unbindService(mServiceConnection);
		unregisterReceiver(mReceiver);		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The first resume usually happens before the connection exists; in that case the UI comes
		// from onServiceConnected instead.
		if(mService != null)
			initGUI();
	}
}
