package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.app.Application;
import android.content.Context;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * The application object. Activities and services acquire it in onCreate and
 * release it in onDestroy; the first acquire initializes the translator and
 * the theme manager. Terminate ends the process once no component is alive.
 */
public class GlobalAppHelpers extends Application
{
	private static final String ENTITY_NAME = "GlobalAppHelpers";

	private static Context sAppContext;

	private int mRefCount = 0;
	private boolean mInitialized = false;
	private boolean mTerminatePending = false;

	public synchronized void acquireResources(Context context)
	{
		if (!mInitialized) {
			Context appContext = context.getApplicationContext();
			if (appContext == null) {
				appContext = context;
			}
			sAppContext = appContext;
			UITranslator.Initialize(appContext);
			ThemeManager.Init(appContext);
			mInitialized = true;
		}
		mRefCount++;
		AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
				"acquireResources: " + context.getClass().getSimpleName() + ", count " + mRefCount);
	}

	/**
	 * @return the application context, or null before the first acquireResources
	 */
	public static Context GetAppContext()
	{
		return sAppContext;
	}

	public synchronized void releaseResources(Context context)
	{
		if (mRefCount > 0) {
			mRefCount--;
		}
		AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
				"releaseResources: " + context.getClass().getSimpleName() + ", count " + mRefCount);
		if (mRefCount == 0 && mTerminatePending) {
			killProcess();
		}
	}

	/**
	 * Ends the application process. Components still alive (for instance a
	 * service whose onDestroy is pending) are let finish first: the process is
	 * then ended when the last one releases its resources.
	 */
	public synchronized void Terminate()
	{
		mTerminatePending = true;
		if (mRefCount == 0) {
			killProcess();
		} else {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
					"Terminate: waiting for " + mRefCount + " component(s) to finish");
		}
	}

	private void killProcess()
	{
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "terminating application process");
		mTerminatePending = false;
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
