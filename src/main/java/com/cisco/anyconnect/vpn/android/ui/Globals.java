package com.cisco.anyconnect.vpn.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * The Globals class is meant to contain all of the global application data.
 * 
 */
public class Globals {

	// non-localized strings
	public static final String LINE_SEPARATOR = System
			.getProperty("line.separator");

	public static final String XMLNS = "http://schemas.cisco.com/anyconnect/android"; //$NON-NLS-1$

	// intents for use in intent filters
	// The Help Activity listens for this Intent. To change the text, just pass
	// an Intent with this Intent-Filter and an extra which has the message to
	// display.
	public static final String HELP_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.HELP_SHOW_INTENT";

	// Extra key for the message passed to the logging Activity.
	public static final String LOGGING_KEY_MESSAGE = "LoggingKeyMessage";

	// The cert warning Activity listens for this Intent.
	public static final String CERT_WARNING_ACTIVITY_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.CERT_WARNING_ACTIVITY_SHOW_INTENT";

	// The EULA Activity listens for this Intent.
	public static final String EULA_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.EULA_SHOW_INTENT";

	// Can be sent to the PopupWithHideActivity either by explicitly starting
	// the activity or by using the intent action below.
	public static final String POPUP_WITH_HIDE_KEY_PREFERENCE_KEY = "preference_key";

	public static final String POPUP_WITH_HIDE_KEY_ON_FINISH_INTENT = "on_finish";

	public static final String POPUP_WITH_HIDE_KEY_TITLE = "title";

	public static final String POPUP_WITH_HIDE_KEY_MESSAGE = "message";

	public static final String POPUP_WITH_HIDE_ACTIVITY_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.POPUP_WITH_HIDE_ACTIVITY_SHOW_INTENT";

	// User/Resource prefs
	public static final String USER_PREFERENCES_FILENAME = "UserPreferences";

	public static final String USER_PREFERENCES_KEY_CURRENT_STYLE = "style";

	public static final String USER_PREFERENCES_KEY_REMOTE_CONTROL = "RemoteControl";
	public static final String USER_PREFERENCES_AUTOMATIC_VPN = "AutomaticVpn";
	public static final String USER_PREFERENCES_BLOCK_UNTRUSTED_SERVERS = "BlockUntrustedServers";
	public static final String USER_PREFERENCES_FIPS = "Fips";

	// the user has accepted the eula
	public static final String USER_PREFERENCES_KEY_EULA = "eula";

	// user has acknowledged the MMS service impact warning
	public static final String USER_PREFERENCES_KEY_MMS_SERVICE_IMPACT_ACK = "mms_service_impact_ack";

	// user has acknowledged the HIPRI service impact warning
	public static final String USER_PREFERENCES_KEY_HIPRI_SERVICE_IMPACT_ACK = "hipri_service_impact_ack";

	// user has acknowledged the force stop settings notice
	public static final String USER_PREFERENCES_FORCE_STOP_SETTINGS_ACK = "force_stop_settings_ack";

	public static final String KEY_DEST_ACTIVITY = "KEY_DEST_ACTIVITY";
	public static final String KEY_IS_IN_TAB = "KEY_IS_IN_TAB";
	public static final String ACTIVITYKEY_CONNECTION = "ACTIVITY_KEY_CONNECTION";

	// vpn connection parameters
	public static final String VPN_CONNECTION_KEY_HOST = "host";
	public static final String VPN_CONNECTION_KEY_NAME = "name";
	public static final String VPN_CONNECTION_KEY_TYPE = "type";

	public static final String VPN_CONNECTION_KEY_IKE_IDENTITY = "ike_identity";
	public static final String VPN_CONNECTION_KEY_IPSEC_AUTH_MODE = "ipsec_auth_mode";
	public static final String VPN_CONNECTION_KEY_CERT_NAME = "cert_name";
	public static final String VPN_CONNECTION_KEY_CERT_HASH = "cert_hash";
	public static final String VPN_CONNECTION_KEY_CERTAUTHMODE = "cert_auth_mode";

	// Connection Editor parameters (above plus)
	public static final String CONNECTION_EDITOR_KEY_HOST = VPN_CONNECTION_KEY_HOST;
	/**
	 * Same key string as VPN_CONNECTION_KEY_NAME, so the description and the name share one entry.
	 */
	public static final String CONNECTION_EDITOR_KEY_DESCRIPTION = VPN_CONNECTION_KEY_NAME;
	public static final String CONNECTION_EDITOR_KEY_CERT_SUMMARY = "cert_summary";
	public static final String CONNECTION_EDITOR_KEY_ADVANCED = "advanced_connection";

	public static final String VPN_CONNECTION_KEY_IPSEC_ACTIVE = "ipsec_active";

	// help parameters
	public static final String HELP_KEY_TEXT = "help_text";

	// others
	public static final int MAX_HOST_LEN = 64;

	public static final int GET_CREDENTIALS = 0;

	public static final String ICON_LOCK_KEY = "AnyConnect";

	public static final String ID_STATS_TAB_HOME_CLASS = "StatsActivity";

	public static final String ID_DETAILED_STATS_CLASS = "StatsDetailsActivity";

	public static final String ID_LOGGING_CLASS = "LoggingActivity";

	public static final String KEY_TG = "KEY_TG";

	public static final String KEY_STATS_OBJECT = "KEY_STATS_OBJECT";

	public static final String ACTION_UPDATE_TG = "ACTION_UPDATE_TG";

	public static final String ACTION_CHANGE_TG = "ACTION_CHANGE_TG";

	public static final String ACTION_CANCEL = "ACTION_CANCEL";

	public static final String ACTION_USERSUBMIT = "ACTION_USERSUBMIT";

	// Activity code
	public static final int RESULT_FINISH_ACTIVITY = 37;

	public static final String STATE_DISCONNECTED = "STATE_DISCONNECTED";

	public static final String STATE_CONNECTED = "STATE_CONNECTED";

	public static final String STATE_CONNECTING = "STATE_CONNECTING";

	public static final String STATE_DISCONNECTING = "STATE_DISCONNECTING";

	public static SimpleDateFormat CERT_DATE_FORMAT = new SimpleDateFormat(
			"MM/dd/yyyy");

	/**
	 * SDK_INT values compared by IsHoneycomb.
	 */
	public static final int HONEYCOMB_VERSION_BUILD_CODE = 11;
	
	public static final int HONEYCOMB_MR1_VERSION_BUILD_CODE = 12;
	
	public static final int HONEYCOMB_MR2_VERSION_BUILD_CODE = 13;
	
	/**
	 * These equal Boolean.toString(true) and Boolean.toString(false).
	 */
	public static final String AC_PREFERENCE_VALUE_TRUE = "true";
	
	public static final String AC_PREFERENCE_VALUE_FALSE = "false";

	/**
	 * Unlike OnTerminalError this does not post to the UI thread, so it must be called there. The
	 * empty OK handler relies on the button's default dismissal.
	 */
	public static void PopupInfo(Context c, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(UITranslator.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		builder.show();
	}

	/**
	 * Error popups use the app name as their title.
	 */
	public static void PopupError(Context c, String message) {
		PopupInfo(c, UITranslator.getString(R.string.app_name), message);
	}

	private static final String ENTITY_NAME = "Globals"; //$NON-NLS-1$

	/*******************************************************************************************
	 * Shared/common UI/Connection code
	 * 
	 * @param activity
	 * @param message
	 ******************************************************************************************/
	public static void OnTerminalError(final Activity activity,
			final String message) {
		// Passes a null intent, so the neutral button always takes the logging-screen default.
		OnTerminalError(activity, message,
				UITranslator.getString(R.string.ok),
				UITranslator.getString(R.string.logging_button_text), null);
	}

	/**
	 * Show a modal error dialog to the user, allowing them to view the logs
	 * before finishing the activity if they so choose. Only a single dialog is
	 * ever shown for each activity, duplicate messages overwrite and are
	 * dismissed.
	 * 
	 * @param activity
	 * @param message
	 * @param positiveButtonText
	 * @param neutralButtonText
	 * @param neutralButtonLaunchIntent
	 */
	public static void OnTerminalError(final Activity activity,
			final String message, final String positiveButtonText,
			final String neutralButtonText, final Intent neutralButtonLaunchIntent) {
		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
				Globals.ENTITY_NAME, "Terminal error: " + message);

		
		// The error is logged on the caller's thread, but all dialog work is posted to the UI
		// thread. The static dialog map is therefore only read and written there, and this method
		// may be called from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Fill in default launch action if required
				String localNeutralButtonText;
				Intent localNeutralButtonLaunchIntent;
				// The caller's neutral text and intent are used only as a pair. If either is null,
				// both fall back to the logging screen, which receives the error message as an
				// extra.
				if (neutralButtonText != null
						&& neutralButtonLaunchIntent != null) {
					localNeutralButtonText = neutralButtonText;
					localNeutralButtonLaunchIntent = neutralButtonLaunchIntent;
				} else {
					localNeutralButtonText = UITranslator
							.getString(R.string.logging_button_text);
					localNeutralButtonLaunchIntent = new Intent(
							"com.cisco.anyconnect.vpn.android.LOGGING_SHOW_INTENT");
					localNeutralButtonLaunchIntent
							.putExtra(Globals.LOGGING_KEY_MESSAGE, message);
				}

				// Fill in default positive button text if required
				String localPositiveButtonText = null;
				if (positiveButtonText == null) {
					localPositiveButtonText = UITranslator
							.getString(R.string.ok);
				} else {
					localPositiveButtonText = positiveButtonText;
				}

				// Dismiss any other existing dialog instance created by this
				// activity, to FORCE it to exist once.
				Dialog existingDialog = mTerminalErrorDialogs.get(activity
						.getComponentName());
				// Dismissing can throw if the earlier dialog's window is already gone; that is
				// logged and the new dialog is still shown.
				if (existingDialog != null) {
					try {
						existingDialog.dismiss();
					} catch (Exception e) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_WARN,
								ENTITY_NAME, "Exception on Dialog Disimiss");
					}
				}

				// Create the new dialog instance
				AlertDialog.Builder newDialog = new AlertDialog.Builder(
						activity);
				newDialog.setTitle(UITranslator.getString(R.string.app_name));
				newDialog.setMessage(message);

				newDialog.setPositiveButton(localPositiveButtonText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Every way out of the dialog (positive, neutral, cancel) removes
								// this activity's entry before finishing. The next error for the
								// same component then has no stale dialog to dismiss.
								mTerminalErrorDialogs.remove(activity
										.getComponentName());
								activity.finish();
							}
						});

				// Final copies so the click listener can capture them.
				final String localNeutralButtonTextf = localNeutralButtonText;
				final Intent localNeutralButtonLaunchIntentf = localNeutralButtonLaunchIntent;
				newDialog
						.setNeutralButton(localNeutralButtonTextf,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// The target screen is started before finish(), so it
										// comes up while this activity is closing.
										activity.startActivity(localNeutralButtonLaunchIntentf);
										mTerminalErrorDialogs.remove(activity
												.getComponentName());
										activity.finish();
									}
								});

				// Back press or any other cancel closes the activity the same way the buttons do.
				newDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mTerminalErrorDialogs.remove(activity
								.getComponentName());
						activity.finish();
					}
				});

				try {
					Dialog dlg = newDialog.show();
					// The dialog is recorded only after show() returns, so a failed show leaves
					// any earlier entry for this activity in the map.
					mTerminalErrorDialogs.put(activity.getComponentName(),
							dlg);
				} catch (Exception e) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
							ENTITY_NAME,
							"Unexpected exception upon showing error dialog.");
				}
			}
		});
	}

	// The terminal error dialog currently shown for each activity, keyed by
	// the activity's component name.
	private static final HashMap<ComponentName, Dialog> mTerminalErrorDialogs = new HashMap<ComponentName, Dialog>();

	public static File GetBinDir(Context c) {
		// getDir creates the directory if absent and prefixes its on-disk name with "app_".
		return c.getDir("bin", Activity.MODE_PRIVATE);
	}

	public static String GetBusyBoxCmd(Context c, String cmd) {
		// The command is appended after one space without quoting, e.g. cmd "ls -l" gives "<bin
		// dir>/busybox ls -l", so arguments go through exactly as written.
		String ret = GetBinDir(c).getAbsolutePath() + File.separator
				+ "busybox " + cmd;
		return ret;
	}

	public static File GetProfile(Context c) {
		// Only builds the path; neither the file nor its profiles directory is created here.
		return new File(c.getFilesDir().getAbsoluteFile() + File.separator
				+ "profiles" + File.separator + "profile.xml");
	}

	/**
	 * This is a plain file path under the files directory. It is separate from the
	 * SharedPreferences file named by USER_PREFERENCES_FILENAME that the preference methods below
	 * use.
	 */
	public static File GetUserPreferences(Context c) {
		return new File(c.getFilesDir().getAbsoluteFile() + File.separator
				+ "cisco" + File.separator + ".anyconnect");
	}

	public static File GetTempDir(Context c) {
		// Mode 0 is the same value as MODE_PRIVATE, so this matches GetBinDir.
		return c.getDir("temp", 0);
	}

	public static String GetSNAKDir(final Context context) {
		String libPath = null;
		
		try {
			String snakPath = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), 0).dataDir;
			// The result always ends in a slash, e.g. "<dataDir>/lib/", ready for a file name to
			// be appended.
			libPath = snakPath + "/lib/";

		} catch (PackageManager.NameNotFoundException e) {
			// On lookup failure the method returns null, so callers must check before building
			// paths from it.
			;
		}
		return libPath;
	}

	public static boolean IsHoneycomb() {
		int buildVer = Build.VERSION.SDK_INT;
		// True only for API levels 11, 12 and 13; every earlier or later level returns false.
		return ((HONEYCOMB_VERSION_BUILD_CODE == buildVer) || (HONEYCOMB_MR1_VERSION_BUILD_CODE == buildVer) || HONEYCOMB_MR2_VERSION_BUILD_CODE == buildVer);
	}

	/***
	 * 
	 * Application state
	 * 
	 **/

	public static void SetUserPreference(Context c, String key, boolean value) {
		SharedPreferences prefs = c.getSharedPreferences(
				USER_PREFERENCES_FILENAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(key, value);
		// commit() writes synchronously and reports failure only through its return value. A
		// failed save is logged, never thrown, so the caller cannot tell.
		boolean stat = edit.commit();
		if (!stat) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
					Globals.ENTITY_NAME, "failed to save preference: key="
							+ key + " value=" + value);
		}
	}

	public static boolean GetUserPreference(Context c, final String key) {
		SharedPreferences prefs = c.getSharedPreferences(
				USER_PREFERENCES_FILENAME, Activity.MODE_PRIVATE);
		// A key that was never stored reads as false.
		return prefs.getBoolean(key, false);
	}

	/**
	 * MMS service impact, true = acknowledged
	 **/
	public static void SetUserHasOptedOutOfServiceImpactWarning(
			final Context c, boolean value) {
		SharedPreferences prefs = c.getSharedPreferences(
				USER_PREFERENCES_FILENAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// Only the MMS acknowledgement key is written here; the HIPRI key is left untouched.
		edit.putBoolean(Globals.USER_PREFERENCES_KEY_MMS_SERVICE_IMPACT_ACK,
				value);
		boolean stat = edit.commit();
		if (!stat) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
					Globals.ENTITY_NAME,
					"failed to commit user acceptance of service impact warning");
		}
	}

	// return true if user has opted out
	public static boolean HasUserOptedOutOfServiceImpactWarning(final Context c) {
		SharedPreferences prefs = c.getSharedPreferences(
				USER_PREFERENCES_FILENAME, Activity.MODE_PRIVATE);
		return prefs.getBoolean(
				Globals.USER_PREFERENCES_KEY_MMS_SERVICE_IMPACT_ACK, false);
	}

}
