package com.cisco.anyconnect.vpn.android.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.OperatingModeParcel;
import com.cisco.anyconnect.vpn.android.service.PreferenceInfoParcel;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.ui.helpers.RemoteControlMode;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectCheckboxPreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectListPreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectPreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectPreferenceManager;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectStylePreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.LocalPersistenceManager;
import com.cisco.anyconnect.vpn.android.ui.preferences.NchsPersistenceManager;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.OperatingMode;
import com.cisco.anyconnect.vpn.jni.Preference;

/**
 * Settings activity for editing the preferences in a list.
 */
public class SettingsActivity extends ACActivity
{
	/*
	 * Private static member data
	 */

	// Source name used for logging
	private final static String ENTITY_NAME = "SettingsActivity";

	// The options menu id for the Additional Information option
	private final static int OPTION_MENU_ADDITIONAL_INFORMATION_ID = 0;

	// Array of options menu items for the options menu
	private final static ACOptionsMenuItem OPTION_MENU_ITEMS[] =
		new ACOptionsMenuItem[] { new ACOptionsMenuItem(R.string.additional_information,
				R.drawable.diagnostics) };

	// Total number of options menu items
	private static final int TOTAL_OPTION_MENU_ITEMS = OPTION_MENU_ITEMS.length;

	/*
	 * Private member data
	 */

	// Flag indicating the preference manager has been initialized
	private boolean mInitialized;

	// Flag indicating the NCHS is connected
	private boolean mNchsConnected;

	// Flag indicating the NCHS binding is held and must be released
	private boolean mNchsBound;

	// Flag indicating the application has changed, so we should redraw the
	// options menu the next time it is displayed
	private boolean mRedrawOptionsMenu = false;

	// The AnyConnect preference manager
	private final AnyConnectPreferenceManager mPreferenceMgr = new AnyConnectPreferenceManager();

	// Shared preferences change listener
	private SharedPreferences.OnSharedPreferenceChangeListener mPrefListener;

	// VPN service
	private IVpnService mVpnService;

	// Flag to ignore a preference change due to updating it in software.
	private boolean mIgnoreManualPrefChange = false;

	// Cached PreferenceInfoParcel
	private PreferenceInfoParcel mPreferenceInfo;

	// Cached automatic VPN preference
	private Preference mAutomaticVpnPref;

	/**
	 * Gets the AutomaticVpn preference from the core engine.
	 */
	private void getAutomaticVpnPreference()
	{
		// Both fields are cleared first, so a null service, a RemoteException or a missing policy
		// entry leaves them null rather than holding values from an earlier call.
		mAutomaticVpnPref = null;
		mPreferenceInfo = null;

		try
		{
			// This goes through the connection manager, not mVpnService, so it does not depend on
			// OnServiceConnected having stored the reference.
			IVpnService vpnService = mVPNServiceConnection.GetService();
			if (vpnService != null)
			{
				PreferenceInfoParcel prefInfo = vpnService.GetPreferences();
				if (prefInfo != null)
				{
					for (Preference pref : prefInfo.prefs)
					{
						if (pref.id == Preference.PreferenceId.AutomaticVPNPolicy)
						{
							// The parcel is cached only together with the matching preference, so
							// the two fields are either both set from the same parcel or both
							// null. If the entry appears more than once, the last one wins.
							mPreferenceInfo = prefInfo;
							mAutomaticVpnPref = pref;
						}
					}
				}
			}
		}
		catch (RemoteException e)
		{
			// Log an error message
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"getAutomaticVpnPreference", e);
		}
	}

	/**
	 * Callback for the VPN service connection.
	 */
	private ServiceConnectionCB mVPNCallback = new ServiceConnectionCB(this)
	{
		/**
		 * The VPN service connection interface method called when the VPN service is connected.
		 */
		@Override
		public void OnServiceConnected(IVpnService vpnService)
		{
			// Save a reference to the service
			mVpnService = vpnService;

			// Sync up the FIPS user preference with the current core setting
			AnyConnectCheckboxPreference fipsPref =
					(AnyConnectCheckboxPreference) mPreferenceMgr.findPreference("Fips");
			// Skipped when the Fips preference has not been inflated or the service has already
			// dropped.
			if (fipsPref != null && mVpnService != null)
			{
				try
				{
					// This is the same "UserPreferences" file the change listener is registered on
					// in finishCreate. A mode of 0 is MODE_PRIVATE.
					boolean fipsPrefVal =
							getSharedPreferences("UserPreferences", 0).getBoolean("Fips", false);
					boolean fipsServiceVal =
							mVpnService.IsOperatingMode(new OperatingModeParcel(OperatingMode.FIPS));
					if (fipsServiceVal != fipsPrefVal)
					{
						// Update the preference to match the current core setting.
						// Note: the mIgnoreManualPrefChange flag is needed here because
						//  the preference could be being changed by software as opposed
						//  to directly via a user preference change on the UI.
						mIgnoreManualPrefChange = true;
						// setValue writes the shared preference and fires the listener, which
						// consumes the flag. The listener clears the flag on the next change of
						// any key, so it must be set only right before a write that changes the
						// stored value.
						fipsPref.setValue(fipsServiceVal);
					}
				}
				catch (RemoteException e)
				{
					// Log an error message
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
							"Unexpected RemoteException", e);
				}
			}

			// Show the automatic VPN preference if it is set by policy
			if (mInitialized)
			{
				showDisableAutomaticVpnPreference();
			}
		}

		/**
		 * The VPN service connection interface method called when the VPN service will disconnect.
		 */
		@Override
		public void OnServiceWillDisconnect(IVpnService vpnService, boolean isForcedShutdown,
				String shutdownMsg)
		{
			// The FIPS handler checks mVpnService for null and does nothing once it is cleared.
			mVpnService = null;
		}
	};

	// VPN service connection manager
	private ServiceConnectionManager mVPNServiceConnection = new ServiceConnectionManager(mVPNCallback);

	/**
	 * Shows the diable automatic VPN preference if it is set by policy.
	 * Hides the preference if it is not set by policy.
	 */
	private void showDisableAutomaticVpnPreference()
	{
		// The lookup result is only used when the policy preference exists in the core.
		AnyConnectCheckboxPreference automaticVpnPref =
				(AnyConnectCheckboxPreference) mPreferenceMgr.findPreference("AutomaticVpn");

		// Get the preference info
		getAutomaticVpnPreference();

		// The container is hidden both when the policy is absent and when the core could not be
		// reached.
		if (mAutomaticVpnPref == null)
		{
			findViewById(R.id.settings_editor_automatic_vpn_container).setVisibility(View.GONE);
		}
		else
		{
			// Initialize the preference value
			automaticVpnPref.setValue("true".equals(mAutomaticVpnPref.promptEntry.value));
		}
	}

	/**
	 * Callback for connecting with the NCHS service
	 */
	private ServiceConnection mNCHSConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// got a connection to NCHS, Add view
			INetworkComponentHostService nchsService =
					INetworkComponentHostService.Stub.asInterface(service);
			// asInterface returns null for a null binder, which is counted as not connected.
			mNchsConnected = (nchsService != null);

			if (mNchsConnected == false)
			{
				// Report error here
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
						"failed to get NCHS interface.");
			}

			// The first good connection builds the UI. Later reconnections only rebind the NCHS
			// persistence. If finishCreate fails, mInitialized stays false and the next connection
			// tries again.
			if (mInitialized == false)
			{
				finishCreate(nchsService);
			}
			else
			{
				updateRemoteService(nchsService);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// NCHS is gone
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "lost NCHS service");
			mNchsConnected = false;
			// Passing null detaches HideIcon and BootLaunch from the lost service.
			updateRemoteService(null);
		}
	};

	/**
	 * Update from new service binding
	 */
	private void updateRemoteService(INetworkComponentHostService nchsService)
	{
		// This stays null when there is no service, which detaches the preferences below.
		NchsPersistenceManager remote_persist = null;
		if (nchsService != null)
		{
			remote_persist = new NchsPersistenceManager(getPackageName(), nchsService);
		}

		// Only HideIcon and BootLaunch are rebound here. Each one reloads its value from the new
		// manager right away.
		AnyConnectPreference pref = mPreferenceMgr.findPreference("HideIcon");
		if (pref != null)
		{
			pref.SetAnyConnectPersistenceManager(remote_persist);
			pref.UpdateFromPersistenceManager();
		}

		pref = mPreferenceMgr.findPreference("BootLaunch");
		if (pref != null)
		{
			pref.SetAnyConnectPersistenceManager(remote_persist);
			pref.UpdateFromPersistenceManager();
		}
	}

	/**
	 * Get the currently selected theme in order to apply it on this thread
	 */
	@Override
	public Resources.Theme getTheme()
	{
		Resources.Theme theme = null;

		// The style is only applied until it has taken effect once. A null result falls through to
		// the default theme.
		if (mChangeListener.IsActivityThemeApplied() == false)
		{
			theme = mChangeListener.ApplyActivityStyle();
			if (theme != null)
			{
				return theme;
			}
		}

		// Return the current theme if it has not changed
		// or if event has not been received yet
		return super.getTheme();
	}

	/**
	 * Theme could have changed on the settings page.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// The style list is refreshed each time the window regains focus, but only while NCHS is
		// bound. A missing style preference is treated as terminal.
		if (hasFocus && mNchsConnected)
		{
			AnyConnectStylePreference stylesPreference =
					(AnyConnectStylePreference) mPreferenceMgr.findPreference("style");

			if (stylesPreference == null)
			{
				Globals.OnTerminalError(SettingsActivity.this,
						UITranslator.getString(R.string.preference_missing_error));
			}
			else
			{
				stylesPreference.setEntries(ThemeManager.GetAllDisplayNames());
				stylesPreference.setEntryValues(ThemeManager.GetAllDisplayNames());
			}
		}
	}

	/**
	 * Called when the activity is launched.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The NCHS interface is looked up by its class name. The rest of setup continues in
		// finishCreate from the connection callback.
		boolean stat = bindService(new Intent(INetworkComponentHostService.class.getName()),
				mNCHSConnection, Context.BIND_AUTO_CREATE);
		mNchsBound = stat;

		if (stat == false)
		{
			Globals.OnTerminalError(this,
					UITranslator.getString(R.string.failed_to_connect_to_nchs));
		}
		else
		{
			// The VPN service is only activated once the NCHS bind has been accepted.
			stat = mVPNServiceConnection.Activate();
			if (stat == false)
			{
				Globals.OnTerminalError(this,
						UITranslator.getString(R.string.failed_to_connect_to_service));
				finish();
			}
		}
	}

	/**
	 * Rest of create once we have context for NCHS connection
	 */
	private void finishCreate(INetworkComponentHostService nchsService)
	{
		// A bound service that yields no interface is treated as terminal.
		if (nchsService == null)
		{
			Globals.OnTerminalError(this,
					UITranslator.getString(R.string.failed_to_connect_to_nchs));
		}
		else
		{
			// Create a shared preference change listener
			mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener()
			{

				/**
				 * Listens for shared preference changes.
				 */
				@Override
				public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
				{
					/*
					 * Check to see if the preference is to be ignored.
					 */
					if (mIgnoreManualPrefChange)
					{
						// This is a one-shot guard: it swallows exactly one change event, whatever
						// its key, and then lets later events through.
						mIgnoreManualPrefChange = false;
						return;
					}

					/*
					 * Handle FIPS specially.
					 */
					if (key.equals("Fips"))
					{
						// Get the Fips preference.
						final AnyConnectCheckboxPreference fipsPref =
								(AnyConnectCheckboxPreference) mPreferenceMgr.findPreference("Fips");
						// A FIPS change while the preference or the service is missing raises no
						// dialog and is not sent to the core.
						if (fipsPref != null && mVpnService != null)
						{
							// Initialize the local fips value.
							final boolean fipsval = fipsPref.getValue();

							// Show a warning dialog.
							AlertDialog warning =
									new AlertDialog.Builder(SettingsActivity.this).setTitle(
											UITranslator.getString(R.string.fips_exit_warning_title))
											.setMessage(
													UITranslator
															.getString(R.string.fips_exit_warning_message))
											.setPositiveButton(UITranslator.getString(R.string.yes),
													new DialogInterface.OnClickListener()
													{
														@Override
														public void onClick(DialogInterface dialog,
																int which)
														{
															boolean stat;
															try
															{
																stat =
																		mVpnService
																				.SetFipsMode(fipsPref
																						.getValue());
																// fipsval holds the new value, so the inverse is the
																// value before the toggle. For example, if the box
																// was just checked, fipsval is true and the box goes
																// back to false.
																if (stat == false)
																{
																	// Fips failed. Make sure the
																	// checkbox shows the right
																	// state.
																	mIgnoreManualPrefChange = true;
																	fipsPref.setValue(fipsval ? false
																			: true);

																	// Show an error popup.
																	Intent popupIntent =
																			new Intent(
																					"com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
																	// NEW_TASK is required here to start the popup
																	// activity.
																	popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																	popupIntent
																			.putExtra(
																					"com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY",
																					UITranslator
																							.getString(R.string.fips_preference_error_message));
																	popupIntent
																			.putExtra(
																					"com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY",
																					true);
																	SettingsActivity.this
																			.startActivity(popupIntent);
																}
																else
																{
																	// Result code asking the caller to restart
																	setResult(Globals.RESULT_FINISH_ACTIVITY);
																	// Disconnect from NCHS.
																	if (mNchsBound)
																	{
																		// unbindService throws if the service is not bound,
																		// so unbinding is guarded by the flag. Clearing it
																		// here keeps onDestroy from unbinding a second
																		// time.
																		unbindService(mNCHSConnection);
																		mNchsBound = false;
																	}

																	// Disconnect from the VPN
																	// service.
																	mVPNServiceConnection
																			.Deactivate();

																	mNchsConnected = false;

																	// Finish this activity
																	finish();
																}
															}
															catch (RemoteException e)
															{
																AppLog.logDebugMessage(
																		AppLog.Severity.DBG_ERROR,
																		ENTITY_NAME,
																		"RemoteException caught while setting fips mode");
																// Make sure the checkbox shows the right state.
																mIgnoreManualPrefChange = true;
																fipsPref.setValue(fipsval ? false : true);
																Intent popupIntent = new Intent(
																		"com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
																popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																popupIntent.putExtra(
																		"com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY",
																		UITranslator.getString(R.string.fips_preference_error_message));
																popupIntent.putExtra(
																		"com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY",
																		true);
																SettingsActivity.this.startActivity(popupIntent);
															}
														}
													})
											.setNegativeButton(UITranslator.getString(R.string.no),
													new DialogInterface.OnClickListener()
													{
														@Override
														public void onClick(DialogInterface dialog,
																int which)
														{
															// The user declined, so the box is reverted to the
															// previous value. The flag swallows the change event
															// that this write raises.
															mIgnoreManualPrefChange = true;
															fipsPref.setValue(fipsval ? false : true);
														}
													}).setCancelable(false).create();
							// The dialog cannot be cancelled, so one of the two buttons always
							// runs and the checkbox is never left in an unconfirmed state.
							warning.show();
						}
					}
					else if (key.equals("AutomaticVpn"))
					{
						// This uses the connection manager's current service rather than
						// mVpnService.
						IVpnService vpnService = mVPNServiceConnection.GetService();
						if (vpnService == null)
						{
							AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
									"Unexpected null service");
						} else
						{
							// Get the local AutomaticVpn preference.
							AnyConnectCheckboxPreference pref =
									(AnyConnectCheckboxPreference) mPreferenceMgr
											.findPreference("AutomaticVpn");

							// This is null when the core has no AutomaticVPNPolicy entry or could
							// not be reached.
							if (mAutomaticVpnPref == null)
							{
								AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
										ENTITY_NAME,
										"Unexpected null AutomaticVpn preference.");
							}
							else
							{
								// Copy the AutomaticVpn preference to the Core
								//  shared preference structure.
								mAutomaticVpnPref.promptEntry.value = pref.getValue() ? "true" : "false";

								// mAutomaticVpnPref is the same object as the element in
								// mPreferenceInfo.prefs, so the assignment above already changed
								// the parcel that is saved here.
								try
								{
									// Save the preference info.
									boolean stat = vpnService.SavePreferences(mPreferenceInfo);
									if (!stat)
									{
										AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
												ENTITY_NAME,
												"SavePreferences failed");
									}
								}
								catch (RemoteException e)
								{
									// Log an error message
									AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
											"onSharedPreferenceChange", e);
								}
							}
						}
					}

				}
			};

			// Hook up the shared preference manager to the settings activity.
			final SharedPreferences sharedPrefs =
					getSharedPreferences("UserPreferences", MODE_PRIVATE);
			// Both persistence managers are installed before the preferences are inflated below.
			LocalPersistenceManager local = new LocalPersistenceManager(sharedPrefs);
			mPreferenceMgr.SetPersistenceManager(AnyConnectPreferenceManager.PersistenceType.LOCAL, local);
			NchsPersistenceManager remote =
					new NchsPersistenceManager(getPackageName(), nchsService);
			mPreferenceMgr.SetPersistenceManager(AnyConnectPreferenceManager.PersistenceType.NCHS, remote);
			// The listener is registered before inflation and stays registered for as long as the
			// activity exists.
			sharedPrefs.registerOnSharedPreferenceChangeListener(mPrefListener);

			// Inflate the layout containing a linear layout
			LayoutInflater inflater = ThemeManager.GetLayoutInflater(this);
			// A null view is treated as terminal, and the preferences are then never inflated.
			final View mainView = inflater.inflate(R.layout.settings, null);
			if (mainView == null)
			{
				Globals.OnTerminalError(this, getResources().getString(R.string.error_view_not_found));
			}
			else
			{
				// Note: this call sets the conent view...
				setContentView(mainView);

				ThemeManager.ApplyExternalTheme(mainView);

				// Cause the preferences list to touch theming info to start listening
				LinearLayout preferencesListContainer =
						(LinearLayout) findViewById(R.id.settings_editor_ll_list_container);
				// The container is cleared so that only the freshly inflated preference view is
				// shown.
				preferencesListContainer.removeAllViews();
				final View prefsView =
						mPreferenceMgr.InflatePreferencesFromXml(SettingsActivity.this,
								R.xml.settings_editor_preferences);
				if (prefsView == null)
				{
					Globals.OnTerminalError(this, getResources().getString(R.string.preferences_could_not_be_inflated));
				}
				else
				{
					// Add the inflated preferences view
					preferencesListContainer.addView(prefsView);

					AnyConnectStylePreference stylesPreference =
							(AnyConnectStylePreference) mPreferenceMgr.findPreference("style");

					if (stylesPreference == null)
					{
						Globals.OnTerminalError(SettingsActivity.this,
								UITranslator.getString(R.string.preference_missing_error));
					}
					else
					{
						// The entries and the entry values are both display names, so the current
						// style's display name set below matches one of the entries.
						stylesPreference.setEntries(ThemeManager.GetAllDisplayNames());
						stylesPreference.setEntryValues(ThemeManager.GetAllDisplayNames());
						stylesPreference.setValue(ThemeManager.GetCurrentStyle().GetDisplayName());
						stylesPreference
								.SetSummary(ThemeManager.GetCurrentStyle().GetDisplayName());

						// Set up remote control mode options
						AnyConnectListPreference remoteControlPref =
								(AnyConnectListPreference) mPreferenceMgr.findPreference(
										"RemoteControl");

						remoteControlPref.setEntries(RemoteControlMode.getTranslatedStrings());
						remoteControlPref.setEntryValues(RemoteControlMode.getStringValues());
						remoteControlPref.setEntryDescriptions(RemoteControlMode.getDescriptiveStringValues());

						// When no stored value exists, the default is Disabled.
						if (remoteControlPref.getValue() == null)
						{
							remoteControlPref.setValue(RemoteControlMode.Disabled.toString());
						}

						// Initialization done.
						mInitialized = true;

						// Show the automatic VPN preference if the VPN service is already connected
						if (mVpnService != null)
						{
							showDisableAutomaticVpnPreference();
						}
					}
				}
			}
		}
	}

	/**
	 * Handle terminating the activity.
	 */
	@Override
	public void onDestroy()
	{
		// Make sure to unbind from our services
		if (mNchsBound)
		{
			// unbindService throws if the service was never bound or was already unbound, so the
			// call is guarded by the flag.
			unbindService(mNCHSConnection);
		}

		mVPNServiceConnection.Deactivate();

		if (mPrefListener != null)
		{
			getSharedPreferences("UserPreferences", MODE_PRIVATE)
					.unregisterOnSharedPreferenceChangeListener(mPrefListener);
		}

		super.onDestroy();
	}

	/**
	 * Called once to check if there is an options menu.
	 * Subsequent calls to create, prepare, or select use onCreateOptionsMenu.
	 * Return true if there is an options menu.
	 */
	@Override
	public boolean hasOptionsMenu()
	{
		return true;
	}

	/**
	 * Method to populate the options menu with current values based on current translations
	 *
	 * @param menu
	 *            is the menu to repopulate with current values based on current translations.
	 */
	void populateOptionsMenu(Menu menu)
	{
		// Clear the menu items and start over
		menu.clear();

		// Iterate over the options menu items and add them to the menu
		int id = 0;
		// Menu item ids equal the array index, so index 0 is the id that onOptionsItemSelected
		// handles as OPTION_MENU_ADDITIONAL_INFORMATION_ID.
		for (id = 0; id < OPTION_MENU_ITEMS.length; id++)
		{
			// Titles come from the translator, so a translation change needs the redraw done in
			// onPrepareOptionsMenu.
			MenuItem menuItem = menu.add(0, id, 0, UITranslator.getString(OPTION_MENU_ITEMS[id].titleRes));
			menuItem.setIcon(OPTION_MENU_ITEMS[id].iconRes);
		}
	}

	/**
	 * Method to handle level specific options menu item setup.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check if the activity translation table has changed
		if (mRedrawOptionsMenu)
		{
			// Automatically clear the flag when handling the need to
			// repopulate the options menu
			mRedrawOptionsMenu = false;

			// Redraw the options menu
			populateOptionsMenu(menu);
		}

		return super.onPrepareOptionsMenu(menu);

	}

	/**
	 * Method called by the system when the options menu needs to be initially created. Return true
	 * for the menu to be displayed, false if you don't want it displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		populateOptionsMenu(menu);

		return true;
	}

	/**
	 * Method called when the activity translation table changes.
	 */
	public void OnTranslationTableChanged()
	{
		// Set the flag to let the OnPrepareOptionsMenu update the options
		// menu
		mRedrawOptionsMenu = true;
	}

	/**
	 * Method to handle selection of each options menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The help text is built on every selection, but it is only sent for the Additional
		// Information item.
		boolean retVal = true;

		// Initialize the the help string
		String helpString = String.format(
				"<b>%1$s</b><br><br>%2$s<br><br><ul><li>%3$s</li><li>%4$s</li><li>%5$s</li></ul><br><br><b>%6$s</b><br><br>%7$s<br><br><b>%8$s</b><br><br>%9$s",
				UITranslator.getString(R.string.settings_help_external_control_header),
				UITranslator.getString(R.string.settings_help_external_control_top),
				UITranslator.getString(R.string.remote_control_disabled_descriptive_text),
				UITranslator.getString(R.string.remote_control_enabled_descriptive_text),
				UITranslator.getString(R.string.remote_control_prompt_descriptive_text),
				UITranslator.getString(R.string.settings_help_block_untrusted_header),
				UITranslator.getString(R.string.settings_help_block_untrusted_description),
				UITranslator.getString(R.string.settings_help_fips_header),
				UITranslator.getString(R.string.settings_help_fips_description));
		Intent intent = new Intent("com.cisco.anyconnect.vpn.android.HELP_SHOW_INTENT");
		intent.putExtra("help_text", helpString);

		// Determine which item was selected
		switch (item.getItemId())
		{
		case OPTION_MENU_ADDITIONAL_INFORMATION_ID:
			startActivity(intent);
			break;

		default:
			// Any id that is not recognised is passed to the base class.
			retVal = super.onOptionsItemSelected(item);
		}

		// Return whether the menu item was handled
		return retVal;
	}

	/**
	 * The options menu item class containing the strings for the item.
	 */
	private static class ACOptionsMenuItem
	{
		/*
		 * The string resource for the menu item's title
		 */
		final int titleRes;

		/**
		 * This is the drawable resource shown as the menu item's icon.
		 */
		final int iconRes;

		/*
		 * Constructor
		 */
		ACOptionsMenuItem(int title, int icon)
		{
			titleRes = title;
			iconRes = icon;
		}
	}

}
