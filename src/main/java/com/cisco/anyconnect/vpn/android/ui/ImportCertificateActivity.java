/*
 * Lets the user pick where a client certificate comes from, then runs that import and finishes
 * with RESULT_OK plus a "cert_hash" byte-array extra, or with RESULT_CANCELED. Nothing is offered
 * until both remote services have bound. The file and network choices open a separate activity,
 * and its result returns through onActivityResult to a ClientCertImporter. The credential-store
 * choice calls the support service directly and waits for its callback. As IImportOperationCB, the
 * activity takes progress, alert and prompt-handler calls from the importer, and mSpinner is
 * shared between the start and end callbacks.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.cisco.android.nchs.aidl.IImportClientCertCB;
import com.cisco.android.nchs.aidl.INetworkComponentSupportService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IPromptHandler;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.ClientCertImporter;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.FileRetriever;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.IImportOperationCB;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.ImportTypes;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ImportCertificateActivity allows certificates to be imported either from
 * the file system, from a URI, or from the Credential Store.
 *
 */
public class ImportCertificateActivity extends ACActivity implements IImportOperationCB
{
	
	/**
	 * Set when the support service connects and cleared on disconnect; the credential-store import
	 * needs it.
	 */
	private INetworkComponentSupportService mNcss;
	/**
	 * Set when the VPN service connects; it is handed to each ClientCertImporter and used for
	 * every prompt-handler and listener call.
	 */
	private IVpnService mVpnService;
	/**
	 * Kept across onStop/onStart so the same handler can be registered again; only
	 * UnregisterPromptHandler clears it.
	 */
	private IPromptHandler mCurrentPromptHandler;
	/**
	 * True only while mCurrentPromptHandler is registered with mVpnService, so register and
	 * unregister calls are not repeated.
	 */
	private boolean mIsPromptHandlerRegistered;
	private static final String ENTITY_NAME = "ImportCertificateActivity";
	/**
	 * Request codes that tell onActivityResult which started activity has returned.
	 */
	private static final int REQUEST_CERT_IMPORT_FILE_LOCATION = 77;	
	private static final int REQUEST_CERT_IMPORT_URI = 78;

	private AlertDialog mDialog;
	/**
	 * Progress dialog shown while an import runs and dismissed by whichever completion callback
	 * arrives.
	 */
	private ProgressDialog mSpinner;
	/**
	 * Stops the menu from showing twice, because onServiceBound runs once for each service
	 * connection.
	 */
	private boolean mDisplayedCertImportOptions;
	private AlertDialog mMenuDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Bind to the support service and the vpn service
		if (!bindService(new Intent(INetworkComponentSupportService.class.getName()), mNcssConnection, Context.BIND_AUTO_CREATE))
		{
			onImportFailed(UITranslator.getString(R.string.import_cert_failed_contact_remote_service));
			return;
		}
		if ( !bindService(new Intent(IVpnService.class.getName()), mVpnServiceConnection, Context.BIND_AUTO_CREATE))
		{
			onImportFailed(UITranslator.getString(R.string.import_cert_failed_contact_remote_service));
			return;
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Open dialogs are dismissed so none stays attached to the destroyed activity.
		if( mMenuDialog != null && mMenuDialog.isShowing() )
			mMenuDialog.dismiss();
		if( mDialog != null && mDialog.isShowing() )
			mDialog.dismiss();
		mMenuDialog = null;
		mDialog = null;
		// Both unbinds share one try, so an exception from the first skips the second; any
		// exception is ignored.
		try {
			unbindService(mNcssConnection);
			unbindService(mVpnServiceConnection);
		} catch (Exception e) {
		}
	}

	/**
	 * A null or empty errorString, such as the "" sent on user cancel, just finishes quietly. Any
	 * other text goes to Globals.OnTerminalError instead of calling finish here.
	 */
	private void onImportFailed(String errorString)
	{
		// Set the result
		setResult(RESULT_CANCELED);
		// Quit - but display the error message first, if one was supplied
		if( errorString != null && errorString.length() > 0 )
		{
			Globals.OnTerminalError(this, errorString);
		}
		else
		{
			finish();
		}
	}
	
	ServiceConnection mNcssConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Wraps the binder in the support service interface, then tries to show the menu.
			mNcss = INetworkComponentSupportService.Stub.asInterface(service);
			onServiceBound();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mNcss = null;
		}
	};
	

	ServiceConnection mVpnServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mVpnService = IVpnService.Stub.asInterface(service);
			onServiceBound();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mVpnService = null;
		}
	};

	/**
	 * Runs only when both services are non-null, so it works whichever connection arrives last.
	 */
	protected void onServiceBound()
	{
		if ((mNcss != null) && (mVpnService != null) && !mDisplayedCertImportOptions)
		{
			mDisplayedCertImportOptions = true;
			displayCertImportOptions();
		}
	}

	private void displayCertImportOptions()
	{
		// The list order must match the case numbers in the click handler: 0 is file system, 1 is
		// network location, 2 is credential store.
		List<CharSequence> optionList = new ArrayList<CharSequence>();
		optionList.add(UITranslator.getString(R.string.import_cert_from_file_system));
		optionList.add(UITranslator.getString(R.string.import_cert_from_network_location));
		// The credential-store entry is added only on API 14 and above, so index 2 cannot be
		// picked on older releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			optionList.add(UITranslator.getString(R.string.import_cert_from_credential_storage));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(UITranslator.getString(R.string.import_certificate_dialog_title));
    	// Backing out of the menu cancels the whole activity.
    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		builder.setItems( optionList.toArray(new CharSequence[optionList.size()]), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int selectedItem)
			{
				// The menu is closed before the chosen import starts. An ImportFailedException
				// from any start method ends the activity through onImportFailed.
				dialog.dismiss();
				try
				{
					switch(selectedItem)
					{
					case 0:
						startFilePickerImport();				
						break;
					case 1:
						startUriImport();
						break;
					case 2:
						startKeyChainImport();
						break;
					}	
				}
				catch (ImportFailedException e)
				{
					onImportFailed(e.getErrorText());
				}
			}
		});
    	mMenuDialog = builder.create();
    	mMenuDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result other than RESULT_OK, including the user leaving the picker, finishes with no
		// message because of the empty string.
		if( RESULT_OK != resultCode )
		{
			// Result not received properly
			onImportFailed("");
		}
		else
		{
			switch(requestCode)
			{
			case REQUEST_CERT_IMPORT_FILE_LOCATION:
			{
				finishFilePickerImport(data);
				break;
			}
			case REQUEST_CERT_IMPORT_URI:
			{
				finishUriImport(data);
				break;
			}
			// Unknown request codes are ignored, and the activity stays open.
			default:
				break;
			}
		}		
	}
		
	private void startFilePickerImport() throws ImportFailedException
	{
		// The picker is expected to return the chosen path in the "PICKED_FILE" extra, which
		// finishFilePickerImport reads.
		Intent i = new Intent("com.cisco.anyconnect.vpn.android.FILE_PICKER_SHOW_INTENT");
		i.putExtra("INSTRUCTION_TEXT", UITranslator.getString(R.string.certificate_picker_instruction_text));
		startActivityForResult(i, REQUEST_CERT_IMPORT_FILE_LOCATION);
	}
	
	private void startUriImport() throws ImportFailedException
	{
		// The URI activity is expected to return its text in the "uri" extra, which
		// finishUriImport reads.
		Intent i = new Intent("com.cisco.anyconnect.vpn.android.CERTIFICATE_URI_IMPORT_SHOW_INTENT");	
		startActivityForResult(i, REQUEST_CERT_IMPORT_URI);
	}

	private void startKeyChainImport() throws ImportFailedException
	{
		// On API 16 and above the service is never called, and the user sees an unsupported
		// message. Since the menu offers the option from API 14, only API 14 and 15 reach
		// ImportClientCert.
		final int JELLY_BEAN_API_LEVEL = 16;
		
		// This check here is just to protect against truly unexpected error cases, this should not normally happen
		if( mNcss == null )
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null NCSS");
			throw new ImportFailedException( UITranslator.getString(R.string.import_cert_failed_contact_remote_service) );
		}
		
		if( Build.VERSION.SDK_INT >= JELLY_BEAN_API_LEVEL ) // TODO move this literal and other references to helper class in utils package
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "Import certificate from Credential Store is not supported on this version of Android");
			Globals.OnTerminalError(this, UITranslator.getString(R.string.unsupported_credential_store_import_warning));
			return; // TODO: Should call onImportFailed(...) here instead?
		}
		
		try
		{
			// Start a keychain import - we will be notified of completion via the callback API
			NCHSReturnCodeParcel result = mNcss.ImportClientCert(new IImportClientCertCB.Stub() {
				
				@Override
				public void OnImportCompleted(final NCHSReturnCodeParcel result, final byte[] certHash)
				throws RemoteException
				{
					runOnUiThread(new Runnable()
					{
						
						@Override
						public void run()
						{
							// The posted runnable runs after the current UI-thread work, so the
							// spinner from the later show call normally exists here. The null
							// check covers the case where it was never created.
							if (mSpinner != null) {
								mSpinner.dismiss();
							}
							try 
							{
								checkCertImportError(result.getCode());
								onImportSucceeded(certHash);
							}
							catch( ImportFailedException e )
							{
								onImportFailed(e.getErrorText());
							}
						}
					});
				}
			});
			// A code other than RESULT_OPERATION_COMPLETED throws here, before the spinner is
			// created, and the menu's catch ends the activity.
			checkCertImportError(result.getCode());
			mSpinner = ProgressDialog.show(this, null, UITranslator.getString(R.string.please_wait), true);
		}
		catch (RemoteException e)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on ImportClientCert.", e);
			throw new ImportFailedException(UITranslator.getString(R.string.import_cert_failed_generic));
		}
	}

		
	/**
	 * Returns the hash of the imported certificate to the caller as the "cert_hash" extra.
	 */
	private void onImportSucceeded(byte[] certHash)
	{
		Intent intent = new Intent();
		intent.putExtra("cert_hash", certHash);
		setResult(RESULT_OK, intent);
		finish();
	}	
	
	/**
	 * Maps a non-success code to display text. For example, RESULT_OPERATION_USER_CANCELLED gives
	 * "", so onImportFailed finishes with no dialog. Any code not listed gets the generic failure
	 * text.
	 */
	protected void checkCertImportError(NCHSReturnCode code) throws ImportFailedException
	{
		if (NCHSReturnCode.RESULT_OPERATION_COMPLETED == code) {
			return;
		}
		
		switch(code)
		{
		case RESULT_OPERATION_TIMED_OUT:
			throw new ImportFailedException(UITranslator.getString(R.string.import_cert_failed_timed_out));
		case RESULT_OPERATION_BLOCKED:
			throw new ImportFailedException(UITranslator.getString(R.string.import_cert_failed_blocked));
		case RESULT_OPERATION_USER_CANCELLED:
			throw new ImportFailedException("");
		default:
			throw new ImportFailedException(UITranslator.getString(R.string.import_cert_failed_generic));
		}
	}
	
	/**
	 * Carries the text to show the user; an empty string means the failure should end quietly.
	 */
	static class ImportFailedException extends Exception
	{
		public ImportFailedException(String errorText)
		{
			super( errorText );
			mErrorText = errorText;
		}
		
		public String getErrorText()
		{
			return mErrorText;
		}
		private String mErrorText;
		private static final long serialVersionUID = 1L;
	}

	@Override
	public void ImportStartCB(String message)
	{
		// Unlike the other callbacks, this one shows the spinner directly and does not post to the
		// UI thread.
		mSpinner = ProgressDialog.show(this, null, message, true);
	}

	@Override
	public void ImportEndCB(final boolean success, final String message, final Map<String, Object> dataMap)
	{
		// Posted to the UI thread because the dialogs, toast and finish all touch the UI.
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{				
				if( mSpinner != null )
				{
					mSpinner.dismiss();
				}

				// On failure, the importer's message becomes the error text, and an empty message
				// ends quietly.
				if( !success )
				{
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ImportEndCB failed: " + message);
					onImportFailed(message);
				}
				else
				{
					// Extract cert hash
					Object certHash = dataMap.get( "cert_hash" );
					// A missing or non-byte[] hash is only logged, and the flow still goes on to
					// the success path.
					if( certHash == null || ! (certHash instanceof byte[]) )
					{
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ImportEndCB invalid cert hash: " + certHash);
					}
					
					// Display a success message then dismiss
					Toast.makeText(ImportCertificateActivity.this, message, Toast.LENGTH_SHORT).show();
					onImportSucceeded((byte[])certHash);
				}
			}
		});
	}

	@Override
	public boolean RegisterPromptHandler(IPromptHandler handler)
	{
		// Registers only when nothing is registered yet. A false return shows a terminal error,
		// and a RemoteException is only logged; both return false. On success the handler is
		// stored so onStop and onStart can toggle it.
		if (!mIsPromptHandlerRegistered) {
			try {
				boolean stat = mVpnService.RegisterPromptHandler(handler);
				if (!stat) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterPromptHandler failed");
					Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_register));
				} else {
					mIsPromptHandlerRegistered = true;
					mCurrentPromptHandler = handler;
					return true;
				}
			} catch (RemoteException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred while registering promptHandler");
			}
		}
		return false;
	}
	
	@Override
	public boolean UnregisterPromptHandler()
	{
		// The finally block clears the flag and the handler whether the service call succeeds,
		// fails or throws, so onStart will not register it again.
		if (mIsPromptHandlerRegistered && mCurrentPromptHandler != null && mVpnService != null) {
			try {
				boolean stat = mVpnService.UnregisterPromptHandler(mCurrentPromptHandler);
				if (!stat) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterPromptHandler failed");
				} else {
					return true;
				}
			} catch (RemoteException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on UnregisterPromptHandler");
			} finally {
				mIsPromptHandlerRegistered = false;
				mCurrentPromptHandler = null;
			}
		}
		return false;
	}
	
	@Override
	public boolean RegisterCertificateListener(ICertificateListener listener)
	{
		// Passes the call through to the VPN service and turns its false result or a
		// RemoteException into a logged false.
		try {
			if (!mVpnService.RegisterCertificateListener(listener)) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterCertificateListener failed");
			} else {
				return true;
			}
		} catch (RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred while registering callbacks");
		}
		return false;
	}
	
	@Override
	public boolean UnregisterCertificateListener(ICertificateListener listener)
	{
		try {
			if (!mVpnService.UnregisterCertificateListener(listener)) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterCertificateListener failed");
			} else {
				return true;
			}
		} catch (RemoteException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred while unregistering callbacks");
		}
		return false;
	} 
	
	@Override
	public void LaunchActivityOrService(Intent intent, boolean bService)
	{
		// The caller picks whether the intent starts a service or an activity.
		if (bService) {
			startService(intent);
		} else {
			startActivity(intent);
		}
	}
	
	@Override
	public void ImportAlertCB(final String alertText,
			final DialogInterface.OnClickListener positiveResponseHandler, final DialogInterface.OnClickListener negativeResponseHandler) 
	{
		// Built on the UI thread and made non-cancelable, so the user must answer with the
		// caller's yes or no handler. It is kept in mDialog so onDestroy can dismiss it.
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ImportCertificateActivity.this);
				builder.setMessage(alertText);            	
				builder.setCancelable(false);
				builder.setPositiveButton(UITranslator.getString(R.string.yes),positiveResponseHandler);
				builder.setNegativeButton(UITranslator.getString(R.string.no), negativeResponseHandler);
				mDialog = builder.create();
				mDialog.show();
			}
		});		
	}
	
	private void finishFilePickerImport(Intent data)
	{
		String file = data.getStringExtra("PICKED_FILE");
		// With no path there is nothing to import, so the user gets a terminal error.
		if( file == null )
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null file returned from FilePickerActivity");
			Globals.OnTerminalError(this, UITranslator.getString(R.string.no_cert_file_selected));
		}
		else
		{
			// The activity passes itself as the first argument, its IImportOperationCB, so the
			// importer reports back through ImportStartCB, ImportEndCB and ImportAlertCB. The file
			// is read as PKCS#12.
			ClientCertImporter importer = new ClientCertImporter(this, getBaseContext(), mVpnService);
			importer.processImport(ImportTypes.pkcs12, FileRetriever.SupportedURISchemes.file, file);
		}
	}
	
	private void finishUriImport(Intent data)
	{
		URI uri;
		String urlString = data.getStringExtra("uri");
		// The text is checked in three steps before any import: present, parseable as a URI, and a
		// scheme accepted by SupportedURISchemes.isValid. Each failure shows the same invalid-URI
		// error and returns.
		if( urlString == null )
		{
			Globals.OnTerminalError(this, UITranslator.getString(R.string.certificate_uri_import_invalid_cert_uri));
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null URL");
			return; // TODO: Should call onImportFailed(...) here instead?
		}
		
		try
		{
			uri = new URI( urlString );
		}
		catch (URISyntaxException e)
		{
			Globals.OnTerminalError(this, UITranslator.getString(R.string.certificate_uri_import_invalid_cert_uri));
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid URI specified.", e);
			return; // TODO: Should call onImportFailed(...) here instead?
		}
		
		String schemeString = uri.getScheme();
		if( ! FileRetriever.SupportedURISchemes.isValid(schemeString) )
		{
			Globals.OnTerminalError(this, UITranslator.getString(R.string.certificate_uri_import_invalid_cert_uri));
			return; // TODO: Should call onImportFailed(...) here instead?
		}
		
		ClientCertImporter importer = new ClientCertImporter(this, getBaseContext(), mVpnService);
		// The scheme is lowercased because valueOf needs the exact constant name, which is
		// lowercase as the file constant shows. For example, a parsed scheme "FILE" becomes "file"
		// before lookup.
		FileRetriever.SupportedURISchemes scheme = FileRetriever.SupportedURISchemes.valueOf(schemeString.toLowerCase(java.util.Locale.ROOT));
		importer.processImport(ImportTypes.pkcs12, scheme, FileRetriever.getFileLocationFromUri(urlString, scheme)); // file: URI -> path
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Unregisters while the activity is stopped but keeps mCurrentPromptHandler. The flag is
		// cleared only when the service confirms, so onStart can register it again.
		if (mVpnService != null && mCurrentPromptHandler != null && mIsPromptHandlerRegistered) {
			try {
				boolean stat = mVpnService.UnregisterPromptHandler(mCurrentPromptHandler);
				if (!stat) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterPromptHandler failed");
				} else {
					mIsPromptHandlerRegistered = false;
				}
			} catch (RemoteException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on UnregisterPromptHandler");
			}
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Registers the stored handler again after a stop. On the first start no handler has been
		// stored yet, so nothing happens.
		if (mCurrentPromptHandler != null && mVpnService != null && !mIsPromptHandlerRegistered) {
			try {
				boolean stat = mVpnService.RegisterPromptHandler(mCurrentPromptHandler);
				if (!stat) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterPromptHandler failed");
					Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_register));
				} else {
					mIsPromptHandlerRegistered = true;
				}
			} catch (RemoteException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException on RegisterPromptHandler");
				Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_register));
			}
		} 
	}


}
