/*
 * Edits one VPN connection: the one named in the launching intent, or a new one when no usable
 * name is given. onCreate reads the name, builds a list-change listener and activates a
 * ServiceConnectionManager. When OnServiceConnected fires, it registers the listener, looks up or
 * creates the connection, wraps it in ConnectionPreferences (which getSharedPreferences also
 * returns) and inflates the preference UI. Saving goes through validateAndSave, which raises
 * mSaveInProgress under mSaveLock so the listener ignores list updates caused by its own save.
 * Advanced settings arrive through onActivityResult and are held in mPendingAdvancedSettings until
 * the service connection has built mPreferences.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectionType;
import com.cisco.anyconnect.vpn.android.service.IConnectionListener;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.service.VpnConnectionValidationError;
import com.cisco.anyconnect.vpn.android.ui.helpers.ConnectionPreferences;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectAdvancedConnectionPreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectEditTextPreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectPreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectPreferenceManager;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.ui.view.ButtonBar;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;

public class ConnectionEditorActivity extends ACActivity {
	
	private static final String ENTITY_NAME = "ConnectionEditorActivity";
	/**
	 * True only while validateAndSave runs. ConnectionUpdateCB reads it to skip list updates
	 * caused by the save itself; it is always read and written under mSaveLock because that
	 * callback is not tied to the UI thread.
	 */
	private boolean mSaveInProgress = false;
	private Object mSaveLock = new Object();
	private ServiceConnectionManager mServiceConnMgr;
	/**
	 * Stays null until OnServiceConnected has looked up or created the connection, so code that
	 * may run earlier must check it.
	 */
	private VpnConnection mConnection;
	private IVpnConnectionList mConnectionList;
	private IConnectionListener mConnectionListener;
	/**
	 * Taken from the intent extra. It is null when the extra is absent or longer than 64
	 * characters, and a null name makes OnServiceConnected create a new connection.
	 */
	private String mConnectionName;
	private LayoutInflater mInflater;
	/**
	 * Holds an advanced-settings result that came back before mPreferences existed;
	 * OnServiceConnected applies it and then clears it.
	 */
	private Intent mPendingAdvancedSettings;
	private ConnectionPreferences mPreferences;
	private AnyConnectPreferenceManager mPreferenceMgr;
	/**
	 * Input-type values given to setInputType on the name and host edit fields in
	 * OnServiceConnected.
	 */
	private static final int INPUT_TYPE_AUTO_CAPS = 0x00004001;
	private static final int INPUT_TYPE_URI = 0x00000011;
	
	/**
	 * Before the service has connected there is nothing to save, so the activity just closes.
	 * Otherwise it stays open when validation fails, so the user can correct the input.
	 */
	@Override
	public void onBackPressed() {
		if (mConnection == null) {
			finish();
			return;
		}
		boolean stat = validateAndSave();
		if (stat) {
			finish();
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent;
		Bundle extras;
		
		intent = this.getIntent();
		extras = intent.getExtras();
		if(extras != null) {
			mConnectionName = intent.getExtras().getString("com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_KEY_CONNECTION_NAME");
			// A name over 64 characters is rejected with a popup and dropped, so a blank new
			// connection is edited instead.
			if( mConnectionName != null && 64 < mConnectionName.length() ) {
				Globals.PopupError(this, UITranslator.getString(R.string.host_name_too_long));
				mConnectionName = null;
			}
		}
		
		// Runs when the service reports that the connection list changed, which means the list
		// this editor holds may be stale.
		mConnectionListener = new IConnectionListener.Stub() {
			
			public void ConnectionUpdateCB(final IVpnConnectionList connList) {
				//we always want to complete the save if we are already in the middle of saving a profile
				//so we just want to know if Connections were modified and we aren't doing a save-operation right now.
				synchronized(mSaveLock) {
					// Updates that arrive while this activity is saving come from that save and
					// must not close the editor halfway through.
					if(mSaveInProgress) {
						return;
					}
				}
				runOnUiThread( 
					new Runnable() { public void run() {
						// IsVisible reflects the flag passed from onResume and onPause. A hidden
						// editor closes quietly; a visible one shows a terminal error so the user
						// sees why it is closing.
						if( !mServiceConnMgr.IsVisible() ) {
							AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Connections were updated outside of our process, closing...");
							finish();
						}
						else {
							Globals.OnTerminalError(ConnectionEditorActivity.this,
									UITranslator.getString(R.string.connections_modified_in_another_process));
						}
					}});
			}
		};

		mServiceConnMgr = new ServiceConnectionManager( new ServiceConnectionCB(this) {
			
			public void OnServiceConnected(IVpnService vpnService) {
				AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnServiceConnected");
				
				try {
					boolean stat;
					
					// Without the listener, outside edits would go unnoticed, so a failed
					// registration ends the editor through OnTerminalError.
					stat = vpnService.RegisterConnectionListener(mConnectionListener);
					if (!stat) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterConnectionHandler failed");
						Globals.OnTerminalError(ConnectionEditorActivity.this,
								UITranslator.getString(R.string.failed_to_register));
					}
					else {
						//Get the connection that we are to display from the list.
						mConnectionList = vpnService.GetConnectionList();
						
						//try and retrieve the connection, if it was provided...
						if(mConnectionName != null) {
							if( 64 < mConnectionName.length() ) {
								Globals.PopupError(ConnectionEditorActivity.this, UITranslator.getString(R.string.host_name_too_long));
								mConnectionName = null;
							}
							else {
								// GetConnection may return null for an unknown name; the null
								// check below then falls through to creating a new connection.
								mConnection = mConnectionList.GetConnection(mConnectionName);
							}
						}
						//no connection found or named
						if( mConnection == null) {
							//need to add a new connection to the list
							mConnection = mConnectionList.CreateNew();
							//Creates new connections with Certauth set to default of 'Automatic'
							mConnection.SetCertAuthMode(CertAuthMode.Automatic);
						}
						
						//create the preferences object that will marshal values
						mPreferences = new ConnectionPreferences(mConnection);
						
						//create the preferenceManager object
						mPreferenceMgr = new AnyConnectPreferenceManager();
						// Preference reads and writes go to mPreferences, which forwards them to
						// mConnection.
						mPreferenceMgr.SetPersistenceManager(AnyConnectPreferenceManager.PersistenceType.LOCAL, mPreferences);
						
						//apply any settings we may have had earlier, but left until the connection was established
						if(mPendingAdvancedSettings != null) { 
							// This must run after mPreferences is assigned, because
							// applyAdvancedSettings calls mPreferences.SetConnection.
							applyAdvancedSettings(mPendingAdvancedSettings);
							mPendingAdvancedSettings = null;
						}
						
						//Setup the Preferences UI
						mInflater = ThemeManager.GetLayoutInflater(ConnectionEditorActivity.this);
						View mainView = mInflater.inflate(R.layout.connection_editor, null);
						if(mainView == null) {
							Globals.OnTerminalError(ConnectionEditorActivity.this, 
									UITranslator.getString(R.string.error_view_not_found));
						}
						else {
							setContentView(mainView);
							ThemeManager.ApplyExternalTheme(mainView);
							
							//Now setup the rest of the preferences' UI as well
							LinearLayout prefContainer = 
								(LinearLayout) findViewById(R.id.connection_editor_ll_list_container);
							// Clears the container before the inflated preferences are added as
							// its only child.
							prefContainer.removeAllViews();
							View prefs = mPreferenceMgr.InflatePreferencesFromXml(
									ConnectionEditorActivity.this, R.xml.connection_editor_preferences);
							if(prefs == null) {
								Globals.OnTerminalError(ConnectionEditorActivity.this, 
										UITranslator.getString(R.string.preferences_could_not_be_inflated));
							}
							else {
								//Lay out the preferences in the container.
								//If the connection is profile imported, the name and host fields are disabled
								//and the "profile imported" header is shown.
								//Name fields use auto-capitalized text input, host fields use URI input.
								//Then the advanced preference is linked to this activity and the connection,
								//and lastly the buttons are set up.
								prefContainer.addView(prefs);
								TextView profileHeaderText = 
									(TextView) findViewById(R.id.connection_editor_tv_profile_imported_header);
								// Profile-imported connections keep their name and host, so those
								// two fields are disabled and the header explains why.
								if( ConnectionType.Profile_Imported == mConnection.GetType() ) {
									disablePreference( "name" );
									disablePreference( "host" );
									if(profileHeaderText != null) {
										profileHeaderText.setText(UITranslator.getString(
											R.string.cannot_modify_profile_imported_connections));
										profileHeaderText.setVisibility(View.VISIBLE);
									}
									else { //well, it should have been there anyway
										AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
												"Could not find profile header textview...");
									}
								}
								else { //well, it should not have been visible anyway
									if(profileHeaderText != null)
										profileHeaderText.setVisibility(View.GONE);
								}
								AnyConnectEditTextPreference namePref = 
									(AnyConnectEditTextPreference) 
										mPreferenceMgr.findPreference("name");
								if(namePref != null) {
									namePref.setInputType(INPUT_TYPE_AUTO_CAPS);
								}
								AnyConnectEditTextPreference hostPref = 
									(AnyConnectEditTextPreference) 
										mPreferenceMgr.findPreference("host");
								if(hostPref != null) {
									hostPref.setInputType(INPUT_TYPE_URI);
								}
								// The advanced preference is given this activity and the
								// connection it should edit.
								AnyConnectAdvancedConnectionPreference advPref = 
									(AnyConnectAdvancedConnectionPreference) 
										mPreferenceMgr.findPreference("advanced_connection");
								if(advPref != null) {
									advPref.SetParentActivity(ConnectionEditorActivity.this);
									advPref.SetConnection(mConnection);
								}
								setUpButtons();
							}
						}
					}
				} catch(RemoteException e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
							"exception occurred while registering callbacks and getting connections");
					Globals.OnTerminalError(ConnectionEditorActivity.this, 
							UITranslator.getString(R.string.failed_to_register));
				}
			}
			
			// Unregisters the listener first; a failure here is only logged. After a forced
			// shutdown, a non-empty message ends the editor with that message as a terminal error,
			// and an empty one just finishes. A shutdown that is not forced leaves the activity
			// open.
			public void OnServiceWillDisconnect(IVpnService vpnService, boolean isForcedShutdown, String shutdownMsg) {
				boolean stat;
				
				try {
					stat = vpnService.UnregisterConnectionListener(mConnectionListener);
					if (!stat) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterConnectionListener failed");
					}
				} catch (RemoteException e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred while unregistering callbacks");
				}

				if (isForcedShutdown) {
					if (shutdownMsg.length() > 0) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, shutdownMsg);
						Globals.OnTerminalError(ConnectionEditorActivity.this, shutdownMsg);
					}
					else {
						finish();
					}
				}
			}
			
			public void OnServiceDisconnected() {
				AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnServiceDisconnected");
			}
			
		});	

		// If the manager cannot start, OnServiceConnected will never run, so the editor ends with
		// a terminal error.
		boolean stat = mServiceConnMgr.Activate();
		if (!stat) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ServiceConnMgr.Activate failed");
			Globals.OnTerminalError(ConnectionEditorActivity.this,
					UITranslator.getString(R.string.failed_to_connect_to_service));
		}		
	}
	
	/**
	 * Disables the preference with the given key, or logs whether the key was missing or null.
	 */
	private void disablePreference(String pref) {
		AnyConnectPreference p = mPreferenceMgr.findPreference(pref);
		if(p != null) {
			p.setEnabled(false);
		} 
		else {
			if(pref != null) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
					"Could not find preference with key: " + pref);
			}
			else {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
						"preference name passed to disablePreference() was null");
			}
		}
	}
	
	/**
	 * Returns true when the connection was saved or was left unpopulated, and in both cases it has
	 * already called finish. It returns false when input was rejected or a remote error occurred.
	 */
	private boolean validateAndSave() {
		boolean result = false;
		synchronized(mSaveLock) { 
			mSaveInProgress = true;
		}
		try {
			// Name and host lengths are checked here, before calling the service, against the same
			// 64-character limit used for the intent extra.
			if( mConnection.GetName() != null && 
					(64 < mConnection.GetName().length() ) ) {
				Globals.PopupError(ConnectionEditorActivity.this, UITranslator.getString(R.string.host_name_too_long));
			}
			else if( mConnection.GetHost() != null &&
					(64 < mConnection.GetHost().length() ) ) {
				Globals.PopupError(ConnectionEditorActivity.this, UITranslator.getString(R.string.host_addr_too_long));
			}
			else {
				// Save returns a bitmask of validation errors, and only the value equal to None's
				// bitmask means success.
				int returnCode = mConnectionList.Save(mConnection);
				String errorString = "";
				if(returnCode == VpnConnectionValidationError.None.GetBitmask()) {
					Toast.makeText(this, UITranslator.getString(
							R.string.vpn_connection_save_success), Toast.LENGTH_SHORT).show();
					finish();
					result = true;
				}
				//however, if the user didn't intend to save anything
				else if( (VpnConnectionValidationError.Unpopulated.GetBitmask() & returnCode) != 0 ) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "connection unpopulated, not persising");
					finish();
					result = true;
				}
				//otherwise the user input was rejected
				else {
					// Each error bit set adds one translated line. For example, a code with both
					// the InvalidHost and DuplicateName bits set gives a two-line message.
					if( (VpnConnectionValidationError.InvalidHost.GetBitmask() & returnCode) != 0) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "invalid host");
						errorString = errorString + 
							UITranslator.getString(R.string.vpn_connection_save_error_invalid_host)+Globals.LINE_SEPARATOR;
					}
					if( (VpnConnectionValidationError.InvalidName.GetBitmask() & returnCode) != 0) {
						//Be sure not to throw up a bogus dialog stipulating invalid name when actually it's just blank
						if( ( (VpnConnectionValidationError.InvalidHost.GetBitmask() & returnCode) == 0 ) 
									&& ( mConnection.GetName() == null 
								|| "".equals(mConnection.GetName()) ) ) {
							mConnection.SetName(mConnection.GetHost());
							result=validateAndSave();
							return result;
						}
						else {
							AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "invalid Name");
							errorString = errorString + 
								UITranslator.getString(R.string.vpn_connection_save_error_invalid_name)+Globals.LINE_SEPARATOR;
						}
					}
					if( (VpnConnectionValidationError.DuplicateName.GetBitmask() & returnCode) != 0) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "duplicate name");
						errorString = errorString + 
							String.format(UITranslator.getString(R.string.vpn_connection_save_error_duplicate_name), mConnection.GetName()) +
								Globals.LINE_SEPARATOR;
					}
					if( (VpnConnectionValidationError.InvalidState.GetBitmask() & returnCode) != 0) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "invalid state");
						errorString = errorString + 
							UITranslator.getString(R.string.vpn_connection_save_error_invalid_state)+Globals.LINE_SEPARATOR;
					}
					if( (VpnConnectionValidationError.InvalidCertificate.GetBitmask() & returnCode) != 0) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "invalid certificate");
						errorString = errorString +
							UITranslator.getString(R.string.vpn_connection_save_error_invalid_certificate)+Globals.LINE_SEPARATOR;
					}
					// No known bit matched, so no message was built; the save cannot be reported
					// usefully and is treated as terminal.
					if(errorString.equals("")) { //unknown error reported by the connection list
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unknown returnCode from Connection save: "+returnCode);
						Globals.OnTerminalError(ConnectionEditorActivity.this, 
							UITranslator.getString(R.string.vpn_connection_save_unrecoverable_error));
					}
					else {
						Globals.PopupError(ConnectionEditorActivity.this, errorString);
					}
				}
			}
		} catch(RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
				"RemoteException occured during IVPNConnection save");
			Globals.OnTerminalError(ConnectionEditorActivity.this, 
					UITranslator.getString(R.string.vpn_connection_save_unrecoverable_error));
		} finally {
			// Runs on every path, including a RemoteException, so the listener resumes handling
			// outside updates.
			synchronized(mSaveLock) { 
				mSaveInProgress = false;
			}
		}
		return result;
	}
	
	/**
	 * The positive button saves through validateAndSave. The negative button closes without
	 * calling Save, so the connection list keeps its last saved state.
	 */
	private void setUpButtons() {
		ButtonBar buttonBar = (ButtonBar) findViewById(R.id.connection_editor_buttonbar);
		buttonBar.setPositiveButtonOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean stat = validateAndSave();
				if(stat == true) {
					finish();
				}
			}
		});
		
		buttonBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	* Override this method so that the ConnectionPreferences object is used as the shared preferences.
	*/
	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		// Returns mPreferences for any name and mode, so it gives null until OnServiceConnected
		// has run.
		return mPreferences;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// Sets the visibility flag that ConnectionUpdateCB checks, so it can choose between a
		// silent finish and an error dialog.
		mServiceConnMgr.OnVisibilityChange(true);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Marks the activity hidden, so list changes from outside now close it without a dialog.
		mServiceConnMgr.OnVisibilityChange(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Lets the manager release its service connection when the editor is destroyed.
		mServiceConnMgr.Deactivate();
		super.onDestroy();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results with request code 1337 that carry data are handled; all others are ignored.
		if(1337 == requestCode) {
			if(data != null) {
				if(mPreferences == null) {
					// mPreferences is still null because the service has not connected, so the
					// result is stored and applied later in OnServiceConnected.
					mPendingAdvancedSettings = data;
				}
				else {
					applyAdvancedSettings(data);
				}
			}
		}
	}
	
	private void applyAdvancedSettings(Intent data) {
		// Copies the IPsec use, IPsec auth mode, IKE identity and cert auth mode from the returned
		// connection onto mConnection.
		VpnConnection advConnPref = data.getParcelableExtra("VpnConnection");
		if(advConnPref != null) {
			mConnection.SetIsIPsecUsed(advConnPref.GetIsIPsecUsed());
			mConnection.SetIPsecAuthMode(advConnPref.GetIPsecAuthMode());
			mConnection.SetIKEIdentity(advConnPref.GetIKEIdentity());
			CertAuthMode certauth = advConnPref.GetCertAuthMode();
			// Manual mode is set together with the certificate common name and hash; any other
			// mode is set on its own.
			if(CertAuthMode.Manual == certauth) {
				mConnection.SetManualCertAuthMode(advConnPref.GetCertCommonName(), advConnPref.GetCertHash());
			}
			else {
				mConnection.SetCertAuthMode(certauth);
			}
			// Passes the updated connection back to mPreferences.
			mPreferences.SetConnection(mConnection);
		}
		else {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
					"error: no vpnconnection object returned by advanced preferences");
		}
	}

	
}
