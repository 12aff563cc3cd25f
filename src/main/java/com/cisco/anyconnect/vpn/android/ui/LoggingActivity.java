/*
 * Shows three tabs of diagnostic text (recent notices from the VPN service, a system snapshot read
 * from /proc files and shell commands, and a live filtered logcat stream) and sends them by e-mail
 * as a zip archive. onCreate builds the tabs and activates a service connection. Its connect
 * callback, or an early disconnect, calls populateLogTabs, which fills the tabs on a worker thread
 * and then messages mHandler to drop the spinner. The e-mail path dumps logcat to files, asks
 * LoggingUserInputActivity for a problem description, then zips tab text, dumps and profile into a
 * rotating set of archives.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cisco.android.nchs.support.DeviceInfoManager;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.io.EmailSender;
import com.cisco.anyconnect.vpn.android.io.FileBundler;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.permissions.PermissionAuditer;
import com.cisco.anyconnect.vpn.android.process.ProcessUtils;
import com.cisco.anyconnect.vpn.android.service.ACLogEntryParcel;
import com.cisco.anyconnect.vpn.android.service.ILogUpdateListener;
import com.cisco.anyconnect.vpn.android.service.IVpnLogger;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.NoticeInfo;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.ui.helpers.ExpansionHandler;
import com.cisco.anyconnect.vpn.android.ui.helpers.ProcessOutputParser;
import com.cisco.anyconnect.vpn.android.ui.helpers.TabInfo;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Displays app, system and debug logs to the user, as well as enables them
 * to email the logs to their admin.
 */
public class LoggingActivity extends ACTabActivity {

	/**
	 * Source name passed with this class's AppLog messages.
	 */
	public static final String ENTITY_NAME = "LoggingActivity";

	/**
	 * Archive names are this prefix, a timestamp, then the suffix below; checkLogFiles recognises
	 * existing archives by comparing the lower-cased file name against both.
	 */
	private static final String LOG_FILENAME_PREFIX = "logs";
	private static final String LOG_FILENAME_SUFFIX = ".zip";

	/**
	 * Tags handed to TabInfo in the static initializer, one per tab, in the order the tabs are
	 * added.
	 */
	private static final String TAB_TAG_MESSAGE = "message";
	private static final String TAB_TAG_SYSTEM = "system";
	private static final String TAB_TAG_DEBUG = "debug";

	/**
	 * Values of Message.what understood by mHandler; any other value is only logged.
	 */
	private static final int LOG_INIT_FINISHED_MSG = 0; 
	/**
	 * Sent by the startEmailLogs worker after both logcat dumps, so the handler can remove the
	 * spinner and open the input screen.
	 */
	private static final int LOGS_READY_FOR_EMAIL_MSG = 1;

	/**
	 * Longest time, 10 s, a spinner-showing populateLogTabs worker waits on its latch before
	 * sending the finish message anyway.
	 */
	private static final int WAIT_FOR_LOGS_TIMEOUT_MILLISECONDS = 10000;
	/**
	 * Passed to logcat as -r when dumping the unfiltered log, so logcat rotates the -f output file
	 * at 3072 KB (3 MB).
	 */
	private static final int MAX_SIZE_UNFILTERED_LOG_KBYTES = 3072;

	/**
	 * Size of the archive history: checkLogFiles keeps this many newest archives on disk, and
	 * processFileBuffer deletes the oldest before recording a new one beyond it.
	 */
	final private int MAX_LOG_FILES = 5;

	/**
	 * Request code for LoggingUserInputActivity; onActivityResult ignores results that carry any
	 * other code.
	 */
	final private int RESULT_CODE_PROB_STEPS = 100;



	// transient members used for storing logs in a cyclical fashion
	private static ArrayList<String> LogFileNames = new ArrayList<String>();

	// These log tags are used to filter final list of logs in "Debug Log" tab
	@SuppressWarnings("serial")
	private static final String [] LOGCAT_TAGS = new String [] {
		"vpnandroid", "vpnagent", "acvpnagent", "vpnapi", "vpndownloader", "vpnsnak",
		"VpnJni",
		"ConnectivityService", "WifiStateTracker", "WifiMonitor",
		"AndroidRuntime",
	};

	// maps tabs (message, system, debug) to layouts defined in XML
	// helps in initializing and setting them up
	private static final List<TabInfo> mTabInfo = new ArrayList<TabInfo>();

	// the expandable sections of the system log: for each one the header,
	// its expansion image and the view that is shown or hidden
	// all the layouts are listed in logging.xml 
	private static final int [][] mExpandableList = new int [][] {
		// <right_header, left_image, expand_view>
		{ R.id.logging_rl_memory_info_header, 
			R.id.logging_iv_memory_info_header, 
		    R.id.logging_ll_memory_info_view_container },
		{ R.id.logging_rl_interface_info_header, 
			R.id.logging_iv_interface_info_header,
		    R.id.logging_ll_interface_info_view_container },
		{ R.id.logging_rl_route_info_header, 
			R.id.logging_iv_route_info_header,
		    R.id.logging_ll_route_info_view_container },
		{ R.id.logging_rl_filters_info_header, 
			R.id.logging_iv_filters_info_header,
		  	R.id.logging_ll_filters_info_view_container },
		{ R.id.logging_rl_permissions_info_header, 
			R.id.logging_iv_permissions_info_header,
		  	R.id.logging_ll_permissions_info_view_container },
		{ R.id.logging_rl_process_info_header, 
			R.id.logging_iv_process_info_header,
		  	R.id.logging_ll_process_info_view_container },
		{ R.id.logging_rl_properties_info_header, 
			R.id.logging_iv_properties_info_header,
		  	R.id.logging_ll_properties_info_view_container },
		{ R.id.logging_rl_memory_map_info_header, 
			R.id.logging_iv_memory_map_info_header,
		  	R.id.logging_ll_memory_map_info_view_container },
		{ R.id.logging_rl_ip_rule_info_header, 
			R.id.logging_iv_ip_rule_info_header,
		  	R.id.logging_ll_ip_rule_info_view_container },
		{ R.id.logging_rl_all_route_tables_info_header, 
			R.id.logging_iv_all_route_tables_info_header,
		  	R.id.logging_ll_all_route_tables_info_view_container },
		{ R.id.logging_rl_device_identifiers_info_header, 
			R.id.logging_iv_device_identifiers_info_header,
		  	R.id.logging_ll_device_identifiers_info_view_container },
	};

	/**
	 * Themed inflater from ThemeManager, used for the main layout and passed to TabInfo for the
	 * tab indicators.
	 */
	private LayoutInflater mInflater;

	/**
	 * Connection to the VPN service. Its monitor also serializes the gathering and dump workers,
	 * activation in onCreate and deactivation in onDestroy, so those steps do not overlap.
	 */
	private ServiceConnectionManager mServiceConnMgr;

	/**
	 * One spinner shared by log gathering and e-mail preparation; null until created and set back
	 * to null whenever tryDismissSpinner dismisses it.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * The three AlertDialogs are kept so dimissPopups can close any still showing when the
	 * activity is destroyed.
	 */
	private AlertDialog mEmailToDialog;
	private AlertDialog mUserInputEmailDialog;
	private AlertDialog mDeleteLogDialog;
	/**
	 * Set only after dumpFilteredLogFile's logcat command returns 0. Guarded by mLogDumpFileLock
	 * because a worker writes it while the UI thread reads it when building the archive.
	 */
	private File mFilteredLogFile;
	/**
	 * Set only after dumpUnfilteredLogFile's command returns 0, under the same lock; onDestroy
	 * deletes the file it points to.
	 */
	private File mUnfilteredLogFile;
	/**
	 * Thread streaming live logcat into the debug tab. Each populateDebugLog call replaces it, and
	 * onPause and onDestroy destroy and join it.
	 */
	private ProcessOutputParser mLogcatParser;

	/**
	 * Recipient choice from sendEmailLogs: false for the first dialog item, true for the second;
	 * reset to false each time the dialog is built.
	 */
	private boolean mSendFeedback2Cisco = false;

	//Needed to check if it is during a user input dialog or if the user can legitimately leave and thus kill the
	//parsing thread
	private boolean mUserInputInProgress;
	/**
	 * Guards reads and writes of mFilteredLogFile and mUnfilteredLogFile between dump workers and
	 * the UI thread.
	 */
	private final Object mLogDumpFileLock = new Object();


	// Indicates that we are actively trying to retrieve logs. There is no need to
	// try to kick off another log population at this point.
	private boolean mIsGatheringLogs = false;

	// This lock protects the critical section above. Getting logs for the moment can
	// be a very resource draining process, so we don't want to allow multiple of them
	// at the same time. 
	private final Object mGatherLogsLock = new Object();


	// Indicates that we are in the middle of trying to activate the vpn service. If the
	// service disconnects while this flag is still set, the logs are populated without it.
	private boolean mIsActivatingVpnService = false;

	/**
	 * Tab tag mapped to the ScrollView id of a log that was scrolled to the bottom when new text
	 * arrived while its tab was hidden. onTabChanged scrolls that view down and removes the entry.
	 * Synchronized on itself because workers and the UI thread both touch it.
	 */
	private HashMap<String, Integer> mScrollTabOnVisible;

	/**
	 * 60 s. startSpinnerTimer posts mDismissSpinnerTask after this delay, so the spinner goes away
	 * even if no finish message ever arrives.
	 */
	private final long SPINNER_MAX_INTERVAL = 60 * 1000;

	/**
	 * Build and JVM properties from getSystemInfo; appended to the e-mail extra info and to the
	 * device identifiers file in the archive.
	 */
	private String mSystemInfo;
	/**
	 * Set by populateDeviceIdentifiers on a gathering worker and concatenated by sendEmail; before
	 * that runs they are null and Java string concatenation renders them as "null".
	 */
	private String mDevicePlatform;
	private String mClientVersion;
	/**
	 * Optional error text from the intent's LoggingKeyMessage extra; sendEmail puts it, under a
	 * terminal-error heading, at the start of the message body.
	 */
	private String mLoggingEmailMessage;
	/**
	 * Latest problem statement and reproduction steps from the input screen. They are sent back to
	 * it as defaults and cleared on each new or first intent.
	 */
	private String mEmailProblem;
	private String mEmailReproSteps;

	/**
	 * Listener which the service calls to notify of app message updates
	 */
	private ILogUpdateListener mLogListener = new ILogUpdateListener.Stub() {
		@Override
    public void AppMessageCB(NoticeInfo msg) throws RemoteException {
			// Called by the service when a notice arrives; updateMessageLog posts the append to
			// the view and keeps the tab pinned to the bottom if it was there.
			updateMessageLog(msg);
    }

	};

	/**
	 * Dismisses the progress dialog once an upper-bound timeout has
	 * been exceeded, so that the dialog is not left showing if populating
	 * the logs never finishes.
	 */
	private Runnable mDismissSpinnerTask = new Runnable() {
		@Override
		public void run() {
			AppLog.logDebugMessage( AppLog.Severity.DBG_INFO, ENTITY_NAME, 
				"Timeout. Try to dismiss spinner! " );
			// Only dismisses the dialog; mIsGatheringLogs stays set until the
			// LOG_INIT_FINISHED_MSG case clears it.
			tryDismissSpinner();
		}
	};
	
	/**
	 * Listens for a message from populateLogTabs() or startEmailLogs() to indicate
	 * they have finished (successfully or not). It then removes the progress dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The handler was created with the activity on the UI thread, so these cases run there
			// even though workers send the messages.
			switch (msg.what) {
			case LOG_INIT_FINISHED_MSG: {
				// The gathering flag is cleared only here, after the UI has processed the finish
				// message. Until then any new populateLogTabs call returns at once.
				tryDismissSpinner();
				synchronized (mGatherLogsLock) {
					mIsGatheringLogs = false;
				}
				break;

			}
			case LOGS_READY_FOR_EMAIL_MSG: {
				tryDismissSpinner();
				// Both dumps are finished; open the input screen prefilled with the previously
				// entered answers.
				finishEmailLogs(mEmailProblem, mEmailReproSteps);
				break;

			}
			default: {
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
				                       "Logging Handler received message.what that was unknown: "
				                       + msg.what);
				break;
			}
			}
		}
	};

	/**
	 * Nulling the field lets the timeout task, both handler cases and onDestroy call this in any
	 * order; the next showProgressDialog creates a fresh dialog.
	 */
	private void tryDismissSpinner() {
		if( null != mProgressDialog ){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Specifies the tabs that will be displayed and the
	 * views (layouts) that will be associated with each tab.
	 */
	static {

		// create a TabInfo object for each tab that will be set up 
		// and add them to the mTabInfo list
		mTabInfo.add(	new TabInfo(
					R.string.message_log_tab_header, 
					R.id.logging_ll_message_log_container,
					TAB_TAG_MESSAGE
					)
		);

		// The system tab's content is the whole system ScrollView. onCreate passes this same id to
		// ScrolledExpansionHandler, and enableTextViewScroll uses it too.
		mTabInfo.add(	new TabInfo(
					R.string.system_log_tab_header, 
					R.id.logging_sv_system_log_container,
					TAB_TAG_SYSTEM
					)
		);

		// The debug tab's content is the debug ScrollView, the view populateDebugLog keeps
		// scrolled to the bottom.
		mTabInfo.add(	new TabInfo(
					R.string.debug_log_tab_header, 
					R.id.logging_sv_debug_log_scroll,
					TAB_TAG_DEBUG
					)
		);

	}

	/**
	 * Dismisses each of the three AlertDialogs still referenced and drops the reference, so none
	 * stays attached to the destroyed activity's window.
	 */
	private void dimissPopups() {
		if(mUserInputEmailDialog != null){
			mUserInputEmailDialog.dismiss();
			mUserInputEmailDialog = null;
		}
		if(mEmailToDialog != null){
			mEmailToDialog.dismiss();
			mEmailToDialog = null;
		}
		if(mDeleteLogDialog != null){
			mDeleteLogDialog.dismiss();
			mDeleteLogDialog = null;
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// An existing instance that receives a new intent takes its error text and forgets earlier
		// answers; it does not gather the logs again.
		mLoggingEmailMessage = intent.getStringExtra("LoggingKeyMessage");
		mEmailProblem = null;
		mEmailReproSteps = null;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		AppLog.logDebugBuildFunctionEntry( ENTITY_NAME, "onCreate()" );

    // Call the super implementation of the method.
		super.onCreate(savedInstanceState);

		// Read before any view is built so sendEmail can include it; the problem and steps start
		// empty for each launch.
		mLoggingEmailMessage = this.getIntent().getStringExtra("LoggingKeyMessage");
		mEmailProblem = null;
		mEmailReproSteps = null;

		mInflater = ThemeManager.GetLayoutInflater(this);
		// Load logging.xml containing layout for all the logs tabs
		View mainView = mInflater.inflate(R.layout.logging, null);

		// If the layout fails to inflate, the activity ends in a terminal error instead of
		// building tabs or binding the service.
		if(mainView != null) {

			// logging.xml contains all three logs tabs in the order they are stored in mTabInfo
			setContentView(mainView);
			ThemeManager.ApplyExternalTheme(mainView);
			// Must exist before any worker runs, because the populate methods record hidden tabs
			// here for a later scroll.
			mScrollTabOnVisible = new HashMap<String, Integer>();

			TabHost tabHost = getTabHost();

			// we can then get specs for the tabs from the tabInfo objects, specifying 
			// the other necessary parameters
			for(TabInfo tabInfo : mTabInfo){
				// getTabSpec returns null when it cannot build the spec; then a terminal error is
				// reported and onCreate returns before the service is activated.
				TabHost.TabSpec tabSpec = tabInfo.getTabSpec(tabHost, mInflater, getResources(), getTabWidget());
				if(tabSpec == null){
					AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					                        "Failed to create tab spec for tab" );
					Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
					return;
				}
				tabHost.addTab(tabSpec);
			}
			
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					// A pending scroll-to-bottom recorded while this tab was hidden is applied
					// once, when the tab is shown, and then cleared.
					synchronized (mScrollTabOnVisible) {
						if (mScrollTabOnVisible.containsKey(tabId)) {
							ScrollView v = (ScrollView)findViewById(mScrollTabOnVisible.get(tabId));
							if (v != null) {
								moveScrollViewToBottom(v);
							}
							mScrollTabOnVisible.remove(tabId);
						}
					}
				}
			});

			// Both callbacks can lead to populateLogTabs, so the tabs are filled whether the
			// service connects or goes away first.
			mServiceConnMgr =
				new ServiceConnectionManager(new ServiceConnectionCB(this) {
						@Override
						public void OnServiceConnected(IVpnService vpnService) {
							AppLog.logDebugBuildFunctionEntry( ENTITY_NAME, 
							                                   "OnServiceConnected" );
							try {
								// Registering the listener lets new notices appear live. On
								// failure the manager is deactivated, but the tabs are still
								// populated below.
								boolean stat = vpnService.RegisterLogListener(mLogListener);
								if (!stat) {
									AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
												"RegisterConnectionListener failed");
									mServiceConnMgr.Deactivate();
								}
							} catch (RemoteException e) {
								AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
											"exception occurred while registering callbacks");
								mServiceConnMgr.Deactivate();
							}
							// Cleared before populating so a later disconnect does not start a
							// second population through the branch in OnServiceWillDisconnect.
							mIsActivatingVpnService = false;
							// Populate information only after we connect to the service
							populateLogTabs(true);
						}

						@Override
						public void OnServiceWillDisconnect(IVpnService vpnService,
								boolean isForcedShutdown, String shutdownMsg) { 
							try {
									// Unregistering before the service goes away stops further
									// AppMessageCB calls; a failure is only logged.
									boolean stat = vpnService.UnregisterLogListener(mLogListener);
									if (!stat) {
										AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
										                       "UnregisterConnectionListener failed");
									}
							} catch (RemoteException e) {
								AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
								                       "RemoteException occurred while unregistering callbacks");
							}

							// The service went away before it finished activating, so
							// populate the logs without it
							if (mIsActivatingVpnService) {
								// Without this branch the tabs would stay empty when the service
								// goes away before OnServiceConnected runs.
								mIsActivatingVpnService = false;
								populateLogTabs(true);
							}
						}
					}
				); 

			// The flag is set inside the manager's monitor before Activate, so a disconnect during
			// activation sees it and still populates the tabs.
			synchronized (mServiceConnMgr) {
				mIsActivatingVpnService = true;
				boolean stat = mServiceConnMgr.Activate();
				// A failed Activate is only logged here; the tabs are filled only once one of the
				// callbacks runs, or later by onRestart.
				if (!stat) {
					AppLog.logDebugMessage( AppLog.Severity.DBG_WARN, ENTITY_NAME,
					                        "ServiceConnMgr.Activate failed" );
				}
			}

			// find the two general tab buttons for emailing and clearing logs
			Button email_logs_button = (Button)findViewById(R.id.logging_btn_email_logs_button);
			// Starts the e-mail flow: dump logcat, ask for a description, pick a recipient, then
			// send.
			email_logs_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startEmailLogs();
					}
				}
			); 

			Button clear_logs_button = (Button)findViewById(R.id.logging_btn_clear_logs_button);
			// Clearing goes through a yes/no confirmation before anything is erased.
			clear_logs_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clearLogsAfterConfirm();
					}
				}
			);

			// Initialize the current tab
			tabHost.setCurrentTab(0);

			// Give each header the appropriate listener so that clicking will expand
			// and hide information as needed. We also need to make sure that when a
			// header is newly expanded, it is brought to the top of the visible
			// window of the scroll view. This is handled by the ScrolledExpansionHandler
			// class.
			final ScrollView scroll = (ScrollView)findViewById(R.id.logging_sv_system_log_container);
			// Each row holds a header id, an arrow image id and an expandable container id. A
			// header click toggles its container, and if it opens, scrolls it to the top of the
			// system log.
			for (int [] expandable : mExpandableList) {
				int headerId = expandable[0];
				int imageId = expandable[1];
				int expandId = expandable[2];

				final View header = findViewById(headerId);
				header.setOnClickListener(
					new ScrolledExpansionHandler(mainView, imageId, expandId, scroll)
				);
			}
			// Built once per creation; the same text goes into both the e-mail extra info and the
			// archive.
			getSystemInfo();
			// Prunes old archives and loads the in-memory history before any new archive can be
			// written.
			checkLogFiles(); 
		}

		else{

			// The layout could not be inflated, so the activity cannot show anything.
			Globals.OnTerminalError(this, UITranslator.getString( R.string.error_view_not_found ));

		}
	}

	private void getSystemInfo() {
		// Collects build and JVM properties into one newline-separated block.
		mSystemInfo = "Device: " + Build.DEVICE.toString() + "\n"
			+ "Brand: " + Build.BRAND.toString() + "\n"
			+ "Manufacturer:" + Build.MANUFACTURER.toString() + "\n"
			+ "Model: " + Build.MODEL.toString() + "\n"
			+ "SDK version:" + Build.VERSION.SDK + "\n"
			+ "OS Architecture:" + System.getProperty("os.arch") + "\n"
			+ "Kernel Version:" + System.getProperty("os.version") + "\n";
		// Build.HARDWARE exists only from API level 8, hence the SDK_INT check.
		if (Build.VERSION.SDK_INT >= 8) {
			mSystemInfo += "Hardware: " + Build.HARDWARE.toString() + "\n";
		}
	}


	//////////////////////////////////////////////////////////////////////
	/////////////////////// LOGS POPULATION & LOGCAT /////////////////////
	//////////////////////////////////////////////////////////////////////
	private void clearLogsAfterConfirm() {
		// Ask users if they really want to clear logs.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(UITranslator.getString(R.string.logs_clear_dialog_title));
		builder.setMessage(UITranslator.getString(R.string.logs_clear_dialog_message));
		builder.setCancelable(true);
		// Yes clears the logs and closes the dialog; No only closes it.
		builder.setPositiveButton(UITranslator.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {    		
				LoggingActivity.this.clearLogs();
				dialog.dismiss();
			}    	
		});
		builder.setNegativeButton(UITranslator.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		// Kept so dimissPopups can dismiss it if the activity is destroyed while it is open.
		mDeleteLogDialog = builder.create();
		mDeleteLogDialog.show();
	}

	/**
	 * Runs on the UI thread. It starts logcat -c and blocks in join until that command ends, then
	 * clears the service's notices and gathers again without a spinner.
	 */
	private void clearLogs() {

		//Clear the native stored logs
		ProcessOutputParser clearLog = new ProcessOutputParser( 
			new String[] { "logcat", "-c" }, 0 ) { 	
				@Override
				public void onNewContent(ArrayList<String> lines) {

				}
				@Override
				public boolean includeLine(String line) {
					// logcat -c's output is of no use, so every line is dropped.
					return false;
				}
				@Override
				public void onComplete() {

				}
			};

		clearLog.start();
		try {
			// Joined so the clear has finished before the tabs are repopulated; otherwise the new
			// debug stream could show lines about to be erased.
			clearLog.join();
		} catch (InterruptedException e) {
			AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME,
			                        "InterruptedException occurred while "
			                        + "clearing logs", e );
		}

		//Clear the notifications/message logs
		IVpnService vpnService = mServiceConnMgr.GetService();
		// Without a connected service, only the logcat buffer is cleared.
		if (vpnService != null) {
			try {
				vpnService.ClearAppMessages();
			} catch (RemoteException e) {
				AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME,
				                        "RemoteException occurred while "
				                        + "clearing recent app messages", e );
			}
		}
		
		// False: no spinner, and the worker sends the finish message without waiting on its latch.
		populateLogTabs(false);
	}


	private void startEmailLogs() {

		// The spinner is shown on the UI thread before the worker starts; the worker's
		// LOGS_READY_FOR_EMAIL_MSG lets the handler take it down.
		showProgressDialog(UITranslator.getString( R.string.preparing_logs_title ), 
		                   UITranslator.getString( R.string.please_wait ) );

		// Run this in a different thread, but make sure that we don't run it while the logs
		// are being populated by the populateLogTabs() method
		Runnable getLogcatTask = new Runnable() {
			public void run() {
				// Holding the manager's monitor makes this wait for a running populateLogTabs
				// worker, which can hold it for up to the 10 s latch timeout, so dumping and
				// gathering never run at once.
				synchronized (mServiceConnMgr) {
					// Filtered dump first, then unfiltered. Each updates its file field only when
					// logcat exits with 0, so a failed dump keeps the previous value.
					dumpFilteredLogFile();
					dumpUnfilteredLogFile();
					// Tell mHandler that the dumps are ready so it can ask the user for input.
					mHandler.sendEmptyMessage(LOGS_READY_FOR_EMAIL_MSG);
				}
			} 
		};

		// A new thread per request; a second press while one runs waits on the monitor and then
		// dumps again.
		Thread t = new Thread(getLogcatTask); 
		t.start();
	}

	/**
	 * @param showDialog set to true to show progress dialog, false otherwise
	 */
	private void populateLogTabs(final boolean showDialog) { 

		//Try to set IsGatheringLogs, but only do so if we are not actively trying to this moment.
		synchronized (mGatherLogsLock) {
			// A call while gathering is in progress returns without a spinner; the flag is cleared
			// only when the handler processes LOG_INIT_FINISHED_MSG.
			if(mIsGatheringLogs){
				AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "still gathering logs");
				return;
			} else {
				mIsGatheringLogs = true;
			}
		}

		//Make and show the spinner for the time being. Do this in the UI Thread!
		if ( showDialog ) {
			// Only the first-time and restart paths ask for a spinner; a clear repopulates
			// quietly.
			showProgressDialog( UITranslator.getString( R.string.gathering_logs_title ),
			                    UITranslator.getString( R.string.please_wait ) );
		}

		//Run this in a different thread, but make sure that we don't run it while the
		//log files are being dumped by startEmailLogs().
		Runnable task = new Runnable() {
			public void run() {

				// Three parts share one latch: the message log and the system log count down once
				// each in finally blocks, and the debug parser counts down from its content and
				// completion callbacks. The debug call only starts a thread and returns at once.
				// Example: if logcat stays silent, a spinner-showing worker waits the full 10 s
				// and still sends the finish message.
				synchronized ( mServiceConnMgr ) {

					//Set the countdown according to the number of dialogs we are waiting for.
					CountDownLatch alldoneSignal = new CountDownLatch( 3 );

					//Populate the messages log
					populateMessageLog(alldoneSignal);

					//Populate the system log
					populateSystemLog(alldoneSignal);

					//Populate the debug log
					populateDebugLog(alldoneSignal);

					//Await a signal that all relevant log tabs have finished populating.
					if (showDialog) {
						// Only the spinner path waits; without it the finish message is sent right
						// after the debug parser starts.
						try {
							boolean completed = alldoneSignal.await( WAIT_FOR_LOGS_TIMEOUT_MILLISECONDS,
													 TimeUnit.MILLISECONDS );
							// A timeout is only logged; the tabs keep filling after the spinner is
							// gone.
							if ( !completed ) {
								AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME,
								                        "Timed out waiting for logs to populate" );
							}
						} catch ( InterruptedException e ) {
							AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME,
							                        "Interrupted while waiting for logs to populate" );
						}
					}

					//Send a message indicating that the population is complete, regardless of success or failure.
					mHandler.sendEmptyMessage( LOG_INIT_FINISHED_MSG );

				}

			}
		};


		// A new thread per population; mIsGatheringLogs keeps a second one from starting until the
		// handler clears the flag.
		Thread t = new Thread(task); 
		t.start();

	}


	private void showProgressDialog( String title, String msg ) {

		// A spinner already showing keeps its title and its running timeout; otherwise the dialog
		// is created if needed, retitled, shown, and the 60 s timer restarted.
		if ( mProgressDialog != null && mProgressDialog.isShowing() ){

			AppLog.logDebugMessage( AppLog.Severity.DBG_INFO, ENTITY_NAME, 
			                        "spinner has already started" );

		} else {
			if ( mProgressDialog == null ){
				// Created lazily because tryDismissSpinner nulls the field after each dismissal.
				createProgressDialog();
			}
			mProgressDialog.setTitle( title );
			mProgressDialog.setMessage( msg );
			mProgressDialog.show();
			startSpinnerTimer();

		}

	}


	private void startSpinnerTimer() {
		// Removing first leaves a single pending timeout, counted from the latest show.
		mHandler.removeCallbacks( mDismissSpinnerTask );
		mHandler.postDelayed( mDismissSpinnerTask, SPINNER_MAX_INTERVAL );
	}

	private void createProgressDialog() {

		mProgressDialog = new ProgressDialog( this );
		mProgressDialog.setIndeterminate( true );
		// Not cancelable, so only tryDismissSpinner, through a handler case, the timeout or
		// onDestroy, removes it.
		mProgressDialog.setCancelable(false);

	}


	/////////////////////////////////////////////////////////////////
	//////////////////// ANDROID LIFE CYCLES ///////////////////////
	////////////////////////////////////////////////////////////////

	@Override
	protected void onStop() {

		super.onStop();
		AppLog.logDebugBuildFunctionEntry( ENTITY_NAME, "onStop()" );

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		AppLog.logDebugBuildFunctionEntry( ENTITY_NAME, "onRestart" );

		// onPause destroyed the parser, so coming back gathers the logs again unless the parser
		// thread is still alive, as when the input screen kept it running.
		if (mLogcatParser == null || !mLogcatParser.isAlive()) {
			populateLogTabs(true);
		} 

	}

	@Override
	protected void onResume() {

		super.onResume();
		AppLog.logDebugBuildFunctionEntry( ENTITY_NAME, "onResume" );

	}

	@Override
	protected void onPause() {

		super.onPause();
		AppLog.logDebugBuildFunctionEntry( ENTITY_NAME, "onPause" ); 

		// cleanly stop the debug logging thread
		if (mLogcatParser != null && !mUserInputInProgress) {
			// Stops the parser, then join waits for its thread to end before the pause completes.
			mLogcatParser.destroy();
			try {
				mLogcatParser.join();
			} catch (InterruptedException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
				                       "Logcat Parser thread received interruption");
			}
		}

	}


	@Override
	protected void onDestroy() {

		super.onDestroy();
		AppLog.logDebugBuildFunctionEntry( ENTITY_NAME, "onDestroy" );
		// Spinner and dialogs are closed before the window goes away.
		tryDismissSpinner();
		dimissPopups();

		// cleanly stop the debug logging thread
		if (mLogcatParser != null) {
			// Unlike onPause, stopped here regardless of user input.
			mLogcatParser.destroy();
			try {
				mLogcatParser.join();
			} catch (InterruptedException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
				                       "Logcat Parser thread received interruption");
			}
		}

		// Clean up the service connection manager and be sure to 
		// delete the logs dumpfile
		new Thread(new Runnable() {
			public void run() {
				// Deactivation waits on the manager's monitor, which a gathering or dump worker
				// may hold, so it runs on its own thread; the dump files are deleted afterwards.
				synchronized (mServiceConnMgr) {
					mServiceConnMgr.Deactivate();
				}
				if (filteredLogExists()) {
					mFilteredLogFile.delete();
				}
				if (unfilteredLogExists()) {
					mUnfilteredLogFile.delete();
				}
			}
		}).start();
	}


	private boolean filteredLogExists() {
		synchronized (mLogDumpFileLock) {
			// True only when a dump was recorded and the file is still on disk.
			return (mFilteredLogFile != null && mFilteredLogFile.exists());
		}
	}

	private boolean unfilteredLogExists() {
		synchronized (mLogDumpFileLock) {
			// Same check for the unfiltered dump under the same lock.
			return (mUnfilteredLogFile != null && mUnfilteredLogFile.exists());
		}
	}


	private void finishEmailLogs( String problem, String steps ) {

		// Set before leaving so onPause keeps the logcat parser alive; onActivityResult clears it
		// when the input screen returns.
		mUserInputInProgress = true;
		Intent i = new Intent();
		i.setClass(this, LoggingUserInputActivity.class);
		i.putExtra("problem_statement", mEmailProblem );
		i.putExtra("reproduce_steps", mEmailReproSteps );
		// The input screen returns its answers to onActivityResult under RESULT_CODE_PROB_STEPS.
		startActivityForResult( i, RESULT_CODE_PROB_STEPS );

	}


	private void sendEmailLogs(final String userInput) {

		// Reset so each report starts with the first recipient until the user picks the second
		// item.
		mSendFeedback2Cisco = false;
		// Get Recipient of email
		final CharSequence [] items = {UITranslator.getString(R.string.logs_confim_report_to_admin), 
		                               UITranslator.getString(R.string.logs_confirm_send_feedback_to_cisco) };
		AlertDialog.Builder builder = new AlertDialog.Builder(LoggingActivity.this);
		builder.setTitle(UITranslator.getString(R.string.logs_feedback_popup_title));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {				
				// Item 0 keeps the first recipient; item 1 selects the second.
				if( 1 == item ){
					mSendFeedback2Cisco = true;
				}
				// Choosing either item sends at once; dismissing the dialog sends nothing.
				sendEmail(mSendFeedback2Cisco, userInput);
			}
		});       
		// Kept so dimissPopups can close it on destroy.
		mEmailToDialog = builder.create();
		mEmailToDialog.show();

	}


	private void sendEmail( boolean toCisco, String userInput ) {

		// Built on the UI thread; a null result means the archive could not be made, and the log
		// text goes inline instead.
		File emailBundle = createEmailBundle();
		// Device properties, platform and client version, separated by newlines.
		String extraInfo = mSystemInfo + mDevicePlatform + "\n" + mClientVersion + "\n";
		EmailSender sender = new EmailSender(LoggingActivity.this, toCisco, userInput, extraInfo);
		StringBuilder messageBody = new StringBuilder();

		// The error text, when present, leads the body under the terminal-error heading.
		if(mLoggingEmailMessage != null) {
			messageBody.append(System.getProperty("line.separator"));
			messageBody.append(UITranslator.getString(R.string.terminal_error_email));
			messageBody.append(System.getProperty("line.separator"));
			messageBody.append(mLoggingEmailMessage);
		}

		// The archive replaces the inline logs; the body then holds only the error text, if any.
		if (emailBundle != null) {
			// File creation went satisfactorily, attach!
			sender.setFileAttachment(emailBundle);
		} else{
			// try to append all the logs to the email
			// as they were displayed on screen
			StringBuilder log = formatLogTextForEmail();
			if(log != null && log.length() > 0) {
				// The blank lines separating inline logs from the error text are added only when
				// that text is there.
				if (messageBody.length() > 0) {
					messageBody.append(System.getProperty("line.separator"));
					messageBody.append(System.getProperty("line.separator"));
				}
				messageBody.append(log.toString());
			}
		}

		// The body is passed even when empty.
		sender.setTextAttchment(messageBody.toString());
		sender.send();
	}


	private List<FileBundler.TextFile> getEmailBundleTextFiles() {
		// Each entry becomes one text file in the archive, named by its first argument, headed by
		// its localized title and holding the current text of the matching view.
		List<FileBundler.TextFile> textFiles = new ArrayList<FileBundler.TextFile>();
		textFiles.add(
			new FileBundler.TextFile("messages", 
			                         UITranslator.getString(R.string.email_recent_notices_header),
			                         ((TextView)findViewById(R.id.logging_tv_message_log_view)).getText()));

		boolean hasLogDumpFile;
		synchronized (mLogDumpFileLock) {
			// Only whether a dump was recorded is checked here; whether it still exists on disk is
			// checked again when files are added to the bundle.
			hasLogDumpFile = mFilteredLogFile != null;
		}
		// The on-screen debug text goes in only when no filtered dump was recorded, since a
		// recorded dump is attached as its own file.
		if (!hasLogDumpFile) {
			textFiles.add(
				new FileBundler.TextFile("debug_log", 
				                         UITranslator.getString(R.string.email_debug_log_header),
				                         ((TextView)findViewById(R.id.logging_tv_debug_log_view)).getText()));
		}
		textFiles.add(
			new FileBundler.TextFile("routes", 
			                         UITranslator.getString(R.string.route_info_header),
			                         ((TextView)findViewById(R.id.logging_tv_route_info_view)).getText()));
		textFiles.add(
			new FileBundler.TextFile("interfaces", 
			                         UITranslator.getString(R.string.interface_info_header),
			                         ((TextView)findViewById(R.id.logging_tv_interface_info_view)).getText()));
		textFiles.add(
			new FileBundler.TextFile("processes", 
			                         UITranslator.getString(R.string.process_info_header),
			                         ((TextView)findViewById(R.id.logging_tv_process_info_view)).getText()));
		textFiles.add(
			new FileBundler.TextFile("system_properties", 
			                         UITranslator.getString(R.string.properties_info_header),
			                         ((TextView)findViewById(R.id.logging_tv_properties_info_view)).getText()));
		textFiles.add(
			new FileBundler.TextFile("memory_info", 
			                         UITranslator.getString(R.string.memory_info_header),
			                         ((TextView)findViewById(R.id.logging_tv_memory_info_view)).getText()));
		textFiles.add(
			new FileBundler.TextFile("memory_map", 
			                         UITranslator.getString(R.string.memory_map_info_header),
			                         ((TextView)findViewById(R.id.logging_tv_memory_map_info_view)).getText()));
		textFiles.add(
			new FileBundler.TextFile("filters", 
			                         UITranslator.getString(R.string.filters_info_header),
			                         ((TextView)findViewById(R.id.logging_tv_filters_info_view)).getText()));
		textFiles.add(
			new FileBundler.TextFile("permissions", 
			                         UITranslator.getString(R.string.permissions_info_header),
			                         ((TextView)findViewById(R.id.logging_tv_permissions_info_view)).getText()));
		textFiles.add(
			new FileBundler.TextFile("ip_rule", 
			                         UITranslator.getString(R.string.ip_rule_info_header),
			                         ((TextView)findViewById(R.id.logging_tv_ip_rule_info_view)).getText()));
		textFiles.add(
			new FileBundler.TextFile("all_route_tables", 
			                         UITranslator.getString(R.string.all_route_tables_info_header),
			                         ((TextView)findViewById(R.id.logging_tv_all_route_tables_info_view)).getText()));
		// The device identifiers file also carries the getSystemInfo block after a "Device Info:"
		// line.
		textFiles.add(
			new FileBundler.TextFile("device_identifiers", 
			                         UITranslator.getString(R.string.device_identifiers_info_header),
			                         ((TextView)findViewById(R.id.logging_tv_device_identifiers_info_view)).getText() + "\n\nDevice Info:\n" + mSystemInfo));
		try {
			// Native logs are optional: any failure, including a missing service or logger, is
			// logged and the archive is built without them.
			String nativeLogText = getNativeLogs();
			textFiles.add(new FileBundler.TextFile( "native_logs", 
			                                        "API and Agent Logs", 
			                                        nativeLogText ));
		} catch (Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, 
			                       ENTITY_NAME, 
			                       "Failed to get native logs.",
			                       e);
		}
		return textFiles;
	}

	private String getNativeLogs() throws Exception {
		// Throws instead of returning null so getEmailBundleTextFiles can catch it and skip the
		// entry.
		IVpnService vpnService = mServiceConnMgr.GetService();
		if (vpnService == null) {
			AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR,
			                        ENTITY_NAME, 
			                        "Unexpected null service." );
			throw new Exception("Unexpected null service.");
		}

		IVpnLogger logger = vpnService.GetVpnLogger();
		if (logger == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
			                       ENTITY_NAME, 
			                       "Unexpected null logger." );
			throw new Exception("Unexpected null logger.");
		}

		// Every message held by the service's logger is fetched and turned into text.
		return getNativeLogText(logger.GetAllMessages());
	}

	/**
	 * One line per entry using each parcel's toString; an empty list gives an empty string.
	 */
	private String getNativeLogText(List<ACLogEntryParcel> msgList) {
		StringBuilder sb = new StringBuilder();
		for(ACLogEntryParcel msg : msgList) {
			sb.append(msg.toString()).append("\n");
		}

		return sb.toString();
	}

	private StringBuilder formatLogTextForEmail() {

		// Fallback body when no archive was made: notices, then debug log, then each system
		// section with its header, in the order appended.
		StringBuilder log = new StringBuilder();

		log.append(UITranslator.getString(R.string.email_recent_notices_header));
		TextView temp = ((TextView)findViewById(R.id.logging_tv_message_log_view));
		// Each section starts with two separators before its content or header, so sections are
		// divided by a blank line.
		log.append(Globals.LINE_SEPARATOR);
		log.append(Globals.LINE_SEPARATOR);
		log.append(temp.getText());

		log.append(Globals.LINE_SEPARATOR);
		log.append(Globals.LINE_SEPARATOR);
		log.append(UITranslator.getString(R.string.email_debug_log_header));
		log.append(Globals.LINE_SEPARATOR);
		log.append(Globals.LINE_SEPARATOR); 
		TextView temp1 = ((TextView)findViewById(R.id.logging_tv_debug_log_view));
		log.append(temp1.getText());

		log.append(Globals.LINE_SEPARATOR);
		log.append(Globals.LINE_SEPARATOR);
		log.append(UITranslator.getString(R.string.email_system_log_header));
		log.append(Globals.LINE_SEPARATOR);
		log.append(Globals.LINE_SEPARATOR);
		// System sections get their header and a single separator before the text.
		log.append(UITranslator.getString(R.string.memory_info_header));
		log.append(Globals.LINE_SEPARATOR);
		TextView temp2 = ((TextView)findViewById(R.id.logging_tv_memory_info_view));
		log.append(temp2.getText());

		log.append(Globals.LINE_SEPARATOR);
		log.append(Globals.LINE_SEPARATOR);
		log.append(UITranslator.getString(R.string.interface_info_header));
		log.append(Globals.LINE_SEPARATOR);
		TextView temp3 = ((TextView)findViewById(R.id.logging_tv_interface_info_view));
		log.append(temp3.getText());

		log.append(Globals.LINE_SEPARATOR);
		log.append(Globals.LINE_SEPARATOR);
		log.append(UITranslator.getString(R.string.route_info_header));
		log.append(Globals.LINE_SEPARATOR);
		TextView temp4 = ((TextView)findViewById(R.id.logging_tv_route_info_view));
		log.append(temp4.getText());

		log.append(Globals.LINE_SEPARATOR);
		log.append(Globals.LINE_SEPARATOR);
		log.append(UITranslator.getString(R.string.filters_info_header));
		log.append(Globals.LINE_SEPARATOR);
		TextView temp5 = ((TextView)findViewById(R.id.logging_tv_filters_info_view));
		log.append(temp5.getText());

		log.append(Globals.LINE_SEPARATOR);
		log.append(Globals.LINE_SEPARATOR);
		log.append(UITranslator.getString(R.string.permissions_info_header));
		log.append(Globals.LINE_SEPARATOR);
		TextView temp6 = ((TextView)findViewById(R.id.logging_tv_permissions_info_view));
		log.append(temp6.getText());

		log.append(Globals.LINE_SEPARATOR);
		log.append(Globals.LINE_SEPARATOR);
		log.append(UITranslator.getString(R.string.process_info_header));
		log.append(Globals.LINE_SEPARATOR);
		TextView temp7 = ((TextView)findViewById(R.id.logging_tv_process_info_view));
		log.append(temp7.getText());

		log.append(Globals.LINE_SEPARATOR);
		log.append(Globals.LINE_SEPARATOR);
		log.append(UITranslator.getString(R.string.properties_info_header));
		log.append(Globals.LINE_SEPARATOR);
		TextView temp8 = ((TextView)findViewById(R.id.logging_tv_properties_info_view));
		log.append(temp8.getText());

		log.append(Globals.LINE_SEPARATOR);
		log.append(Globals.LINE_SEPARATOR);
		log.append(UITranslator.getString(R.string.memory_map_info_header));
		log.append(Globals.LINE_SEPARATOR);
		TextView temp9 = ((TextView)findViewById(R.id.logging_tv_memory_map_info_view));
		log.append(temp9.getText());

		log.append(Globals.LINE_SEPARATOR);
		log.append(Globals.LINE_SEPARATOR);
		log.append(UITranslator.getString(R.string.ip_rule_info_header));
		log.append(Globals.LINE_SEPARATOR);
		TextView temp10 = ((TextView)findViewById(R.id.logging_tv_ip_rule_info_view));
		log.append(temp10.getText());

		log.append(Globals.LINE_SEPARATOR);
		log.append(Globals.LINE_SEPARATOR);
		log.append(UITranslator.getString(R.string.all_route_tables_info_header));
		log.append(Globals.LINE_SEPARATOR);
		TextView temp11 = ((TextView)findViewById(R.id.logging_tv_all_route_tables_info_view));
		log.append(temp11.getText());

		log.append(Globals.LINE_SEPARATOR);
		log.append(Globals.LINE_SEPARATOR);
		log.append(UITranslator.getString(R.string.device_identifiers_info_header));
		log.append(Globals.LINE_SEPARATOR);
		TextView temp12 = ((TextView)findViewById(R.id.logging_tv_device_identifiers_info_view));
		// The device identifiers view is read last and holds the client version, locale and device
		// details.
		log.append(temp12.getText());

		return log;
	}

	/**
	 * Description:
	 * 		checkLogFiles gathers the names of the log files located in
	 *      internal storage that start with LOG_FILENAME_PREFIX and end
	 *      with LOG_FILENAME_SUFFIX. The names are sorted in reverse order
	 *      and the first MAX_LOG_FILES of them are kept in LogFileNames as
	 *      an in memory history, sorted ascending, so the oldest log file
	 *      can be cleaned up when the next one is created.
	 *      
	 * Algorithm:
	 *      Populates the LogFileNames static field with the most recent log
	 *      file names and deletes all other matching log files from the
	 *      files directory.
	 */
	private void checkLogFiles(){

		// getFilesDir can return null; then the history stays empty and nothing is deleted.
		File fileDir = getFilesDir();
		// Cleared first because the list is static and outlives each activity instance.
		LogFileNames.clear();

		if ( fileDir == null ){

			AppLog.logDebugMessage( AppLog.Severity.DBG_WARN, ENTITY_NAME, "Log file directory does not exist");

		} else {

			try{

				// Convert file list to an array list
				ArrayList<String> fileNamesList = new ArrayList<String>( Arrays.asList( fileDir.list() ));
				// Sort in reverse order
				Collections.sort( fileNamesList, Collections.reverseOrder() );
				// Build history of the most recent log files
				int fileIndx = 0;
				Iterator<String> it = fileNamesList.iterator();
				// Names carry a yyyy-MM-dd'T'HH.mm.ss stamp, so reverse string order lists later
				// stamps first. Example: with seven matching archives, the first five matches go
				// into the history and the remaining two are deleted by the next loop.
				while(fileIndx < MAX_LOG_FILES && it.hasNext()){
					String fileName = it.next();
					if( fileName.toLowerCase().startsWith(LOG_FILENAME_PREFIX) 
					    && fileName.toLowerCase().endsWith(LOG_FILENAME_SUFFIX) ){
						// file has the right filename pattern
						LogFileNames.add( fileName );
						// Only matching names count toward the limit; other files are skipped and
						// never deleted.
						fileIndx++;
					}
				}

				// Remove all extra log files that should no longer be kept!
				while(it.hasNext()){
					// Continues the same iterator, so only entries after the fifth match are
					// considered for deletion.
					String fileName = it.next();
					if( fileName.toLowerCase().startsWith(LOG_FILENAME_PREFIX) 
					    && fileName.toLowerCase().endsWith(LOG_FILENAME_SUFFIX) ){
						// file has the right filename pattern, remove it. by creating a File object
						File extraFile = new File( getFilesDir(), fileName);
						if(extraFile.exists()){
							extraFile.delete();
						}

					}
				}

				// Ascending order puts the oldest name at index 0, the one processFileBuffer
				// removes first.
				Collections.sort(LogFileNames);
			} catch ( SecurityException se ){

				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Security Exception when checking log files:", se);

			} catch ( Exception e ){

				// This also catches list() returning null, because Arrays.asList then throws and
				// the history stays empty.
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception when checking logs files:", e);

			}

		} // end else

	}

	private File createEmailBundle() {
		FileOutputStream zipFileStream = null;
		File zipFile;
		try {
			// Set to be a unique file name derived by time stamp prefixed with the 
			// reserved file name LOG_FILENAME_PREFIX and suffixed with the log 
			// naming convention
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss.SSSZ");
			// The stamp includes milliseconds and the zone offset, so two archives made in the
			// same second still get different names.
			String timeStamp = sdf.format(new Date());
			String outFileName = new StringBuilder().append(LOG_FILENAME_PREFIX)
				.append(timeStamp).append(LOG_FILENAME_SUFFIX).toString();

			// Drop the oldest log file if the history is full
			processFileBuffer(outFileName);
			// Open the file for this app alone; the e-mail client reads it through FileProvider
			zipFileStream = openFileOutput( outFileName, MODE_PRIVATE );
			// Set zipFile attribute to the appropriate file in the data directory
			zipFile =  new File(new StringBuilder().append(getFilesDir()).append(File.separator)
				.append(outFileName).toString());
			// FileBundler is given the app's temp directory to work in while assembling the
			// archive.
			File tempDir = Globals.GetTempDir(this);
			FileBundler bundler = new FileBundler(tempDir);
			List<FileBundler.TextFile> textFiles = getEmailBundleTextFiles();

			// A text file that fails to add is logged and skipped; the rest still go in.
			for(FileBundler.TextFile textFile : textFiles) {
				try {
					bundler.addTextFile(textFile);
				} catch (IOException e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, 
					                       ENTITY_NAME,
					                       "can't add file to email bundle: " 
					                       + textFile.fileName );
				}
			}
			File profileFile = Globals.GetProfile(this);
			// Profile and user preferences are added only when present on disk.
			if (profileFile.exists()) {
				try {
					bundler.addExistingFile(profileFile);
				} catch (IOException e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
					                       ENTITY_NAME,
					                       "failed to add profile to bundle",
					                       e);
				}
			}
			File userPrefs = Globals.GetUserPreferences(this);
			if (userPrefs.exists()) {
				try {
					bundler.addExistingFile(userPrefs);
				} catch (IOException e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, 
					                       ENTITY_NAME, 
					                       "failed to add user preferences to bundle",
					                       e);
				}
			}

			// Dumps from startEmailLogs. An IOException on the filtered file also skips the
			// unfiltered one, since both share one try.
			if (filteredLogExists() || unfilteredLogExists()) {
				try {
					if (filteredLogExists()) {
						bundler.addExistingFile(mFilteredLogFile);
					}
					if (unfilteredLogExists()) {
						bundler.addExistingFile(mUnfilteredLogFile);
					}
				} catch (IOException e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
					                       ENTITY_NAME,
					                       "failed to add logcat dump to bundle",
					                       e);
				}
			}
			// Writes the archive into the stream opened above; the file's existence is then
			// checked before it is returned.
			bundler.createBundle(zipFileStream);   
			if(!zipFile.exists()) {
				AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME,
				                        "failed to generate email bundle" );
				zipFile = null;
			}
		} catch ( FileNotFoundException fnfe ) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Can't open zip file");
			zipFile = null;
		} catch ( IOException ioe ) {
			// File contents processing issues: EOF, no permissions, etc
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected IOException", ioe);
			zipFile = null;
		} finally{
			// The stream is closed on success and on failure; a failing close is ignored.
			if( zipFileStream != null ){
				try {
					zipFileStream.close();
				} catch (IOException e) {}
			}
		}

		return zipFile;
	}


	/**
	 * @param fileName the name of the newest log file, the prefix
	 * 		logs followed by a time stamp
	 */
	private void processFileBuffer( String fileName ){   				

		// Example: with five names recorded, index 0 (the oldest) is deleted from disk and removed
		// from the list, then the new name is appended, keeping five.
		if ( LogFileNames.size() >= MAX_LOG_FILES ){
			// Need to remove the oldest log file!
			String oldFileName = LogFileNames.get(0);	
			try {

				// remove the file from the files directory
				File oldFile = new File( getFilesDir(), oldFileName);
				if(oldFile.exists()){
					oldFile.delete();
				}

			} catch (NullPointerException ne){

				// A null name in the history is logged; the entry is still removed from the list
				// below.
				AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
				                        "null log file name: ", ne);

			} catch (SecurityException se){

				AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
				                        "Failed to delete old log file from cyclic buffer: ", se );

			}

			// remove from history list		 						
			LogFileNames.remove(0);

		}

		// Recorded before the archive is written, so a bundle that later fails still takes a slot
		// in the history.
		LogFileNames.add(fileName);

	}


	private void populateMessageLog( CountDownLatch alldoneSignal ) {
		try { 
			// Runs on a gathering worker; view text changes are posted to the UI thread.
			AppLog.logDebugBuildFunctionEntry( ENTITY_NAME, "populateMessageLog()" );

			final TextView view = (TextView)findViewById( R.id.logging_tv_message_log_view ); 
			final ScrollView scroller = (ScrollView)findViewById( R.id.logging_sv_message_log_scroll );

			// A missing view ends in a terminal error; the finally block still counts the latch
			// down.
			if(view == null || scroller == null){
				AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME,
				                        "populateMessageLog() could not find message log container or scroller " );
				Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
				return;
			}

			final StringBuilder noticeText = new StringBuilder();
			IVpnService vpnService = mServiceConnMgr.GetService();
			// Without a service the tab shows a not-available message instead of notices.
			if (vpnService == null) {
				AppLog.logDebugMessage( AppLog.Severity.DBG_WARN, ENTITY_NAME,
				                        "Unexpected NULL vpnservice in populateMessageLog()" );
				noticeText.append(UITranslator.getString(R.string.app_messages_not_available));
			} else {
				List<NoticeInfo> noticesParcels = vpnService.GetAppMessages();
				//Copy out the data before iterating through it.
				final LinkedList<NoticeInfo> notices = new LinkedList<NoticeInfo>(noticesParcels);
				// Iterates a copy of the returned list, one notice per line.
				for(NoticeInfo n : notices) {
					noticeText.append(n.toString() + Globals.LINE_SEPARATOR);
				}
			}

			final String textToSet = noticeText.toString();
			// mHandler is bound to the UI thread, so setText runs there.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					view.setText(textToSet);
				}
			});
			// Measured before the new text is laid out, so it reflects where the user was reading.
			boolean scrollToBottom = isScrollViewAtBottom(scroller);
			scroller.postInvalidate();
			if (scrollToBottom) {
				if (isScrollViewVisible(scroller)) {
					moveScrollViewToBottom(scroller);
				} else {
					// Hidden tab: the scroll is deferred until onTabChanged shows it.
					synchronized (mScrollTabOnVisible) {
						mScrollTabOnVisible.put(
							UITranslator.getString(R.string.message_log_tab_tag),
							R.id.logging_sv_message_log_scroll);
					}
				}
			}
		} catch (RemoteException e) {
			AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME,
			                        "RemoteException occurred while "
			                        + "getting past notices" );
		} finally {
			// Counts down on every exit: normal completion, the early return and RemoteException.
			alldoneSignal.countDown();
		}
	}

	private void updateMessageLog(NoticeInfo msg) {
		// Called from the service listener; the append is posted to the view while the bottom
		// check runs right away.
		final TextView view = (TextView)findViewById( R.id.logging_tv_message_log_view );
		final ScrollView scroller = (ScrollView)findViewById( R.id.logging_sv_message_log_scroll );
		if (view != null && scroller != null) {
			boolean scrollToBottom = isScrollViewAtBottom(scroller);
			final String textToAppend = msg.toString() + "\n";
			view.post(new Runnable() {
				@Override
				public void run() {
					view.append(textToAppend);
				}
			});
			scroller.postInvalidate();
			if (scrollToBottom) {
				if (isScrollViewVisible(scroller)) {
					moveScrollViewToBottom(scroller);
				} else {
					synchronized (mScrollTabOnVisible) {
						mScrollTabOnVisible.put(
							UITranslator.getString(R.string.message_log_tab_tag),
							R.id.logging_sv_message_log_scroll);
					}
				}
			}
		} else {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
			                       ENTITY_NAME,
			                       "Could not find view in updateMessageLog()");
			// A missing view here also ends in a terminal error.
			Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
		}
	}


	private PermissionAuditer.Audit performPermissionsAudit() {
		return PermissionAuditer.getAudit(this);
	}


	private void populatePermissionInfo(final PermissionAuditer.Audit audit) {
		// A null audit leaves the permissions view as it was.
		if( audit == null) {
			AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME,
			                        "unexpected null PermissionAuditor.Audit object "
									+ "passed to populatePermissionInfo" );
		} else {

			//Populate permission view with audit results.
			runOnUiThread( new Runnable() {
				@Override
				public void run() {

					TextView view = (TextView)findViewById( R.id.logging_tv_permissions_info_view );
					if ( view == null ) {
						AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME,
						                        "populatePermissionInfo could not find the textView "
						                        + "(id: logging_tv_permissions_info_view) to append to." );
						Globals.OnTerminalError(LoggingActivity.this, UITranslator.getString(R.string.error_view_not_found));
					} else {
						// The audit's toString is the whole content of the permissions section.
						view.setText( audit.toString() ); 
					}

				}
			});
		}
	}


	/**
	 * Fills the views of the system log tab.
	 */
	private void populateSystemLog( CountDownLatch alldoneSignal ) {

		// Runs on the gathering worker and fills each system section in turn; text changes are
		// posted to the UI thread by the helpers.
		AppLog.logDebugBuildFunctionEntry( ENTITY_NAME, "populateSystemLog" );

		try {

			populateViewFromFile( R.id.logging_tv_memory_info_view, 
			                      "/proc/meminfo" );
			populateViewFromProcess( R.id.logging_tv_interface_info_view, 
			                         Globals.GetBusyBoxCmd( this, "ifconfig" ));
			populateViewFromProcess( R.id.logging_tv_route_info_view, 
			                         Globals.GetBusyBoxCmd( this, "ip route show" ));

			// To determine if we'll run iptables with "su" we need to
			// get the latest permission audit if possible.
			PermissionAuditer.Audit audit = performPermissionsAudit();

			populatePermissionInfo( audit );

			boolean asRoot = false;
			// iptables runs as root only when the audit both checked for root and found it;
			// otherwise it runs as the current user.
			if( audit != null && audit.hasCheckedForRoot) {
				asRoot = audit.isRooted;
			}
			populateViewFromProcess( R.id.logging_tv_filters_info_view, 
			                         "iptables -L -n", 
			                         asRoot );

			populateViewFromProcess( R.id.logging_tv_process_info_view, 
			                         "ps -P" );
			populateViewFromProcess( R.id.logging_tv_properties_info_view, 
			                         "getprop" );
			// The memory map of this app's own process, read from /proc/<pid>/maps.
			populateViewFromFile( R.id.logging_tv_memory_map_info_view, 
			                      "/proc/" + android.os.Process.myPid() + "/maps" );
			populateViewFromProcess( R.id.logging_tv_all_route_tables_info_view, 
					         Globals.GetBusyBoxCmd( this, "ip route list table all" ));		

			populateViewFromProcess( R.id.logging_tv_ip_rule_info_view, Globals.GetBusyBoxCmd( this, "ip rule" ));

			populateDeviceIdentifiers( R.id.logging_tv_device_identifiers_info_view );

		} finally {
			// Counts down even if a step throws, so the waiting worker is not held until timeout.
			alldoneSignal.countDown();
		}

	}

	private void populateDebugLog( final CountDownLatch alldoneSignal ) {

		AppLog.logDebugBuildFunctionEntry( ENTITY_NAME, "populateDebugLog" ); 

		final TextView view = (TextView)findViewById( R.id.logging_tv_debug_log_view );
		final ScrollView scroller = (ScrollView)findViewById( R.id.logging_sv_debug_log_scroll );

		if(view != null && scroller != null){

			// A stream still running is stopped before a new one starts, so two parsers do not
			// append to the same view.
			if (mLogcatParser != null && mLogcatParser.isAlive()) {
				mLogcatParser.destroy();
			}

			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					// Cleared on the UI thread before new output starts appending.
					view.setText("");
				}
			});

			mLogcatParser = new ProcessOutputParser( 
				new String []{ "logcat", "-v", "time", getLogcatFilter() } , 3000 ) { 

				@Override 
				public void onNewContent(ArrayList<String> lines) { 
					// Checked on the parser thread before the batch is appended, so it reflects
					// where the user was reading.
					boolean scrollToBottom = isScrollViewAtBottom(scroller);
					final StringBuilder sb = new StringBuilder(); 

					for( String s : lines ) { 

						sb.append( s + Globals.LINE_SEPARATOR );

					} 
					
					view.post(new Runnable() {
						@Override
						public void run() {
							view.append( sb.toString() );
							view.invalidate();
							// Counted down on the UI thread after each appended batch, so the
							// first batch can release populateLogTabs' wait; counts past zero do
							// nothing.
							alldoneSignal.countDown();
							scroller.postInvalidate(); 
						}
					});

					// Same bottom-following rule as the message log, keyed by the debug tab tag.
					if (scrollToBottom) {
						if (isScrollViewVisible(scroller)) {
							moveScrollViewToBottom(scroller);
						} else {
							synchronized (mScrollTabOnVisible) {
								mScrollTabOnVisible.put(
									UITranslator.getString(R.string.debug_log_tab_tag),
									R.id.logging_sv_debug_log_scroll);
							}
						}
					}
				} 

				@Override 
				public boolean includeLine(String line) { 
					// Every line is kept; the logcat tag filter already limits the output.
					return true; 
				} 

				@Override 
				public void onComplete() {
					
					// Completion also counts down, which covers a process that ends without
					// output.
					alldoneSignal.countDown();
					
				} 

			}; 
			mLogcatParser.start();

		} else {

			AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME,
			                        "populateDebugLog() could not find debug log container or debug log scroll view" );
			Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
			// Counted down here too, so a missing view does not hold the latch until timeout.
			alldoneSignal.countDown();
		}

	}

	/**
	 * Example result: "vpnandroid:V vpnagent:V ... AndroidRuntime:V  *:S", meaning each listed tag
	 * at verbose level and every other tag silent.
	 */
	private String getLogcatFilter() {

		StringBuilder sb = new StringBuilder();
		for (String tag : LOGCAT_TAGS) {

			sb.append(tag);
			sb.append(":V ");

		}

		sb.append( " *:S" );
		return sb.toString();

	}

	private void dumpFilteredLogFile() {

		// Output file in the app's files directory; overwritten on each e-mail request.
		File f = new File(getFilesDir(), "debug_logs_filtered.txt");
		try {

			// -d dumps the current buffer and exits, so the command ends instead of streaming.
			int result = ProcessUtils.runCmd("logcat -v time -d " + getLogcatFilter(), f);
			if (result != 0) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
				                       "Failed to dump filtered logcat with return code: " + result);
			} else {
				synchronized (mLogDumpFileLock) {
					// Recorded only on exit code 0, under the lock the UI thread reads with.
					mFilteredLogFile = f;
				}
			}

		} catch (ProcessUtils.ProcessLaunchException e) {

			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to dump logcat due to exception: " + e);

		}

	}

	private void dumpUnfilteredLogFile() {

		File f = new File(getFilesDir(), "debug_logs_unfiltered.txt");
		try {

			StringBuilder sb = new StringBuilder();	
			// Here logcat writes the file itself through -f, rotating at 3072 KB; the
			// StringBuilder only collects the command's console output.
			String cmd = "logcat -v time -d -r " +MAX_SIZE_UNFILTERED_LOG_KBYTES+" -f " + f.getAbsolutePath();
			int result = ProcessUtils.runCmd(cmd, sb);

			if (result != 0) {

				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to dump unfiltered logcat with return code: " + result);

			} else {

				synchronized (mLogDumpFileLock) {

					// Recorded only on exit code 0; onDestroy deletes the file when it exists.
					mUnfilteredLogFile = f;

				}

			}

		} catch (ProcessUtils.ProcessLaunchException e) {

			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to dump logcat due to exception: " + e);

		}

	}


	/**
	 * Compares scrollY with the last child's bottom minus the viewport height. Example: bottom 300
	 * and height 400 give top -100, so scrollY 0 counts as at bottom; bottom 1000, height 400,
	 * scrollY 200 does not. A view with no child counts as at bottom.
	 */
	private boolean isScrollViewAtBottom(ScrollView scroll) {
		boolean atBottom = true;
		int count = scroll.getChildCount();
		if (count > 0) {
			View view = scroll.getChildAt(count - 1);
			int bottom = view.getBottom();
			int top = bottom - scroll.getHeight();
			int y = scroll.getScrollY();
			if ((y > top && y <= bottom) || (y == top && y == bottom)) {
				atBottom = true;
			} else {
				atBottom = false;
			}
		}
		return atBottom;
	}

	private void moveScrollViewToBottom(final ScrollView scroller) {
		scroller.post(new Runnable() {
			@Override
			public void run() {
				// Runs after pending text updates have been posted, and scrolls to the last
				// child's bottom, which ScrollView clamps to its maximum scroll.
				int count = scroller.getChildCount();
				if (count > 0) {
					View view = scroller.getChildAt(count - 1);
					scroller.scrollTo(scroller.getScrollX(), view.getBottom());
				}
			}
		});
	}

	private boolean isScrollViewVisible(ScrollView scroller) {
		// A view inside an unselected tab is hidden through an ancestor, so the walk up the parent
		// chain also checks each ancestor's visibility.
		if (scroller.getVisibility() == ScrollView.INVISIBLE || scroller.getVisibility() == ScrollView.GONE) {
			return false;
		}
		ViewParent parent = scroller.getParent();
		while (parent != null) {
			if (parent instanceof View) {
				View p = (View)parent;
				if (p.getVisibility() == View.INVISIBLE || p.getVisibility() == View.GONE) {
					return false;
				}
			}
			parent = parent.getParent();
		}
		return true;
	}

	// A convenience method for running a command, reading its output and
	// appending to a text view
	private void populateViewFromProcess( int viewId, String command ) {
		// Runs as the current user.
		populateViewFromProcess( viewId, command, false );
	}

	// Same as above but can be set to run either as the current user or root
	// depending on the permissions required to execute the command.
	private void populateViewFromProcess( int viewId, final String command, boolean asRoot ) {

		// Runs on the gathering worker; only the setText is posted to the UI thread.
		final TextView view = (TextView)findViewById( viewId );
		if ( view == null ){

			AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "populateViewFromProcess could not find the textView (id: " + viewId + " ) to append to." );
			Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));

		} else {

			// The inner scroll is set up before filling so long output can scroll within the
			// system log.
			enableTextViewScroll(view);

			try {

				final StringBuilder sb = new StringBuilder();
				// The exit code is ignored; whatever output was collected is shown.
				ProcessUtils.runCmd( command, sb, asRoot );
				view.post(new Runnable() {
					@Override
					public void run() {
						view.setText( sb.toString() );
					}
				});

			} catch ( ProcessUtils.ProcessLaunchException e ) {

				// A launch failure is only logged, and the view keeps its previous text.
				AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, e.toString() );

			}

		}

		return;

	}


	private void enableTextViewScroll(final TextView view) {

		// Lets a long text view scroll inside the outer system ScrollView: touching the text view
		// asks its parent not to intercept, and touching the outer view gives control back.
		view.setMovementMethod(new ScrollingMovementMethod());
		view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					view.getParent().requestDisallowInterceptTouchEvent(true);
					// Returning false lets normal touch handling continue.
					return false;
				}
			});

		//Make sure that touch events will cause the original parent (the scroll view with id logging_sv_system_log_container)
		//to relinquish control again.
		View parent = findViewById(R.id.logging_sv_system_log_container);
		// Each call replaces the outer view's touch listener with one tied to the latest text
		// view.
		parent.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					view.getParent().requestDisallowInterceptTouchEvent(false);
					return false;
				}
			});

	}

	private void populateViewFromFile( int viewId, final String filePath ) {

		final TextView view = (TextView)findViewById( viewId );
		if ( view == null ){

			AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
			                        "populateViewFromFile could not find the textView "
			                        + "(id: " + viewId + " ) to append to." );
			Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));

		} else {

			enableTextViewScroll(view);
			BufferedReader buffer = null;

			try {

				// Reads the file line by line, ending each line with "\n".
				buffer = new BufferedReader(new FileReader( filePath  ) );
				StringBuilder sb = new StringBuilder();
				String line = buffer.readLine();

				while ( line != null ){

					sb.append( line + "\n" );
					line = buffer.readLine();

				}

				final String textToSet = sb.toString();
				view.post(new Runnable() {
					@Override
					public void run() {
						view.setText( textToSet );
					}
				});


			} catch (FileNotFoundException fnfe){

				// A missing file shows the localized log error text instead of content.
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "populateViewFromFile could not find file: " + filePath );
				view.post(new Runnable() {
					@Override
					public void run() {
						view.setText( UITranslator.getString(R.string.log_error) );
					}
				});

			} catch ( IOException ioe ){

				AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "populateViewFromFile IOException occured when reading file: " + filePath, ioe );
				view.post(new Runnable() {
					@Override
					public void run() {
						view.setText( UITranslator.getString(R.string.log_error) );
					}
				});

			} finally {

				// Closed on every path once it has been opened.
				if(buffer != null){

					try {

						buffer.close();

					} catch (IOException ioe) {

						AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "populateViewFromFile could not close buffer", ioe );

					}

				}

			}

		}

		return;

	}


	private void populateDeviceIdentifiers( int viewId ) {

		final TextView view = (TextView)findViewById( viewId );
		if ( view == null ) {

			AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME,
			                        "populateDeviceIdentifiers could not find the textView "
			                        + "(id: " + viewId + " ) to append to." );
			Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found ));

		} else {

			StringBuilder sb = new StringBuilder();
			// Builds the version string, adding the tag in parentheses only when it is non-empty.
			// Example: version X with tag T gives "X (T)".
			sb.append( UITranslator.getString( R.string.cvc_build_ver ));
			String versionTag = UITranslator.getString( R.string.cvc_build_tag );
			if (( versionTag != null ) && ( versionTag.length() > 0 )) {

				sb.append( " (" );
				sb.append( versionTag );
				sb.append( ")" );

			}

			// The saved device info is refreshed before the identifiers are read.
			DeviceInfoManager devInfo = new DeviceInfoManager(getApplicationContext());
			devInfo.refreshSavedDeviceInfo();
			// Only used for email - do not localize for translations
			mDevicePlatform = "Device Platform Version: Android " + devInfo.GetPlatformVersion();
			// Only used for email - do not localize for translations
			mClientVersion = "Client Version: (endpoint.anyconnect.version)" + sb.toString();
			// Labelled blocks separated by blank lines; the same text goes into the archive's
			// device identifiers file.
			final String deviceInfo =
				"\nClient Version" +
				"\n(endpoint.anyconnect.version)" +
				"\n" + sb.toString() +
				"\n\nDevice Locale" +
				"\n" + UITranslator.GetFormattedLocale() +
				"\n\nDevice ID" +
				"\n(endpoint.anyconnect.deviceuniqueid)" +
				"\n" + devInfo.GetDeviceID() +
				"\nPossible 2.5 Device ID:" + devInfo.getRel25DeviceID() +
				"\nPossible 2.4 Device ID:" + devInfo.GetRelease24DeviceID() +
				"\n\nPlatform Version" +
				"\n(endpoint.anyconnect.platformversion)" +
				"\n" + devInfo.GetPlatformVersion() +
				"\n\nDevice Type" +
				"\n(endpoint.anyconnect.devicetype)" +
				"\n" + devInfo.GetDeviceType();
			view.post(new Runnable() {
				@Override
				public void run() {
					view.setText( deviceInfo );
				}
			});

		}

	}


	/** 
	 * Receives the problem statement and reproduce steps the user entered
	 * for the log email and sends the email if the user submitted them.
	 */
	@Override
	protected void onActivityResult( int requestCode, 
	                                 int resultCode, 
	                                 Intent data) {
		// Any reply to the input screen ends user input, so onPause may stop the parser again.
		if ( RESULT_CODE_PROB_STEPS == requestCode ) {
			mUserInputInProgress = false;
			// A cancelled input screen leaves the previous answers and sends nothing.
			if ( RESULT_OK == resultCode ){
				mEmailProblem = data.getStringExtra("problem_statement");
				mEmailReproSteps = data.getStringExtra("reproduce_steps");
				// Answers are saved as defaults even when not submitted; only a true submit extra
				// continues to the recipient dialog.
				boolean submit = data.getBooleanExtra("submit", false);
				if(submit){ //send email if "done" is checked else simply not send the email.
					// Example: a problem "A" and steps "B" become the problem label, A, a blank
					// line, the steps label, then B.
					final String userInput = UITranslator.getString(R.string.user_desc_email_log_problem_label) + "\n"  
						+ mEmailProblem + "\n\n"
						+ UITranslator.getString(R.string.user_desc_email_log_steps_label) + "\n"
						+ mEmailReproSteps + "\n";
					sendEmailLogs(userInput);
				}
			}
		}
	}

	/**
	 * ScrollView aware version of ExpansionHandler. When a header is clicked and
	 * its view ends up expanded, this class scrolls the ScrollView so that the
	 * clicked view is at its top.
	 */
	private class ScrolledExpansionHandler extends ExpansionHandler {

		private final ScrollView mScroll;

		public ScrolledExpansionHandler(View v, int imageViewId, int expandViewId, ScrollView scroll) {
			super(v, imageViewId, expandViewId);
			// A null scroll view is rejected at construction, so setScrollToTop need not check it.
			if (scroll == null) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null scroll view provided");
				throw new IllegalArgumentException("null scroll view");
			}
			mScroll = scroll;
		}


		private void setScrollToTop(final View view) {
			// Scrolls only when the base handler reports the section as expanded; collapsing
			// leaves the position unchanged.
			if (view != null && isExpanded()) {
				mScroll.post(new Runnable() {
					@Override
					public void run() {
						// Posted so the scroll happens after the expansion has been laid out.
						mScroll.scrollTo(mScroll.getScrollX(), view.getTop());
					}
				});
			}
		}

		@Override
		public void onClick(View v) {
			// The base class toggles first, so the expanded check below sees the new state.
			super.onClick(v);
			setScrollToTop(v);
		}

	}

}
