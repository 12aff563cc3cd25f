/*
 * Imports a VPN profile from a location on a background thread and reports the start and the end
 * through the import callback. processImport signals ImportStartCB and runs
 * ProcessImportAsynchTask. Its doInBackground calls importProfile, which fetches the bytes through
 * FileRetriever.getFile under a size cap and passes them, with a name derived from the location,
 * to the VPN service. mExitMessage is shared between that worker and onPostExecute, which fills in
 * a default message and calls ImportEndCB. The task is created once in the constructor and an
 * AsyncTask can run only once, so each instance supports a single import.
 */
package com.cisco.anyconnect.vpn.android.service.helpers.uri;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.FileRetriever.FileResultCode;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.FileRetriever.FileRetrieverException;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.FileRetriever.SupportedURISchemes;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;

import java.util.HashMap;

/**
 * 
 * ProfileImporter is the importer object for profile content needed as part
 * of the file transfer processing.
 * 
 */

public class ProfileImporter {

	// Capture TAGs for logging purposes
    private static final String ENTITY_NAME = "ProfileImporter";
    
    // Maximum size allowed for profile files.
	private static final int MAX_PROFILE_SIZE = 256000;
    
    // Processing task for Import
    private final ProcessImportAsynchTask	mProcessImportTask;
	
	private IImportOperationCB	mCallback;
	
	private Context mContext;
	
	private IVpnService mVpnService;
	
	/**
	 * Stays null until importProfile maps a not-found, too-big or invalid-URI failure to a
	 * message; every other outcome leaves it for onPostExecute to fill in.
	 */
	private String mExitMessage;

	public ProfileImporter(IImportOperationCB cb, Context c, IVpnService service) {
		
		mCallback = cb;
		mContext = c;
		mVpnService = service;
		
		if((mCallback == null) || (mContext == null) || mVpnService == null) {
			throw new IllegalArgumentException("Null arg(s) passed to ProfileImporter");
		}
		
		mProcessImportTask = new ProcessImportAsynchTask();
	}

	/**
	 * Returns true as soon as the task starts, not when the import succeeds; the outcome arrives
	 * later through ImportEndCB. A second call on the same instance makes execute throw
	 * IllegalStateException.
	 */
	public boolean processImport(String location, SupportedURISchemes scheme) {
		boolean retVal = false;
		
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "processImport");
		
		if(location == null) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "null location parameter.");
		}
		else {
			mCallback.ImportStartCB(UITranslator.getString(R.string.import_profile_spinner));
			
			// now start the import process
			mProcessImportTask.execute(location, scheme.toString());
			
			retVal = true;
		}
		
		return retVal;
	}
	
	/**
	 * Runs on the worker thread. A failure_generic from getFile sets no message, so the user sees
	 * the generic failure text. A null name from getFileNameFromUrl is logged but is still passed
	 * to ImportProfile.
	 */
	private boolean importProfile(String location, String scheme) {
		boolean result = false;
		byte[] profileBytes = null;
		
		try {
			profileBytes = FileRetriever.getFile(location, scheme, mContext, mCallback, MAX_PROFILE_SIZE);
		} catch (FileRetrieverException e) {
			// report failure to retrieve file
			 if(FileResultCode.failure_file_not_found == e.getResult()) {
				 mExitMessage = UITranslator.getString(R.string.file_not_found);
			 }
			 else if(FileResultCode.failure_file_too_big == e.getResult()) {
				 mExitMessage = UITranslator.getString(R.string.file_too_big);
			 }
			 else if(FileResultCode.failure_invalid_uri == e.getResult()) {
				 mExitMessage = UITranslator.getString(R.string.profile_uri_import_invalid_profile_uri);
			 }
			 return result;
		}
		
		if(profileBytes == null) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "failed to get profile bytes");
		}
		else{
			// Decodes with the platform default charset.
			String profileData = new String(profileBytes);
			String profileName = FileRetriever.getFileNameFromUrl(location, scheme);
			if(profileName == null) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unable to get profile name");
			}
			
			try {
				result = mVpnService.ImportProfile(profileName, profileData);
			} catch (RemoteException e) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException thrown in ImportProfile", e);
			}
		}	
		
		return result;
	}
	
	/**
	 * After cancel, AsyncTask calls onCancelled instead of onPostExecute, so ImportEndCB is not
	 * reached for a cancelled import.
	 */
	public void Cancel() {
		// cancel without interrupting the running task
		mProcessImportTask.cancel(false);
	}

    private class ProcessImportAsynchTask extends AsyncTask<String, Void, Boolean> {
    	
    	@Override
        protected Boolean doInBackground(String... params) {
    		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "doInBackground()");
    		boolean result = false;
    		
    		// processImport passes the location and the scheme name, so exactly two params are
    		// expected; any other count yields false.
    		if(2 != params.length) {
    			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Invalid number of arguments.");
    		}
    		else {
    			
	    		String locationParam = params[0];
	    		if (locationParam == null) {
	    			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "location parameter was null");
	    			
	    		} else {
	    			String schemeParam = params[1];
		    		if (schemeParam == null) {
		    			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "scheme parameter was null");
		    			
		    		} else {
		    			if(!importProfile(locationParam, params[1].toLowerCase())) {
		    				// something went wrong
		    				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to import profile.");
		    			}
		    			else {
		    				result = true;
		    			}
		    		}
	    		}
    		}
    		
    		return result;
    	}
    	
    	/**
    	 * Runs on the UI thread after doInBackground, so the message written by importProfile is
    	 * seen here. An empty map is passed as the extra data.
    	 */
    	@Override
        protected void onPostExecute(Boolean importResult) {
    		// an error may already have set the exit message; otherwise set it from the result
    		if(mExitMessage == null) {
    			if(!importResult) {
    				mExitMessage = UITranslator.getString(R.string.profile_import_failed);
    			}
    			else {
    				mExitMessage = UITranslator.getString(R.string.profile_import_successful);
    			}
    		}
    		
    		mCallback.ImportEndCB(importResult, mExitMessage, new HashMap<>());
    	}	

    }
}
