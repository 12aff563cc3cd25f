package com.cisco.anyconnect.vpn.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectProgressState;
import com.cisco.anyconnect.vpn.android.service.ConnectPromptInfoParcel;
import com.cisco.anyconnect.vpn.android.service.ConnectionType;
import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IConnectionListener;
import com.cisco.anyconnect.vpn.android.service.IInfoListener;
import com.cisco.anyconnect.vpn.android.service.IPromptHandler;
import com.cisco.anyconnect.vpn.android.service.IVpnCertificateList;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.JniHashMapParcel;
import com.cisco.anyconnect.vpn.android.service.NoticeInfo;
import com.cisco.anyconnect.vpn.android.service.OperatingModeParcel;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.StateInfo;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.ui.helpers.GlobalAppHelpers;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectPreferenceManager;
import com.cisco.anyconnect.vpn.android.ui.theme.ActivityChangeListener;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;
import com.cisco.anyconnect.vpn.android.util.NchsUtils;
import com.cisco.anyconnect.vpn.jni.MessageType;
import com.cisco.anyconnect.vpn.jni.OperatingMode;
import com.cisco.anyconnect.vpn.jni.VPNState;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Activity that notifies the user of connection state as well as allows the user to control connection state.
 * 
 */
public class ConnectionActivity extends ACListActivity implements
		ActivityChangeListener.IActivityChangeListenerCB {

	private static final String ENTITY_NAME = "ConnectionActivity";

	private static final int SHOW_SPINNER_MSG = 1;

	// context menu ids
	private static final int CONTEXT_MENU_ADD_VPN_ID = 0;
	private static final int CONTEXT_MENU_DISCONNECT_ID = 1;
	private static final int CONTEXT_MENU_CONNECT_ID = 2;
	private static final int CONTEXT_MENU_EDIT_CONNECTION_ID = 3;
	private static final int CONTEXT_MENU_DELETE_CONNECTION_ID = 4;


	private static final int COMPONENT_INSTALL_ID = 10;
	private static final int EULA_RESPONSE_ID = 11;
	private static final int CERT_WARNING_ID = 12;

	private static final int OPTION_MENU_STATS_ID = 0;
	private static final int OPTION_MENU_SETTINGS_ID = 1;
	private static final int OPTION_MENU_DIAGNOSTICS_ID = 2;
	private static final int OPTION_MENU_ABOUT_ID = 3;
	private static final int OPTION_MENU_EXIT_ID = 4;


	private static final class ACOptionsMenuItem {
		final int titleRes;
		final int iconRes;

		ACOptionsMenuItem(int title, int icon) {
			titleRes = title;
			iconRes = icon;
		}
	}
	private static final int TOTAL_OPTION_MENU_ITEMS = 5;
	private static final ACOptionsMenuItem[] OPTION_MENU_ITEMS = new ACOptionsMenuItem[TOTAL_OPTION_MENU_ITEMS];
	static {
		OPTION_MENU_ITEMS[OPTION_MENU_STATS_ID] = new ACOptionsMenuItem(R.string.stats, R.drawable.statistics);
		OPTION_MENU_ITEMS[OPTION_MENU_SETTINGS_ID] = new ACOptionsMenuItem(R.string.settings, R.drawable.settings);
		OPTION_MENU_ITEMS[OPTION_MENU_DIAGNOSTICS_ID] = new ACOptionsMenuItem(R.string.diagnostics, R.drawable.diagnostics);
		OPTION_MENU_ITEMS[OPTION_MENU_ABOUT_ID] = new ACOptionsMenuItem(R.string.about, R.drawable.about);
		OPTION_MENU_ITEMS[OPTION_MENU_EXIT_ID] = new ACOptionsMenuItem(R.string.exit, R.drawable.exit);
	}


	// backs the list view of the ListActivity
	private ArrayAdapter<String> mConnectionNamesAdapter;
	// simple string array of the connection names
	private ArrayList<String> mConnectionNames;

	// provides services service connection resources
	private ServiceConnectionManager mServiceConnMgr;

	// provides access to preference data
	private final AnyConnectPreferenceManager mPreferenceMgr = new AnyConnectPreferenceManager();

  private boolean mIsPromptHandlerRegistered;
	// provides callbacks for VPNConnectionList changes
	private IVpnConnectionList mConnList;

	private ViewGroup mMainView;

	private LinearLayout mLinearLayout_ToggleVPN;
	private TextView mStateTextView;
	private CompoundButton mVpnToggle;

	// name of active connection
	private String mActiveConn;

	private StateInfo mState;

    private boolean mServiceReady = false;

	private boolean mExitInProgress = false;
	private boolean mShutdownAfterDisconnect = false;
	private ConnectProgressState mConnectProgressState = ConnectProgressState.Initializing;

	// used to populate/display the connection from new intent if applicable
	private String mPendingConnection;
	private JniHashMapParcel mPendingCredentials;
	
	private String mOnSuccess;
	private String mOnError;
	private ProgressDialog mProgressDlg;
	private Dialog mFipsWarningDlg;
	private ConnectProgressState mPreviousConnectProgressState;
	private String mProgressDlgMsg;
	// If the translation table changes, we have to foribly redraw our menus if
	// they're open
	private boolean mRedrawOptionsMenu = false;

	private boolean mEulaAccepted = false;

	private boolean mIsScepEnrollInProgress;

	private Runnable mPendingPromptOp;

	// provides triggering a popup due to an error that was encountered on connect()
	// call back.
	private NoticeInfo mErrorToDisplay;
	/**
	 * Handler used to show the progress dialog on an abnormally long setup
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_SPINNER_MSG:
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
						"abnormally long component setup time exceeded, showing popup");
				runOnUiThread(new Runnable() {
					// showProgressDialog must be executed on UI thread
					@Override
					public void run() {
						showProgressDialog(UITranslator
								.getString(R.string.checking_for_permissions));
					}
				});
				break;
			default:
				break;
			}
		}
	};

	private void createProgressDialog() {
		if (null == mProgressDlg) {
			mProgressDlg = new ProgressDialog(this);
			// Prevent all onDismiss and onCancel actions
			mProgressDlg.setIndeterminate(true);
			mProgressDlg.setCancelable(false);
			mProgressDlg.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					return ((KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_MENU == keyCode) ? true
							: false);
				}
			});
		}
	}

	/**
	 * This function should always be called on the UI thread only. This
	 * function starts the progress dialog with message and timer for progress
	 * dialog.
	 * 
	 * @param msg
	 *            Message string needed to be set while creating progress dialog
	 */
	private void showProgressDialog(String msg) {
		// We don't want the spinner show over the SCEP progress.
		// Otherwise the spinner will cover the cancel button.
		if (!mIsScepEnrollInProgress) {
			mProgressDlgMsg = msg;
			createProgressDialog();
			mProgressDlg.setMessage(mProgressDlgMsg);

			if (!mProgressDlg.isShowing()) {
				mProgressDlg.show();
				startProgressDlgTimer();
			}
		}
	}


	private void showFipsWarningDialog() {
		mFipsWarningDlg = new Dialog(this);
		mFipsWarningDlg.setContentView(R.layout.fips_warning);
		mFipsWarningDlg
				.setTitle(UITranslator.getString(R.string.fips_initializing_title));
		TextView tv = (TextView) mFipsWarningDlg
				.findViewById(R.id.fips_tv_warning);
		tv
				.setText(UITranslator
						.getString(R.string.fips_initializing_warning));

		mFipsWarningDlg.show();
	}

	private final long SPINNER_MAX_INTERVAL = 180000; // 3 minutes in ms

	private void startProgressDlgTimer() {
		// We start a progress dialog expiration timer (3 minutes).
		// Incase we don't receive any callback, the progress dialog won't stay
		// up forever.
		// Popping the progress dialog down after this interval prevents a
		// completely unrecoverable state for the user.
		mHandler.removeCallbacks(mDismissProgressDlgTask);
		mHandler.postDelayed(mDismissProgressDlgTask, SPINNER_MAX_INTERVAL);
	}

	private Runnable mDismissProgressDlgTask = new Runnable() {

		@Override
		public void run() {
			tryDismissProgressDlg();
		}
	};

	private void tryDismissProgressDlg() {
		if (!mIsScepEnrollInProgress && null != mProgressDlg) {
			AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
					"Dismiss spinner! ");
				mProgressDlg.dismiss();
				mProgressDlg = null;
		}
	}

	private void tryDismissFipsWarning() {
		if (null != mFipsWarningDlg) {
			mFipsWarningDlg.dismiss();
			mFipsWarningDlg = null;
		}
	}

	private void cancelProgressDlgTimer() {
		mHandler.removeCallbacks(mDismissProgressDlgTask);
	}

	/*
	 * Overridden main menu entry point Initializes string constructs and
	 * initial UI for main view running on UI thread by default
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate");

		super.onCreate(savedInstanceState);
		SharedPreferences userPrefs = getSharedPreferences("UserPreferences", 0);
		mEulaAccepted = userPrefs.getBoolean("eula", false);

		mServiceConnMgr = new ServiceConnectionManager(
				new ServiceConnectionCB(this) {
					@Override
					public void OnServiceConnected(IVpnService vpnService) {
						AppLog
								.logDebugBuildFunctionEntry(ENTITY_NAME,
										"OnServiceConnected");
						boolean stat = false;

						try {
							// Register the prompt handler if the activity is
							// visible and it is not registered yet
	                        if(mServiceConnMgr.IsVisible() && !mIsPromptHandlerRegistered)
	                        {
								stat = vpnService.RegisterPromptHandler(mPromptHandler);
								if (!stat) {
									AppLog.logDebugMessage(Severity.DBG_ERROR,
											ENTITY_NAME,
											"RegisterPromptHandler failed");
									Globals.OnTerminalError(ConnectionActivity.this,
											UITranslator
													.getString(R.string.failed_to_register));
									return;
								}
								mIsPromptHandlerRegistered = true;
	                        }

							stat = vpnService
									.RegisterConnectionListener(mConnectionListener);

							if (!stat) {
								AppLog.logDebugMessage(Severity.DBG_ERROR,
										ENTITY_NAME,
										"RegisterConnectionListener failed");
								vpnService.UnregisterPromptHandler(mPromptHandler);
								Globals.OnTerminalError(ConnectionActivity.this,
										UITranslator
												.getString(R.string.failed_to_register));
								return;
							}

							stat = vpnService.RegisterInfoListener(mInfoListener);

							if (!stat) {
								AppLog.logDebugMessage(Severity.DBG_ERROR,
										ENTITY_NAME,
										"RegisterInfoListener failed");
								vpnService.UnregisterPromptHandler(mPromptHandler);
								vpnService
										.UnregisterConnectionListener(mConnectionListener);
								Globals.OnTerminalError(ConnectionActivity.this,
										UITranslator
												.getString(R.string.failed_to_register));

								return;
							}

							stat = vpnService
									.RegisterCertificateListener(mCertificateListener);

							if (!stat) {
								AppLog
										.logDebugMessage(Severity.DBG_ERROR,
												ENTITY_NAME,
												"RegisterCertificateListener failed");
								vpnService.UnregisterPromptHandler(mPromptHandler);
								vpnService
										.UnregisterConnectionListener(mConnectionListener);
								vpnService.UnregisterInfoListener(mInfoListener);
								Globals.OnTerminalError(ConnectionActivity.this,
										UITranslator
												.getString(R.string.failed_to_register));

								return;
							}

						} catch (RemoteException e) {
							AppLog.logDebugMessage(Severity.DBG_ERROR,
									ENTITY_NAME,
									"exception occurred while registering callbacks");
							Globals.OnTerminalError(ConnectionActivity.this,
									UITranslator
											.getString(R.string.failed_to_register));

							return;
						}
						
						mServiceReady = true;
						
						ConnectProgressState progState = mConnectProgressState;
						if(ConnectProgressState.Initializing != mConnectProgressState) {
							// avoid dismissing a progress dialog that was opened
							// while we are still initializing
							tryDismissProgressDlg();
						}
						tryDismissFipsWarning();
						drawContentView();

						if (null != mErrorToDisplay) {
						    displayErrorNotice(mErrorToDisplay);
						    mErrorToDisplay = null;
						}
						/*
						 * Check to see if we received a new intent to populate
						 * the connection from notification
						 */
						handlePendingConnection();
						
						// Setup to receive network connectivity changes
		    			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		    			registerReceiver(mBroadcastReceiver, filter);
					}

					/*
					 * This method is called immediately before we lose our
					 * connection to the service, but not our bind context for
					 * the service
					 */
					@Override
					public void OnServiceWillDisconnect(IVpnService vpnService,
							boolean isForcedShutdown, String shutdownMsg) {
						// do not unbind service resource IF the shutdown is not
						// forced in any way.
						boolean stat = false;

						try {
							stat = vpnService
									.UnregisterConnectionListener(mConnectionListener);
							if (!stat) {
								AppLog
										.logDebugMessage(Severity.DBG_ERROR,
												ENTITY_NAME,
												"UnregisterConnectionListener failed");
							}

							stat = vpnService
									.UnregisterInfoListener(mInfoListener);
							if (!stat) {
								AppLog.logDebugMessage(Severity.DBG_ERROR,
										ENTITY_NAME,
										"UnregisterInfoListener failed");
							}

							stat = vpnService
									.UnregisterCertificateListener(mCertificateListener);
							if (!stat) {
								AppLog
										.logDebugMessage(Severity.DBG_ERROR,
												ENTITY_NAME,
												"UnregisterCertificateListener failed");
							}
						} catch (RemoteException e) {
							AppLog
									.logDebugMessage(
											Severity.DBG_ERROR,
											ENTITY_NAME,
											"RemoteException occurred while unregistering callbacks");
						}
						if (isForcedShutdown) {
							if (shutdownMsg.length() > 0) {
								AppLog.logDebugMessage(Severity.DBG_ERROR,
										ENTITY_NAME, shutdownMsg);
								Globals.OnTerminalError(ConnectionActivity.this,
										shutdownMsg);
							} else {
								finish();
							}
						}

					}

					@Override
					public void OnServiceDisconnected() {
								AppLog
										.logDebugBuildFunctionEntry(ENTITY_NAME,
												"OnServiceDisconnected");
								
								// the prompt handler has to be registered again
								// once the service is back
								mIsPromptHandlerRegistered = false;           
								mServiceReady = false;
					}

				});
		// check to see if EULA needs accepted
		if (mEulaAccepted == false) {
			Intent i = new Intent("com.cisco.anyconnect.vpn.android.EULA_SHOW_INTENT");
			startActivityForResult(i, EULA_RESPONSE_ID);
		}
		else {
			completeCreate();
		}
	} // onCreate()


	/**
	 * Handles a new intent delivered to the running activity: shows an attached
	 * notice, starts a requested connection or shows the MMS impact warning.
	 * 
	 * @param intent
	 *            Intent containing the action and extras.
	 */
	@Override
    protected void onNewIntent(Intent intent) {
	    if (mEulaAccepted) {
	        NoticeInfo noticeInfo = (NoticeInfo)intent.getParcelableExtra("NoticeInfo");
	        if (null != noticeInfo) {
	            displayErrorNotice(noticeInfo);
	        }
	        
	        if ("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_ACTION_CONNECT_INTENT".equals(intent.getAction())) {
	            // Connect intent via foreground, update connect info from the intent.
	            mPendingConnection = intent.getStringExtra("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_CONNECT_KEY");
	            mPendingCredentials = (JniHashMapParcel)intent.getParcelableExtra("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_CREDENTIALS_PREFILL_KEY");
	            mOnSuccess = intent.getStringExtra("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_ONSUCCESS_KEY");
	            mOnError= intent.getStringExtra("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_ONERROR_KEY");
	            // start the pending connection right away if the service is ready
	            handlePendingConnection();
	        } else if ("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_SHOW_MMS_IMPACT_WARNING".equals(intent.getAction())) {
	            showMMSImpactPopup();
	        } else {
	            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Unexpected intent action: " + intent.getAction());
	        }
		}
	}

	private void activateServiceConnection() {
		showProgressDialog(UITranslator.getString(R.string.connection_progress_initializing));
		boolean stat = false;

		SharedPreferences userPrefs = getSharedPreferences("UserPreferences", 0);

		if (userPrefs.getBoolean("Fips", false)) {
			showFipsWarningDialog();
		}

		stat = mServiceConnMgr.Activate();
		if (!stat) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
					"ServiceConnMgr.Activate failed");
			Globals.OnTerminalError(ConnectionActivity.this,
					UITranslator.getString(R.string.failed_to_connect_to_service));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		IVpnService vpnService = mServiceConnMgr.GetService();
		if (vpnService != null) {
			// Unregister prompt handler on vpn service
			try {
				boolean stat = vpnService
						.UnregisterPromptHandler(mPromptHandler);
				if (!stat) {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
							"UnregisterPromptHandler failed");
					mServiceConnMgr.OnVisibilityChange(false);
					return;
				}
			} catch (RemoteException e) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
						"RemoteException on UnregisterPromptHandler");
				mServiceConnMgr.OnVisibilityChange(false);
				return;
			}
			mIsPromptHandlerRegistered = false;           
		}

		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onPause()");
		mServiceConnMgr.OnVisibilityChange(false);
	} // end onPause()

	@Override
	protected void onResume() {
		super.onResume();
		
		IVpnService vpnService = mServiceConnMgr.GetService();
		if (vpnService != null && !mIsPromptHandlerRegistered) {
			try {
				AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "registering prompt handler");

				boolean stat;
				stat = vpnService
					.RegisterPromptHandler(mPromptHandler);
				if (!stat) {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                		"RegisterPromptHandler failed");
            		Globals.OnTerminalError(ConnectionActivity.this, UITranslator
							.getString(R.string.failed_to_register));
            		return;
		        }
			} catch (RemoteException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "RemoteException on RegisterPromptHandler");
                Globals.OnTerminalError(ConnectionActivity.this, UITranslator
                    .getString(R.string.failed_to_register));
                return;
            }
            mIsPromptHandlerRegistered = true;
		}

		mServiceConnMgr.OnVisibilityChange(true);

		if (mPendingPromptOp != null) {
			mPendingPromptOp.run();
			cancelProgressDlgTimer();
			mPendingPromptOp = null;
		}

		// The mServiceConnMgr.OnVisibilityChange method is called last in the
		// onResume method, when the activity is in a resume state.
		mServiceConnMgr.OnVisibilityChange(true);
	} // end onResume()


	@Override
	protected void onDestroy() {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onDestroy");
		
		if (mProgressDlg != null && mProgressDlg.isShowing())
		{
			mProgressDlg.dismiss();
		}
		mProgressDlg = null;
	
		mServiceConnMgr.Deactivate();
		
		try
		{
			unregisterReceiver(mBroadcastReceiver);
		}
		catch(IllegalArgumentException e)
		{
			// ignore it - receiver was never registered
		}

		super.onDestroy();
		
		if(mExitInProgress)
		{
			((GlobalAppHelpers)this.getApplication()).Terminate();
		}
		
	}// end onDestroy()//////////

	/**
	 * Notify the UI of an item being clicked from our array of available
	 * connections.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// assumes the list view
		TextView tv = (TextView) v;
		final String host = tv.getText().toString();

		// this arbitrary number corresponds to the "Add VPN" line at the end of
		// the list
		if (position == (mConnectionNames.size() - 1)) {
			Intent i = new Intent("com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_INTENT");
			startActivity(i);
		} else {

			// double check we are not connecting
			if (null != mState && VPNState.CONNECTING == mState.getState()) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
						"error: connecting state should block any actions with a spinner");
			} else if (isInteractiveState() && null != mActiveConn
					&& mActiveConn.equals(host)) {
				// user wants to see the connection summary for this connection
				Intent i = new Intent("com.cisco.anyconnect.vpn.android.CONNECTION_SUMMARY_SHOW_INTENT");
				startActivity(i);
			} else if (isInteractiveState() && (null == mActiveConn || !mActiveConn.equals(host))) {
				
				AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "user attempting to switch connection to " + host);
				// connecting to a new when already connected
				AlertDialog.Builder b = new AlertDialog.Builder(this);

				b.setMessage(String.format(UITranslator
						.getString(R.string.confirm_new_connection), host));
				b.setCancelable(true);
				b.setTitle(UITranslator
						.getString(R.string.confirm_new_connection_title));
				b.setPositiveButton(UITranslator.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Connect(host, null); // host on this client is
														// identical to the the
														// connectionName on
														// server side
								dialog.dismiss();
							}
						});
				b.setNegativeButton(UITranslator.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				b.show();
			} else {
				// this case would be that the user is not connected to anything
				// and tapped on a connection
				AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
						"user initiated connection to " + host); // host on this
																	// client is
																	// identical
																	// to the
																	// the
																	// connectionName
																	// on server
																	// side
				Connect(host, null);
			}
		}
	}

	/**
	 * Returns true if the current state is such that the Vpn is currently
	 * performing operations which warrant user initiated VPN operations
	 */
	private boolean isInteractiveState() {
		return mState != null
				&& (VPNState.CONNECTED == mState.getState()
						|| VPNState.RECONNECTING == mState.getState()
						|| VPNState.PAUSING == mState.getState() || VPNState.OPENPAUSED == mState
						.getState());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterContextMenuInfo info;
		try {
			info = (AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
					"bad menuInfo", e);
			return;
		}

		menu.setHeaderTitle(UITranslator.getString(R.string.select_action));
		final String GatewaySelection = mConnectionNames.get(info.position);

		if (info.position == (mConnectionNames.size() - 1)) {
			menu.add(0, CONTEXT_MENU_ADD_VPN_ID, 0, UITranslator
					.getString(R.string.add_vpn));
		} else {
			boolean allowDelete = false;
			VpnConnection conn = null;

			try {
				conn = mConnList.GetConnection(GatewaySelection);
				if (conn == null) {
					return;
				}
				allowDelete = (ConnectionType.Profile_Imported != conn.GetType());
			} catch (RemoteException e) {
				allowDelete = true;
				AppLog
						.logDebugMessage(
								Severity.DBG_ERROR,
								ENTITY_NAME,
								"Unexpected RemoteException occurred when trying to get the connection list");
			}

			if (GatewaySelection.equals(mActiveConn)
					&& VPNState.CONNECTED == mState.getState()) {

				menu.add(0, CONTEXT_MENU_DISCONNECT_ID, 0, UITranslator
						.getString(R.string.disconnect));
			} else {
				menu.add(0, CONTEXT_MENU_CONNECT_ID, 0, UITranslator
						.getString(R.string.connect));
			}

			menu.add(0, CONTEXT_MENU_EDIT_CONNECTION_ID, 0, UITranslator
					.getString(R.string.edit_connection));
			menu.add(0, CONTEXT_MENU_DELETE_CONNECTION_ID, 0, UITranslator
					.getString(R.string.delete_connection)).setEnabled(
					allowDelete);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AdapterContextMenuInfo info;

		try {
			info = (AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
					"bad menuInfo", e);
			return false;
		}

		if (!item.isEnabled()) {
			return false;
		}

		final String selectedConnection = mConnectionNames.get(info.position);

		if (CONTEXT_MENU_DELETE_CONNECTION_ID == item.getItemId()) {
			try {
				final VpnConnection connectionForDelete = mConnList.GetConnection(selectedConnection);
				if (connectionForDelete != null) {
					AlertDialog.Builder b = new AlertDialog.Builder(this);

					b.setMessage(String.format(UITranslator
							.getString(R.string.confirm_connection_delete),
							selectedConnection));
					b.setCancelable(true);
					b.setTitle(UITranslator
							.getString(R.string.confirm_connection_delete_title));

					b.setPositiveButton(UITranslator.getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										if (mConnList.Delete(connectionForDelete)) {
											mConnectionNames
													.remove(selectedConnection); // mActiveConn
																				// would
																				// not
																				// have
																				// changed
											mConnectionNamesAdapter
													.notifyDataSetChanged();

											Toast
													.makeText(
															getBaseContext(),
															UITranslator
																	.getString(R.string.connection_removed)
																	+ selectedConnection,
															Toast.LENGTH_SHORT)
													.show();
										} else {
											AppLog
													.logDebugMessage(
															Severity.DBG_ERROR,
															ENTITY_NAME,
															"error deleting connection");
											Globals
													.PopupError(
															ConnectionActivity.this,
															UITranslator
																	.getString(R.string.unable_to_remove)
																	+ selectedConnection);
										}
									} catch (RemoteException e) {
										AppLog.logDebugMessage(
												Severity.DBG_ERROR,
												ENTITY_NAME,
												"exception deleting connection",
												e);
										Globals
												.PopupError(
														ConnectionActivity.this,
														UITranslator
																.getString(R.string.unable_to_remove)
																+ selectedConnection);
									} finally {
										dialog.dismiss();
									}
								}
							});

					b.setNegativeButton(UITranslator.getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					b.show();
				} else {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
							"Error: Unable to find connection that needs to be deleted");
				}
			} catch (RemoteException e) {
				AppLog
						.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
								"error: delete connection failed", e);
			}

			return true;
		} else if (CONTEXT_MENU_EDIT_CONNECTION_ID == item.getItemId()) {
			Intent i = new Intent("com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_INTENT");
			Bundle b = new Bundle();
			b.putString("com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_KEY_CONNECTION_NAME", selectedConnection);
			i.putExtras(b);
			startActivity(i);
			return true;
		} else if (item.getItemId() == CONTEXT_MENU_ADD_VPN_ID) {
			Intent i = new Intent(
					"com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_INTENT");
			startActivity(i);
			return true;
		} else if (CONTEXT_MENU_DISCONNECT_ID == item.getItemId()) {
			Disconnect();
			return true;
		} else if (CONTEXT_MENU_CONNECT_ID == item.getItemId()) {
			Connect(selectedConnection, null);
			return true;
		}

		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onActivityResult");
		AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
				"Spawned Activity finished. RequestCode: " + requestCode
						+ " resultCode: " + resultCode);

		switch (requestCode) {
		case COMPONENT_INSTALL_ID:
			if (RESULT_OK == resultCode) {
				AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
						"Component installation successful.");
				activateServiceConnection();
			} else {
				if (null != data && data.getExtras().getBoolean("UnsupportedDevice")) {
					Globals.OnTerminalError(ConnectionActivity.this,
							UITranslator.getString(R.string.device_not_supported));
				} else if (null != data && data.getExtras().getBoolean("DeviceInfoUnavailable")) {
					Globals.OnTerminalError(ConnectionActivity.this,
							UITranslator.getString(R.string.device_info_not_available));
				} else if (null != data && data.getExtras().getBoolean("OperationTimedOut")) {
					Globals.OnTerminalError(ConnectionActivity.this,
							UITranslator.getString(R.string.install_timed_out));
				} else {
					Globals.OnTerminalError(ConnectionActivity.this,
							UITranslator.getString(R.string.failed_to_install));
				}
			}
			break;
		case EULA_RESPONSE_ID:
			// 20: EULA accepted, 21: EULA rejected
			if (20 == resultCode) {
				SharedPreferences prefs = getSharedPreferences("UserPreferences", 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("eula", true);
				editor.commit();
				mEulaAccepted = true;
				completeCreate();
				getService();
			} else if (21 == resultCode) {
				finish();
			}
			break;
		case CERT_WARNING_ID:
			// 37: the user asked to exit the application
			if (Globals.RESULT_FINISH_ACTIVITY == resultCode) {
				exitEvenIfConnected();
			}
			break;
		case 3333:
			if (Globals.RESULT_FINISH_ACTIVITY == resultCode) {
				exitEvenIfConnected();
			}
		default:
			break;
		}
	}

	private void exitEvenIfConnected() {
		if (!isInteractiveState()) {
			exitApplication();
		} else {
			disconnectAndExitApplication();
		}
	}

	void populateOptionsMenu(Menu menu) {
		menu.clear();
		for (int id = 0; id < OPTION_MENU_ITEMS.length; id++) {
			MenuItem menuItem = menu.add(0, id, 0, UITranslator.getString(OPTION_MENU_ITEMS[id].titleRes));
			menuItem.setIcon(OPTION_MENU_ITEMS[id].iconRes);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if (mRedrawOptionsMenu) {
			mRedrawOptionsMenu = false;
			populateOptionsMenu(menu);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		populateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {

		case OPTION_MENU_STATS_ID:
			startActivity(new Intent("com.cisco.anyconnect.vpn.android.STATS_SHOW_INTENT"));
			break;

		case OPTION_MENU_SETTINGS_ID:
			startActivityForResult(new Intent("com.cisco.anyconnect.vpn.android.SETTINGS_SHOW_INTENT"), 3333);
			break;

		case OPTION_MENU_DIAGNOSTICS_ID:
			startActivity(new Intent("com.cisco.anyconnect.vpn.android.DIAGNOSTICS_SHOW_INTENT"));
			break;

		case OPTION_MENU_ABOUT_ID:
			startActivity(new Intent("com.cisco.anyconnect.vpn.android.ABOUT_SHOW_INTENT"));
			break;

		case OPTION_MENU_EXIT_ID:
			if (!isInteractiveState()) {
				exitApplication();
			} else {
				exitIfConfirmed();
			}
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	private void disconnectAndExitApplication() {
		// exiting after disconnect is required
		mShutdownAfterDisconnect = true;
		Disconnect();
	}

	private void exitApplication() {

		mServiceConnMgr.Shutdown(UITranslator
				.getString(R.string.notify_user_exit_request));
		NchsUtils.ShutdownService(this, UITranslator
				.getString(R.string.notify_user_exit_request));

		exitActivity(UITranslator.getString(R.string.notify_exited_application));
	}

	private void exitActivity(String msg) {
		if (!mExitInProgress) {
			mExitInProgress = true;
			if (null != msg) {
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
			finish();
		}
	}

	private void exitIfConfirmed() {
		String promptMsg = String.format(UITranslator.getString(R.string.prompt_exit_body_connected), mActiveConn);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(UITranslator.getString(R.string.prompt_exit_title));
		alert.setMessage(promptMsg);
		alert.setPositiveButton(UITranslator.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
								"user choose to disconnect and exit application");
						disconnectAndExitApplication();
						dialog.cancel();
					}
				});

		alert.setNegativeButton(UITranslator.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		alert.show();
	}

	private void populateConnections(IVpnConnectionList connList) {
		try {
			// cls empty array
			mConnectionNames.clear();
			mConnList = connList;

			// populate, skipping names and host addresses longer than 64 characters
			for (String connectName : connList.GetAllNames()) {
				VpnConnection conn = connList.GetConnection(connectName);
				if ((connectName != null && connectName.length() > 64))
				{
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
							"connectName " + connectName + " " + getString(R.string.host_name_too_long));
					continue;
				}
				else if (conn != null
						&& conn.GetHost() != null
						&& conn.GetHost().length() > 64) {
					AppLog.logDebugMessage(Severity.DBG_ERROR,
							ENTITY_NAME, "host address " + connList.GetConnection(connectName).GetHost() + " " 
							+ getString(R.string.host_addr_too_long));
					continue;
				}
				mConnectionNames.add(connectName);
			}
			
			// ensure connections are in correct ABC order
			mConnectionNamesAdapter.sort(new Comparator<String>() {
				public int compare(String s1, String s2) {
					return (s1.compareToIgnoreCase(s2));
				}
			});

			populateAddConnectionEntry();

			// verify that connection name is valid
			mActiveConn = connList.GetActive();
			if (mActiveConn == null) {
				mStateTextView.setText(UITranslator.getString(R.string.no_connection_selected)); // blank
				// out
				// connection
				// state
			}

			updateActiveConnectionState();
		} catch (RemoteException e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
					"Error, unable to populate connections");
			e.printStackTrace();
		}
	}

	private void populateAddConnectionEntry() {
		mConnectionNames.add(UITranslator
				.getString(R.string.add_vpn));
		mConnectionNamesAdapter.notifyDataSetChanged();
	}

	private void updateActiveConnectionState() {
		if (null == mActiveConn || null == mState) {
			mStateTextView.setText(UITranslator
					.getString(R.string.no_connection_selected));
			return;
		}

		switch (mState.getState()) {
		case CONNECTING:
			mStateTextView.setText(UITranslator
					.getString(R.string.connection_state_connecting_verbose)
					+ mActiveConn);
			break;
		case CONNECTED:
			mStateTextView.setText(UITranslator
					.getString(R.string.connection_state_connected_verbose)
					+ mActiveConn);
			
			if (null != mOnSuccess) {
				AppLog.logDebugBuildFunctionEntry(
						ENTITY_NAME, "onsucess=" + mOnSuccess);
				processURIpara(mOnSuccess);
			}
	
			break;
		case DISCONNECTING:
			mStateTextView.setText(UITranslator
					.getString(R.string.connection_state_disconnecting_verbose)
					+ mActiveConn);
			break;
		case DISCONNECTED:

			// If state changes to DISCONNECTED, we need to be able to present
			// the correct summary
			if (ConnectProgressState.Connecting == mConnectProgressState) {

				mStateTextView.setText(UITranslator
						.getString(R.string.connection_state_connecting_verbose)
						+ mActiveConn);
			} else {
				mStateTextView
						.setText(UITranslator
								.getString(R.string.connection_state_disconnected_verbose)
								+ mActiveConn);
				if (null != mOnError && (mPreviousConnectProgressState
						.equals(ConnectProgressState.Disconnecting)
						|| mPreviousConnectProgressState
								.equals(ConnectProgressState.Connecting))) {
					AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onerror="
							+ mOnError);
					processURIpara(mOnError);
				}
			}
			break;
		case PAUSING:
			mStateTextView.setText(UITranslator
					.getString(R.string.connection_state_pausing_verbose)
					+ mActiveConn);
			break;
		case OPENPAUSED:
			updatePausedStateText();
			break;
		case RECONNECTING:
			mStateTextView.setText(UITranslator
					.getString(R.string.connection_state_reconnecting_verbose)
					+ mActiveConn);
			break;
		default:
			break;
		}
	}
	
	private void processURIpara(String onSuccessorError) {
		if (null != onSuccessorError) {
			if (onSuccessorError.equalsIgnoreCase("anyconnect://close")
					|| onSuccessorError.equalsIgnoreCase("anyconnect:close")) {
				finish();
			} else {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(onSuccessorError));
				startActivity(i);
			}


			mOnSuccess = null;
			mOnError = null;

		}
	}

	private void updatePausedStateText() {
		if (hasNetworkConnectivity() && isOnTrustedNetwork()) { // user thinks he's
															// connected, but
															// we're on a
															// trusted network,
															// so TND is
															// blocking us
			String stateLabel = (UITranslator
					.getString(R.string.connection_state_paused_tnd_verbose) + mActiveConn);
			mStateTextView.setText(stateLabel);
		} else { // even if native stack is up this is moot because we're not
			// connected and no network connectivity
			String stateLabel = (UITranslator
					.getString(R.string.connection_state_paused_no_net_verbose) + mActiveConn);
			mStateTextView.setText(stateLabel);
		}
	}

	private boolean isOnTrustedNetwork() {
		boolean result = false;
		try {
			IVpnService vpnService = mServiceConnMgr.GetService();
			if (vpnService != null) {
				result = vpnService
						.IsOperatingMode(new OperatingModeParcel(
								OperatingMode.OnTrustedNetwork));
			}

		} catch (RemoteException e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
					"Unexpected RemoteException", e);
		}

		return result;
	}

	private boolean hasNetworkConnectivity() {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] networks = cm.getAllNetworkInfo();
			for (NetworkInfo n : networks) {
				if (n.isConnected()) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * This is responsible for attaching the correct content views to our main
	 * view
	 */
	private void drawContentView() {
		if (null != mMainView) {
			mMainView.removeAllViews();
		}
		mMainView = (ViewGroup) ThemeManager.GetLayoutInflater(this).inflate(
				R.layout.connection_activity_template, null);

		if (mMainView == null) {
			Globals.OnTerminalError(ConnectionActivity.this, UITranslator
					.getString(R.string.error_view_not_found));
			return;
		}

		// attach proper text for for Anyconnect view
		TextView tvLogoTextView = (TextView) mMainView
				.findViewById(R.id.tv_whitetexttop);

		if (tvLogoTextView == null) {
			Globals.OnTerminalError(ConnectionActivity.this, UITranslator
					.getString(R.string.error_view_not_found));
			return;
		}

		tvLogoTextView.setText(R.string.logo_text_anyconnect);

		tvLogoTextView = (TextView) mMainView
				.findViewById(R.id.tv_whitetextbottom);

		if (tvLogoTextView == null) {
			Globals.OnTerminalError(ConnectionActivity.this, UITranslator
					.getString(R.string.error_view_not_found));
			return;
		}

		tvLogoTextView.setText(R.string.logo_text_secured_mobility_client);

		// inflate compound button toggle ui elements
		mStateTextView = (TextView) mMainView.findViewById(R.id.tv_togglestate);

		mLinearLayout_ToggleVPN = (LinearLayout) mMainView
				.findViewById(R.id.ll_vpntoggle);
		mVpnToggle = (CompoundButton) mMainView
				.findViewById(R.id.cb_vpntoggle);

		mConnectionNames = new ArrayList<String>();
		mConnectionNamesAdapter = new ArrayAdapter<String>(
				ThemeManager.GetStylingContext(this), R.layout.list_item,
				mConnectionNames);

		mConnectionNamesAdapter.setNotifyOnChange(true);
		setListAdapter(mConnectionNamesAdapter);

		setContentView(mMainView); // only have control over top level view

		// get listview from list activity
		ListView lv = getListView();
		registerForContextMenu(lv);

		// now attach listener to toggle button
		mLinearLayout_ToggleVPN.setOnClickListener(mLayoutListener);
		mVpnToggle.setOnCheckedChangeListener(mCompoundButtonListener);

		updateToggleVisualState();

		ThemeManager.ApplyExternalTheme(mMainView);

		if (mServiceConnMgr.GetService() != null) {
			try {
				mConnList = mServiceConnMgr.GetService().GetConnectionList();
				populateConnections(mConnList);
			} catch (RemoteException e) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
						"Unexpected RemoteException in GetConnectionList", e);
			}
		}
	}

	/**
	 * Updates the visual state of the toggle to correspond with the initial
	 * connect state prior to receiving a vpn state callback
	 */
	private void updateInitialToggleVisualState(ConnectProgressState connectState) {
		// removeListener else a callback to disconnect will occur!
		mVpnToggle.setOnCheckedChangeListener(null);

		mVpnToggle.setEnabled(false);
		if(ConnectProgressState.Connecting == connectState) {
			mVpnToggle.setChecked(true);
		}
		else if(ConnectProgressState.Disconnecting == connectState) {
			mVpnToggle.setChecked(false);
		}

		mVpnToggle.requestLayout();

		// reattach listener
		mVpnToggle.setOnCheckedChangeListener(mCompoundButtonListener);
	}

	// not all events that trigger state request change only do state request change
	// these methods may only be called on the UI thread so we store state locally
	// when we're sent a new one from native layer
	// we cannot request state outside of these methods since we must always be
	// on the UI thread
	private void updateToggleVisualState() {

		// removeListener else a callback to disconnect will occur!
		mVpnToggle.setOnCheckedChangeListener(null);

		if (null == mState) {
			if(null == mActiveConn) {
				mVpnToggle.setChecked(false);
			}
		} else {
			if (VPNState.CONNECTING == mState.getState()
					|| VPNState.DISCONNECTING == mState.getState()) {
				mVpnToggle.setEnabled(false);
			} else {
				mVpnToggle.setEnabled(true);
			}

			if (VPNState.DISCONNECTED == mState.getState()
					|| VPNState.DISCONNECTING == mState.getState()) {
				mVpnToggle.setChecked(false);
			} else { //VPNStates.OpenPaused | Connected | Pausing | Reconnecting
				mVpnToggle.setChecked(true);
			}
		}

		// while a connect is in progress the toggle stays checked and
		// disabled, overriding the state based values above
		if (ConnectProgressState.Connecting == mConnectProgressState) {
			mVpnToggle.setEnabled(false);
			mVpnToggle.setChecked(true);
		}
		
		mVpnToggle.requestLayout();

		// reattach listener
		mVpnToggle.setOnCheckedChangeListener(mCompoundButtonListener);
	}

	private LinearLayout.OnClickListener mLayoutListener = new LinearLayout.OnClickListener() {
		public void onClick(View v) {
			mVpnToggle.toggle();
		}
	};

	private CompoundButton.OnCheckedChangeListener mCompoundButtonListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			toggleConnection(isChecked);
		}
	};

	private void toggleConnection(boolean newCheckedState) {
		if (null == mActiveConn) {
			// user attempted to toggle before selecting valid connection!
			if(isInteractiveState()) {
				AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
				"active connection was null but an interactive state was detected, disconnecting...");
				Disconnect();
			}
			else {
				updateToggleVisualState();
				AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "no connection selected, cannot initiate connect");
				Globals.PopupError(this, UITranslator.getString(R.string.must_select_connection_before_connecting));
			}
		} else if (!newCheckedState) {
			// disconnecting
			Disconnect();
		} else {
			AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
					"user initiated connection to " + mActiveConn);
			Connect(mActiveConn, null);
		}
	}

	private void Connect(String connName, JniHashMapParcel prefill) {
		boolean stat = false;

		IVpnService vpnService = mServiceConnMgr.GetService();
		if (vpnService == null) {
			Toast.makeText(this,UITranslator.getString(R.string.attempting_to_connect),Toast.LENGTH_SHORT).show();
		} else {
			try {
				showProgressDialog(UITranslator.getString(R.string.connection_progress_connecting));
				
				VpnConnection conn = mConnList.GetConnection(connName);
				if (conn == null) {
					AppLog.logDebugMessage(Severity.DBG_ERROR,
							ENTITY_NAME,
							"Failed to get VpnConnection for " + connName);
					Globals.PopupError(this, 
							UITranslator.getString(R.string.invalid_connection));
					tryDismissProgressDlg();
					return;
				}
				
				if(null != prefill)
				{
					AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
							"Connecting with prefilled creds");
					stat = vpnService.ConnectWithPrefill(conn, prefill);
				}
				else
				{
					stat = vpnService.Connect(conn);
				}
				
				if (!stat) {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
							"vpn connection attempt failed");
					tryDismissProgressDlg();
					Globals.PopupError(this, UITranslator
							.getString(R.string.failed_to_connect) + connName);
					return;
				}
			} catch (RemoteException e) {
				Globals.PopupError(this, UITranslator
						.getString(R.string.failed_to_connect) + connName);
				tryDismissProgressDlg();
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
						"VpnService::Connect() failed");
				return;
			}

			// set the visual state immediately, not relying on state
			// callbacks
			// so that disconnect can be presented quickly.
			updateInitialToggleVisualState(ConnectProgressState.Connecting);
		}
	}

	private void Disconnect() {
		IVpnService vpnService = mServiceConnMgr.GetService();
		if (vpnService == null) {
			Globals.PopupError(this, UITranslator
					.getString(R.string.attempting_to_connect));
		} else {
			try {
				// there's no return value so we can't check for success we'll
				// just have to wait and see what happens??
				vpnService.Disconnect();
			} catch (RemoteException e) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
						"error: failed to disconnect", e);
				return;
			}

			// set the visual state immediately, not relying on state
			// callbacks
			// so that disconnect can be requested quickly.
			updateInitialToggleVisualState(ConnectProgressState.Disconnecting);
		}
	}

	private void displayErrorNotice(NoticeInfo noticeInfo) {
		if (MessageType.MsgType_Error == noticeInfo.getMessageType()) {
			Intent i = new Intent("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");

			i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", noticeInfo.getNotice());

			mServiceConnMgr.OnVisibilityChange(false); // send it to the back

			startActivity(i);
			
			// In case SCEP is originally called from VPN service scheduler, 
			// and SCEP has shown popup, we need to clear the flag here
			runOnUiThread(new Runnable() {
					// the progress dialog must be dismissed on UI thread
					@Override
					public void run() {
						if (mIsScepEnrollInProgress) {
							mIsScepEnrollInProgress = false;
							mProgressDlg.dismiss();
							mProgressDlg = null;
						}
					}
				});
		}
	}
	
	private void showMMSImpactPopup() {
		// If MMS feature was not previously acknowledged, bring impact popup.
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(3332);
		
		if (! Globals.HasUserOptedOutOfServiceImpactWarning(this) )
		{
			Intent i = new Intent("com.cisco.anyconnect.vpn.android.POPUP_WITH_HIDE_ACTIVITY_SHOW_INTENT");
			i.putExtra("title", UITranslator.getString(R.string.service_impact_warning_title));
			i.putExtra("message", UITranslator.getString(R.string.service_impact_notification_text));
			i.putExtra("preference_key", "mms_service_impact_ack");
			startActivity(i);
		}		
	}
	
	private void handlePendingConnection() {
		if (null != mPendingConnection && mServiceReady) {
			Connect(mPendingConnection, mPendingCredentials);
			mPendingConnection = null;
			mPendingCredentials = null;
		}
	}

	/**
	 * Part of the IActivityChangeListenerCB Called on style change from
	 * activity change listener
	 */
	@Override
	public void OnStyleChanged() {
		// restart activity on style change
		Intent startIntent = new Intent(this,
				this.getClass());
		overridePendingTransition(0, 0);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		finish();
		overridePendingTransition(0, 0);
		startActivity(startIntent);
	}

	/**
	 * Part of the IActivityChangeListenerCB Tells class that its translation
	 * table was changed.
	 * 
	 * The call is made after the local string table was rebuilt.
	 */
	@Override
	public void OnTranslationTableChanged() {
		// re build the option menu with the new labels
		mRedrawOptionsMenu = true;

		// re build the main view with new labels
		drawContentView();
	}

	@Override
	public ActivityChangeListener getActivityChangeListener() {
		return new ActivityChangeListener(this, this);
	}
	
	@Override
	public boolean hasOptionsMenu() {
	    return true;
	}

	
	// called either immediately on start or when EULA is accepted
	private void completeCreate()
	{
		final Intent intent = this.getIntent();
		
		mPendingConnection = intent.getStringExtra("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_CONNECT_KEY");
		mPendingCredentials = (JniHashMapParcel)intent.getParcelableExtra("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_CREDENTIALS_PREFILL_KEY");	
		mOnSuccess = intent.getStringExtra("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_ONSUCCESS_KEY");
		mOnError= intent.getStringExtra("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_ONERROR_KEY");
		mConnectProgressState = ConnectProgressState.NoAction;
		mPreviousConnectProgressState = mConnectProgressState;
		
		// show the MMS impact warning if the activity was started for it
		if ("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_SHOW_MMS_IMPACT_WARNING".equals(intent.getAction())) {
			showMMSImpactPopup();
		}
		
		drawContentView();
		
		populateAddConnectionEntry();
		// Start service
		activateServiceConnection();
		
		mErrorToDisplay = (NoticeInfo)intent.getParcelableExtra("NoticeInfo");
	}

	// called when EULA is accepted
	private void getService()
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "getService");

		// Register the prompt handler if the service is bound and the
		// prompt handler is not registered yet
		IVpnService vpnService = mServiceConnMgr.GetService();
		if (vpnService != null && !mIsPromptHandlerRegistered) {
			try {
				AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "registering prompt handler");
				
				boolean stat;
				stat = vpnService.RegisterPromptHandler(mPromptHandler);
				if (!stat) {
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
							"RegisterPromptHandler failed");
					Globals.OnTerminalError(this, 
							UITranslator.getString(R.string.failed_to_register));
					return;
				}
			} catch (RemoteException e) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
				"RemoteException on RegisterPromptHandler");
				Globals.OnTerminalError(this, 
						UITranslator.getString(R.string.failed_to_register));
				return;
			}
            mIsPromptHandlerRegistered = true;
		}
	}

	private IPromptHandler mPromptHandler = new IPromptHandler.Stub() {

		@Override
		public void BannerCB(final String banner)
				throws RemoteException {

			// Create block of code (Runnable) to do this work later if necessary
			Runnable promptOp = new Runnable() {
				@Override
				public void run() {
					AppLog.logDebugBuildFunctionEntry(ENTITY_NAME,
							"BannerCB");
					startBannerActivity(banner, null, null, false);
					cancelProgressDlgTimer();
				}
			};

			handlePrompt(promptOp);
		}

		@Override
		public void UserPromptCB(final ConnectPromptInfoParcel connectPrompt)
				throws RemoteException {

			// Create block of code (Runnable) to do this work later if necessary
			Runnable promptOp = new Runnable() {
				public void run() {
					AppLog.logDebugBuildFunctionEntry(
							ENTITY_NAME, "UserPromptCB Runnable");
	
					Intent i = new Intent("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_INTENT");
					Bundle b = new Bundle();
					b.putParcelable("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_KEY_USER_PROMPTS", connectPrompt);
					i.putExtras(b);

					ConnectionActivity.this.startActivity(i);
					
					cancelProgressDlgTimer();
				}
			};

			handlePrompt(promptOp);
		}

		@Override
		public void CertBannerCB(final String banner, final byte[] certDer,
								 final String[] confirmReasons, final boolean importAllowed)
				throws RemoteException {
			// Create block of code (Runnable) to do this work later if necessary
			Runnable promptOp = new Runnable() {
				public void run() {
					if (blockUntrustedServers()) {
						startCertWarningActivity();
					} else {
						AppLog.logDebugBuildFunctionEntry(ENTITY_NAME,
								"CertBannerCB");
						startBannerActivity(banner,
								new VpnCertificate(certDer), confirmReasons, importAllowed);
					}
					cancelProgressDlgTimer();
				}
			};

			handlePrompt(promptOp);
		}

		@Override
		public Intent GetStartIntent() throws RemoteException {
			Intent intent = new Intent("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_SHOW_INTENT");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			return intent;
		}

	};
	
	private void handlePrompt(final Runnable promptOp) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (!mServiceConnMgr.IsVisible()) {
					// Store block of code for later execution
					mPendingPromptOp = promptOp;
				} else {
					promptOp.run();
				}
			}
		});
	}
	
	private boolean blockUntrustedServers() {
		SharedPreferences userPrefs = getSharedPreferences("UserPreferences", 0);
		return userPrefs.getBoolean("BlockUntrustedServers", true);
	}

	private void startCertWarningActivity() {
		Intent i = new Intent("com.cisco.anyconnect.vpn.android.CERT_WARNING_ACTIVITY_SHOW_INTENT");
		startActivityForResult(i, CERT_WARNING_ID);
	}

	private void startBannerActivity(String banner, VpnCertificate cert, String[] confirmReasons,
									 boolean importAllowed) {
		Intent i = new Intent("com.cisco.anyconnect.vpn.android.BANNER_ACTIVITY_SHOW_INTENT");
		i.putExtra("KEY_BANNER_STRING", banner);
		i.putExtra("KEY_BANNER_CERTIFICATE", cert);
		if (confirmReasons != null && confirmReasons.length != 0) {
			i.putExtra("CONFIRM_REASONS", confirmReasons);
		}
		i.putExtra("IMPORT_ALLOWED", importAllowed);
		startActivity(i);
	}

	private ICertificateListener mCertificateListener = new ICertificateListener.Stub() {
		@Override
		public void ImportPKCS12CompleteCB(byte[] certHash, String status) throws RemoteException {
			//Not Implemented
		}
		@Override
		public void ClientCertificateCB(IVpnCertificateList certList)
				throws RemoteException {
			// Not Implemented
		}
		@Override
		public void SCEPEnrollStartCB() throws RemoteException {
			runOnUiThread(new Runnable() {
				// showProgressDialog must be executed on UI thread
				@Override
				public void run() {
					AppLog.logDebugBuildFunctionEntry(ENTITY_NAME,
							"SCEPEnrollStartCB");
					showProgressDialog(UITranslator.getString(R.string.performing_certificate_enrollment));
					mIsScepEnrollInProgress = true;
				}
			});
		}
		@Override
		public void SCEPEnrollExitCB() throws RemoteException {
			runOnUiThread(new Runnable() {
				// tryDismissProgressDlg must be executed on UI thread
				@Override
				public void run() {
					AppLog.logDebugBuildFunctionEntry(ENTITY_NAME,
							"SCEPEnrollExitCB");
					mIsScepEnrollInProgress = false;
					tryDismissProgressDlg();
				}
			});
		}
	};
	
	private IConnectionListener mConnectionListener = new IConnectionListener.Stub() {
		@Override
		public void ConnectionUpdateCB(final IVpnConnectionList connList)
		{
			AppLog.logDebugBuildFunctionEntry(ENTITY_NAME,
			"ConnectionUpdateCB");
			runOnUiThread(new Runnable() {
				public void run() {
					populateConnections(connList);
				}
			});
		}
	};
	
	private IInfoListener mInfoListener = new IInfoListener.Stub() {
	
		@Override
		public void NoticeCB(final NoticeInfo noticeInfo) throws RemoteException {
			displayErrorNotice(noticeInfo);
		}

		@Override
		public void StateCB(final StateInfo stateInfo) throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppLog.logDebugBuildFunctionEntry(ENTITY_NAME,
							"StateCB");
					/* update state */
					mState = stateInfo;
	
					updateActiveConnectionState();
					if(VPNState.DISCONNECTED == mState.getState()) {
						/* Disconnect complete clear PendingPromptOp to prevent stale
						 * popups.  GUI must be visible for Disconnect to be initiated
						 * so anything in PendingPromptOp should have been triggered
						 * agains the GUI */
						mPendingPromptOp = null;
						if(mShutdownAfterDisconnect) {
							AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
									"disconnect complete - exiting at user request");
							exitApplication();
							return;
						}
					}
					updateToggleVisualState();
					
					if(VPNState.CONNECTED == mState.getState() || VPNState.DISCONNECTED == mState.getState()) {
						// apply changes that couldn't be made while connected or otherwise
						mChangeListener.ApplyChanges();
					}
				}
			});
		}
	
		@Override
		public void ConnectInProgressCB(final ConnectProgressState newState)
				throws RemoteException {
			runOnUiThread(new Runnable() {
				public void run() {
					AppLog
							.logDebugBuildFunctionEntry(ENTITY_NAME,
									"ConnectInProgressCB");
	
					mPreviousConnectProgressState = mConnectProgressState;
					mConnectProgressState = newState;
	
					updateActiveConnectionState();
					updateToggleVisualState();
	
					switch (newState) {
					case Initializing:
						showProgressDialog(UITranslator.getString(R.string.connection_progress_initializing));
						break;
					case Connecting:
						updateActiveConnectionState();
						showProgressDialog(UITranslator.getString(R.string.connection_progress_connecting));
						break;
					case Disconnecting:
						updateActiveConnectionState();
						showProgressDialog(UITranslator.getString(R.string.connection_progress_disconnecting));
						break;
					case NoAction:
						tryDismissProgressDlg();
						break;
					default:
						break;
					}
				}
			});
		}
	
	};
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The connectivity intent can be broadcast before the
			// connectivity manager has updated the network state, so wait
			// a few seconds before reading the connectivity info again.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) ) {
				mHandler.removeCallbacks(mNetworkChangeHandler);
				mHandler.postDelayed(mNetworkChangeHandler, 3000);
			}
		}
	};
	
	private Runnable mNetworkChangeHandler = new Runnable() {
		@Override
		public void run() {
			if (mState != null && VPNState.OPENPAUSED == mState.getState()) {
				updatePausedStateText();
			}
		}
	};
}
