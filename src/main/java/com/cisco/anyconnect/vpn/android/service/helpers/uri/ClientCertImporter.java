/*
 * Imports a PKCS#12 client certificate from a file named by a URI into the VPN service, and
 * reports progress and outcome through an IImportOperationCB. processImport registers a prompt
 * handler and a certificate listener with the callback, then announces the start. It runs
 * ProcessImportAsynchTask off the main thread to fetch the bytes through FileRetriever and ask the
 * service to import them, and arms a 15-second timeout. The outcome arrives through
 * ImportPKCS12CompleteCB, a failure in onPostExecute, or the timeout, and each of these clears the
 * pending timer. mExitMessage carries failure text from the background step to onPostExecute.
 */
package com.cisco.anyconnect.vpn.android.service.helpers.uri;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectPromptInfoParcel;
import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IPromptHandler;
import com.cisco.anyconnect.vpn.android.service.IVpnCertificateList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.VpnServiceResult;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.HashMap;
import java.util.Map;

public class ClientCertImporter
{
	private static final String ENTITY_NAME = "ClientCertImporter";
	/**
	 * 250 * 1024 = 256000 bytes is the cap handed to FileRetriever. A larger file comes back as
	 * failure_file_too_big and is shown as the file_too_big message.
	 */
	private static final int MAX_CERT_FILE_SIZE_BYTES = 250 * 1024/*=250KB*/;
	/**
	 * Built once in the constructor and final, so each importer can run only one import, because a
	 * second AsyncTask.execute throws IllegalStateException.
	 */
	private final ProcessImportAsynchTask mProcessImportTask;
	private Context mContext;
	private IVpnService mVpnService;
	public static final String IMPORT_RESULT_CERT_HASH_KEY = "cert_hash";
	/**
	 * Set by the importPkcs12 steps on the background thread and read in onPostExecute. If it
	 * stays null, the generic cert_import_failed text is used.
	 */
	private String mExitMessage;
	/**
	 * Lets registerHandlers register the handler and listener only on the first successful call.
	 */
	private boolean mRegisteredHandlers;

	private IImportOperationCB mCallback;

	/**
	 * All three arguments are required, and a null one throws IllegalArgumentException before any
	 * field is set.
	 */
	public ClientCertImporter(IImportOperationCB callback, Context context, IVpnService service)
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "CertImporter()");
		if (callback == null || context == null || service == null)
		{
			throw new IllegalArgumentException("Null argument(s) passed to CertImporter()");
		}
		mCallback = callback;
		mContext = context;
		mVpnService = service;
		mProcessImportTask = new ProcessImportAsynchTask();
	}

	/**
	 * Returns true only when a pkcs12 import was started, so the final result comes later through
	 * ImportEndCB. Registration runs before the location check, so a registration failure reports
	 * through ImportEndCB and returns false even when location is null.
	 */
	public boolean processImport(ImportTypes importType, FileRetriever.SupportedURISchemes scheme, String location)
	{
		boolean result = false;
		try
		{
			registerHandlers();
			if (location == null)
			{
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null location parameter.");
			}
			else
			{
				switch (importType)
				{
					case pkcs12:
						// display progress
						// start the process in the background
						String toast = UITranslator.getString(R.string.import_certificate_spinner);
						mCallback.ImportStartCB(toast);
						// AsyncTask takes String varargs, so the enum names are passed as text.
						// doInBackground lowercases them and parses them back in this same order:
						// type, scheme, location.
						mProcessImportTask.execute( importType.toString(), scheme.name().toString(), location);
						startImportTimer();
						result = true;
						break;
					default:
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid import type.");
				}
			}
		}
		catch (VpnServiceException e)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"processImport failed due to exception.", e);
		}
		return result;
	}
	
	/**
	 * 15000 ms, counted from the start, covers both the file fetch and the service's import.
	 */
	private final long IMPORT_TIMEOUT = 15000;
	private void startImportTimer() {
		// Removing first keeps a restart from leaving two pending timeouts.
		mHandler.removeCallbacks(mImportTaskTimeout);
		mHandler.postDelayed(mImportTaskTimeout, IMPORT_TIMEOUT);
	}
	
	/**
	 * Serves only to post and remove the timeout runnable. The no-argument Handler binds to the
	 * Looper of the constructing thread, so the importer must be created on a thread that has one.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	private Runnable mImportTaskTimeout = new Runnable() {
		@Override
		public void run() {
			CancelImportTask();
		}
	};
	
	/**
	 * Interrupts the background task and reports a timed-out failure with an empty map. A
	 * cancelled AsyncTask does not run onPostExecute, so that path adds no second report.
	 */
	private void CancelImportTask()
	{
		if (mProcessImportTask != null)
		{
			mProcessImportTask.cancel(true);
			Map<String, Object> map = new HashMap<String,Object>();
			mCallback.ImportEndCB(false, UITranslator.getString(R.string.import_cert_failed_timed_out), map);
		}
	}
	
	/**
	 * Registers the prompt handler, then the listener. If either fails, it reports
	 * failed_to_register and throws, leaving mRegisteredHandlers false, so a later call retries
	 * both registrations.
	 */
	private void registerHandlers() throws VpnServiceException
	{
		if (!mRegisteredHandlers)
		{
			boolean success = mCallback.RegisterPromptHandler(mPromptHandler);
			if (!success)
			{
				Map<String, Object> dataMap = new HashMap<String, Object>();
				mCallback.ImportEndCB(false, UITranslator.getString(R.string.failed_to_register), dataMap);
				throw new VpnServiceException("RegisterPromptHandler failed.");
			}
			success = mCallback.RegisterCertificateListener(mCertificateListener);
			if (!success)
			{
				Map<String, Object> dataMap = new HashMap<String, Object>();
				mCallback.ImportEndCB(false, UITranslator.getString(R.string.failed_to_register), dataMap);
				throw new VpnServiceException("RegisterCertificateListener failed.");
			}
			mRegisteredHandlers = true;
		}
	}
	
	private static class VpnServiceException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public VpnServiceException(String err)
		{
			super(err);
		}
	}
	
	/**
	 * Banner callbacks are not expected during an import and are only logged. User prompts are
	 * forwarded to the authentication page so the user can answer them.
	 */
	private IPromptHandler mPromptHandler = new IPromptHandler.Stub()
	{
		public void BannerCB(String url)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"encountered unexpected BannerCB");
		}

		@Override
		public void CertBannerCB(String string, byte[] array, String[] reasons, boolean canBeImported) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"encountered unexpected CertBannerCB");
		}

		public void UserPromptCB(ConnectPromptInfoParcel aPromptParcel) throws RemoteException
		{
			AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "UserPromptCB");
			// The action string and the extra key must match what the receiving authentication
			// component reads.
			Intent startServiceAuthenticationPage = new Intent("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_INTENT");
			Bundle b = new Bundle();
			b.putParcelable("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_KEY_USER_PROMPTS", aPromptParcel);
			startServiceAuthenticationPage.putExtras(b);
			mCallback.LaunchActivityOrService(startServiceAuthenticationPage, false);
		}

		@Override
		public Intent GetStartIntent() throws RemoteException
		{
			return null;
		}
	};
	
	/**
	 * Only PKCS#12 completion is acted on here. The SCEP and client-certificate callbacks are
	 * ignored.
	 */
	private ICertificateListener mCertificateListener = new ICertificateListener.Stub()
	{
		public void SCEPEnrollExitCB() throws RemoteException
		{
		}

		public void SCEPEnrollStartCB() throws RemoteException
		{
		}

		@Override
		public void ImportPKCS12CompleteCB(byte[] hash, String error) throws RemoteException
		{
			mHandler.removeCallbacks(mImportTaskTimeout); // the import ended: no time-out any more
			mCallback.UnregisterCertificateListener(mCertificateListener);
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put(IMPORT_RESULT_CERT_HASH_KEY, hash);
			// A non-empty hash means success, and an empty one reports the service's error text.
			// The map carries the hash under cert_hash in both cases.
			if (hash.length>0)
			{
				mCallback.ImportEndCB(true, UITranslator.getString(R.string.cert_import_successful), dataMap);
			}
			else
			{
				mCallback.ImportEndCB(false, error, dataMap);
			}
		}

		@Override
		public void ClientCertificateCB(IVpnCertificateList certList) throws RemoteException
		{
		}
	};

	/**
	 * Stops the timer and asks the task to stop without interrupting it. Unlike the timeout, it
	 * sends nothing to the callback.
	 */
	public void Cancel()
	{
		mHandler.removeCallbacks(mImportTaskTimeout);
		if (mProcessImportTask != null)
		{
			mProcessImportTask.cancel(false);
		}
	}
	
	private class ProcessImportAsynchTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			String importTypeString;
			String schemeString;
			String location;
			AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "doInBackground()");
			boolean result = false;
			// Expects exactly the three non-null strings that processImport passes. Any other
			// count or a null value yields false, which onPostExecute reports.
			if (3 == params.length)
			{
				for (String param : params)
				{
					if (param == null)
					{
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
								"null paramaters passed to doInBackground");
						return false;
					}
				}
				importTypeString = params[0];
				schemeString = params[1];
				location = params[2];

				ImportTypes importType = null;
				try
				{
					importType = ImportTypes.valueOf(importTypeString.toLowerCase());
				}
				catch (IllegalArgumentException illegal)
				{
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
							"Invalid import type: " + importTypeString);
					return false;
				}

				switch (importType)
				{
					case pkcs12:
						result = importPkcs12(location, schemeString.toLowerCase());
						if (!result)
						{
							AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
									"Failed to import pkcs12.");
						}
						break;
					default:
						result = false;
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
								"Invalid import type.");
				}
			}
			else
			{
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid number of arguments.");
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Only failures are reported here. A true result means the service only accepted the
			// request, and the final outcome comes through ImportPKCS12CompleteCB.
			if (false == result)
			{
				mHandler.removeCallbacks(mImportTaskTimeout); // failure reported here, not again as a time-out
				// If no default failure message exists, use this one.
				if (mExitMessage == null)
				{
					mExitMessage = UITranslator.getString(R.string.cert_import_failed);
				}
				Map<String, Object> dataMap = new HashMap<String, Object>();
				// Report the failure with its message.
				mCallback.ImportEndCB(false, mExitMessage, dataMap);
			}
		}
	}
	
	/**
	 * Fetches the file, then hands the bytes to the byte[] overload. Null bytes return false
	 * without a message, so the generic text appears. The three mapped FileRetriever codes set
	 * specific messages, and any other code leaves mExitMessage unchanged.
	 */
	private boolean importPkcs12(String location, String scheme)
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "importPkcs12(String Enum)");

		byte[] certBytes = null;
		boolean result = false;
		try
		{
			certBytes = FileRetriever.getFile(location, scheme, mContext, mCallback, 
					ClientCertImporter.MAX_CERT_FILE_SIZE_BYTES);
			if (certBytes == null)
			{
				return result;
			}
		}
		catch (FileRetriever.FileRetrieverException e)
		{
			if (FileRetriever.FileResultCode.failure_file_not_found.equals(e.getResult()))
			{
				mExitMessage = UITranslator.getString(R.string.file_not_found);
				
			}
			else if (FileRetriever.FileResultCode.failure_file_too_big.equals(e.getResult()))
			{
				mExitMessage = UITranslator.getString(R.string.file_too_big);
				
			}
			else if (FileRetriever.FileResultCode.failure_invalid_uri.equals(e.getResult()))
			{
				mExitMessage = UITranslator.getString(R.string.certificate_uri_import_invalid_cert_uri);
			}
			return result; // result is false!
		}
		result = importPkcs12(certBytes); 
		return result;
	}
	
	/**
	 * SUCCESS means the service started the import, not that it finished. The two known error
	 * results set specific messages, and any other result returns false with mExitMessage left as
	 * it was.
	 */
	private boolean importPkcs12(byte[] cert)
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "importPkcs12(byte[])");
		VpnServiceResult startResult;
		boolean result = false;
		if (cert == null)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null certificate bytes passed");
		}
		else
		{
			try
			{
				// A RemoteException returns false with no message set, so the user sees the
				// generic failure text.
				startResult = mVpnService.RequestImportPKCS12(cert);
			}
			catch (RemoteException e)
			{
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
						"RequestImportPKCS12 failed.");
				return result; // false
			}
			if (startResult.equals(VpnServiceResult.SUCCESS))
			{
				result = true;
			}
			else if (startResult.equals(VpnServiceResult.CERT_IMPORT_INVALID_STATE))
			{
				mExitMessage = UITranslator.getString(R.string.cert_import_invalid_state);
			}
			else if (startResult.equals(VpnServiceResult.CERT_IMPORT_IN_PROGRESS))
			{
				mExitMessage = UITranslator.getString(R.string.cert_import_in_progress);
			}
		}
		return result;
	}
}
