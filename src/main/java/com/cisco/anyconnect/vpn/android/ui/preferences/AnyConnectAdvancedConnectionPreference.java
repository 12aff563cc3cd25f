package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * The Advanced Connection Preference when clicked causes a new screen to
 * appear, started from the parent activity with the current connection.
 */
public class AnyConnectAdvancedConnectionPreference extends AnyConnectPreference implements
AnyConnectPreference.AnyConnectPreferenceOnClickListener {
	/**
	 * Request code the parent activity gets back in onActivityResult when the advanced editor
	 * finishes.
	 */
	final public static int REQUEST_CODE_ADVANCED_PREFERENCES = 1337;

	private static final String ENTITY_NAME = "AnyConnectAdvancedConnectionPreference";
	private Activity mParent;
	private VpnConnection mConnection;

	public AnyConnectAdvancedConnectionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		SetAnyConnectPreferenceOnClickListener(this);
	}

	@Override
	public void UpdateFromPersistenceManager() {
		// nothing to do
	}

	@Override
	public void onAnyConnectPreferenceClick(AnyConnectPreference pref) {
		// SetParentActivity and SetConnection must both be called before a click. Until then a
		// click only logs and opens nothing.
		if ((mConnection == null) || (mParent == null)) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "error: null mConnection or mParent");
			return;
		}
		Intent intent = new Intent(
				"com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_ADVANCED_SHOW_INTENT");
		// The cast throws ClassCastException unless the connection is Parcelable. The receiving
		// activity has to read the same "VpnConnection" extra key.
		intent.putExtra("VpnConnection", (Parcelable) mConnection);
		mParent.startActivityForResult(intent, REQUEST_CODE_ADVANCED_PREFERENCES);
	}

	/*
	 * called by parent activity to give us our activity to start other
	 * activities with and call back from
	 */
	public void SetParentActivity(Activity act) {
		mParent = act;
	}

	public void SetConnection(VpnConnection connection) {
		mConnection = connection;
	}


}
