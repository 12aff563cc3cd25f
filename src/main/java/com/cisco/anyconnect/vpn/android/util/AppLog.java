/*
 * Sends the app's debug messages to android.util.Log under one tag, with each message prefixed by
 * its entity name. The Severity value picks the Log level. The "DebugBuild" variants drop the
 * message unless BuildStamp.DEBUG_BUILD is set.
 */
package com.cisco.anyconnect.vpn.android.util;

import android.util.Log;

import com.cisco.anyconnect.vpn.android.service.BuildStamp;

/**
 * The app's debug log: every line goes to android.util.Log under the tag that
 * LoggingActivity's logcat filter lists for the app ("vpnandroid").
 */
public class AppLog {
	public static final String TAG = "vpnandroid";

	public enum Severity {
		DBG_ERROR, DBG_WARN, DBG_INFO, DBG_TRACE
	}

	private AppLog() {
	}

	public static void logDebugMessage(Severity severity, String entity, String msg) {
		logDebugMessage(severity, entity, msg, null);
	}

	public static void logDebugMessage(Severity severity, String entity, String msg, Throwable t) {
		String line = entity + ": " + msg;
		// DBG_TRACE has no case of its own, so it falls to the default branch and logs at verbose
		// level.
		switch (severity) {
		case DBG_ERROR:
			Log.e(TAG, line, t);
			break;
		case DBG_WARN:
			Log.w(TAG, line, t);
			break;
		case DBG_INFO:
			Log.i(TAG, line, t);
			break;
		default:
			Log.v(TAG, line, t);
			break;
		}
	}

	public static void logDebugBuildFunctionEntry(String entity, String function) {
		logDebugBuildDebugMessage(Severity.DBG_TRACE, entity, function + " entered");
	}

	/**
	 * Outside debug builds nothing is logged, and that includes every function-entry trace.
	 */
	public static void logDebugBuildDebugMessage(Severity severity, String entity, String msg) {
		if (BuildStamp.DEBUG_BUILD) {
			logDebugMessage(severity, entity, msg);
		}
	}
}
