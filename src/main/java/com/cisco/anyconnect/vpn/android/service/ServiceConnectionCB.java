package com.cisco.anyconnect.vpn.android.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * This class holds the callbacks made to the client of ServiceConnectionManager
 * when certain events happen.
 * 
 * 
 */
public abstract class ServiceConnectionCB {
	/**
	 * May be any Context, but only an Activity gets the bind timeout dialog.
	 */
	private Context mParent;

	public ServiceConnectionCB(Context parent) {
		mParent = parent;
	}

	/**
	 * Called when SCM will disconnect from the service. This is called right
	 * before it is unbound.
	 * 
	 */
	public void OnServiceWillDisconnect(IVpnService ivs, boolean shutdown,
			String errorMessage) {
	}

	/**
	 * Called when the service is disconnected. If SCM is visible, it may
	 * displays the connecting dialog.
	 * 
	 */
	public void OnServiceDisconnected() {
	}

	/**
	 * Called when service is up and running
	 * 
	 * @param ivs
	 *            the connected vpn service
	 */
	public abstract void OnServiceConnected(IVpnService ivs);

	/**
	 * Called when the SCM want to display the connecting message. This is only
	 * called when SCM is visible.
	 * 
	 */
	public void ShowConnectingMessage() {
		// The default is a short toast. Override to show something else, or nothing.
		Toast.makeText(mParent, "Connecting to VPN Service. Please Wait...",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Called when SCM times out attempting to bind. The error dialog is only
	 * shown when the parent is an activity.
	 * 
	 */
	public void OnBindTimeout() {

		// Non-activity contexts get no feedback on a bind timeout by default.
		if (mParent instanceof android.app.Activity) {
			new AlertDialog.Builder(this.mParent)
					.setTitle("Error")
					.setMessage("Failed to bind to VpnService")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								// Pressing OK closes the parent activity, because it cannot work
								// without the service.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									((Activity) ServiceConnectionCB.this.mParent).finish();
								}
							}).show();
		}
	}

	/**
	 * Returns the parent context (i.e. the activity being passed in the
	 * constructor).
	 * 
	 * @return parent context
	 */
	Context GetContext() {
		return mParent;
	}
}
