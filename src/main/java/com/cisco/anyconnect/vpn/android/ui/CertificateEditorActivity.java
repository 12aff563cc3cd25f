/*
 * Shows the VPN service's client certificates in a list and returns the user's choice of
 * certificate authentication to the calling screen. List positions 0 and 1 pick the Disabled or
 * Automatic mode, and any later position picks Manual mode with that certificate. onCreate reads
 * the caller's hash and mode, builds a certificate listener and a context menu listener, and
 * activates a service connection. On connection, the listener is registered and certificates are
 * requested; each callback then builds or refreshes the adapter on the UI thread.
 * mOriginalSelectedHash is shared by the intent parsing, the import result, the callback and the
 * back handling.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IVpnCertificateList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.ui.helpers.CertificateListAdapter;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;

/*
 * This activity class represents the Certificate Editor screen.
 * A user can select a preferred certificate or disable the auto-selection feature.
 */
public class CertificateEditorActivity extends ACListActivity
{
	/**
	 * Tag passed with every log message written by this class.
	 */
	private static final String ENTITY_NAME = "CertificateEditorActivity";

	/**
	 * Created in onCreate; it is activated there, told about visibility in onResume and onPause,
	 * and deactivated in onDestroy.
	 */
	private ServiceConnectionManager mServiceConnMgr;
	/**
	 * The same stub instance is registered on connect and unregistered before disconnect.
	 */
	private ICertificateListener mCertListener;
	/**
	 * Replaced by each certificate callback with the newest list from the service.
	 */
	private IVpnCertificateList mCertList;
	/**
	 * Stays null until the first certificate callback; later callbacks reuse it and only replace
	 * its items.
	 */
	private CertificateListAdapter mListAdapter;
	private LayoutInflater mInflater;
	private View.OnCreateContextMenuListener mContextMenuListener;
	/**
	 * Raw mode name from the caller, possibly null; it is parsed with CertAuthMode.valueOf
	 * wherever it is needed.
	 */
	private String mCertAuthMode;
	
	// The hash value of the original selected certificate
	private byte[] mOriginalSelectedHash;
	
	// Menu item ids
	private static final int CONTEXT_MENU_CERT_DETAILS_ID = 0;

	// Return codes for activities
	private static final int IMPORT_CERTIFICATE_REQUEST = 1;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");
        super.onCreate(savedInstanceState);

        // extract data passed from the caller
        Intent i = getIntent();
        Bundle b = i.getExtras();
        if(b != null)
        {	
        	// The hash is only kept in Manual mode; for example, a mode of "Automatic" or no mode
        	// at all clears it, so no certificate is preselected.
        	mOriginalSelectedHash = b.getByteArray("CertHash");
        	mCertAuthMode = b.getString("CertAuthMode");
        	try
        	{
        		// valueOf throws IllegalArgumentException for a name matching no constant, which
        		// is handled the same as a non-manual mode.
        		if(mCertAuthMode == null || CertAuthMode.Manual != CertAuthMode.valueOf(mCertAuthMode))
        		{
        			mOriginalSelectedHash = null;
        		}
        	}
        	catch (IllegalArgumentException exc)
        	{
        		mOriginalSelectedHash = null;
        	}
        	AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "hash passed: "+mOriginalSelectedHash+" cert auth mode passed: "+mCertAuthMode);
        }
        
        // initialize certificate listener callback
        mCertListener = new ICertificateListener.Stub()
        {
        	public void ClientCertificateCB(final IVpnCertificateList certList)
        	{
        		// The adapter and list view are touched here, so the work is posted to the UI
        		// thread with runOnUiThread.
        		runOnUiThread(new Runnable()
        		{
        			public void run()
        			{
        				AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "ClientCertificateCB()");
        		        if (mListAdapter == null)
        		        {
        		            // First time around create the list adapter
        		            mCertList = certList;
        		            try
							{
								mListAdapter = new CertificateListAdapter(CertificateEditorActivity.this, 
																		  mCertList.GetClientCerts());
								// An unparseable mode is only logged, and the adapter keeps
								// whatever method it had by default.
								if(mCertAuthMode != null)
								{
									try
									{
										mListAdapter.setCertAuthMethod(CertAuthMode.valueOf(mCertAuthMode));
									}
									catch (IllegalArgumentException exc)
									{
										AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid CertAuthMode string.");
									}
								}
								
								setListAdapter(mListAdapter);
							}
							catch (RemoteException exc)
							{
								AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "remote Exception caught while instantiating certlist adapter.");
							}
        		        }
        		        else
        		        {
        		            // Refresh the existing adapter, e.g. after a certificate import
        		            mCertList = certList;
        		            try
							{
        		            	mListAdapter.updateItems(mCertList.GetClientCerts());
							} 
        		            catch (RemoteException exc)
							{
        		            	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "remote Exception caught while updating certlist adapter");
        		            }
        		        }
        		        
        		        // Reapplied after both creating and refreshing the adapter, so a hash set
        		        // by onActivityResult selects the imported certificate once the new list
        		        // arrives.
        		        if (mOriginalSelectedHash != null && mListAdapter != null)
        		        {
        		        	mListAdapter.setSelectedCert(mOriginalSelectedHash);
        		        	mListAdapter.notifyDataSetChanged();
        		        }
        			}
        		});
        	}

			// The remaining listener callbacks need no handling on this screen.
			public void ImportPKCS12CompleteCB(byte[] certHash, String error) {
			}

			public void SCEPEnrollStartCB() throws RemoteException
			{
            }

			public void SCEPEnrollExitCB() throws RemoteException
			{
            }

        };
        
		// Attach context menu
		mContextMenuListener = new View.OnCreateContextMenuListener()
		{
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				// The cast relies on the listener being attached only to the list view, whose
				// context menus carry AdapterContextMenuInfo.
				int pos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
				// Only certificate entries (after the first two mode entries) get a context menu
				if(2 <= pos)
				{
					menu.setHeaderTitle(UITranslator.getString
										(R.string.certificate_context_menu_title));
					MenuItem certDetails = menu.add(0, CONTEXT_MENU_CERT_DETAILS_ID, 0, 
													UITranslator.getString
													(R.string.certificate_details_label));
					if(null != certDetails)
					{
						certDetails.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
						{
							public boolean onMenuItemClick(MenuItem item)
							{
								boolean listenerFired = false;
								int itemId = item.getItemId();
								switch(itemId)
								{
									case CONTEXT_MENU_CERT_DETAILS_ID:
										Intent i = new Intent("com.cisco.anyconnect.vpn.android.CERTIFICATE_SUMMARY_SHOW_INTENT");
										Bundle b = new Bundle();
										try
										{
											// The position is read again from the clicked item's
											// menu info instead of reusing pos.
											ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();	
											VpnCertificate selectedCert = (VpnCertificate)mListAdapter.getItem(
																	 ((AdapterView.AdapterContextMenuInfo)menuInfo).position); 
											b.putParcelable("VpnCertificate", selectedCert);
											i.putExtras(b);
											startActivity(i);
											listenerFired = true;
										}
										catch(ClassCastException exc)
										{
											AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
													  "Could not cast menuInfo to Adapterview.AdapterContextMenuInfo");
											Globals.PopupError(CertificateEditorActivity.this, 
													UITranslator.getString(R.string.certificate_details_error));
										}
										break;
									default:
										break;
								}
								// True marks the click as handled; false after a failed cast
								// leaves it to default menu handling.
								return listenerFired;
							}
						});
					}
				}
			}
		};

		// Initialize service connection manager
        mServiceConnMgr = new ServiceConnectionManager(new ServiceConnectionCB(this)
        {
        	// Registration comes before the request so that the ClientCertificateCB triggered by
        	// GetClientCertificates reaches this listener.
        	public void OnServiceConnected(IVpnService svc)
        	{
        		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onServiceConnected()");
        		try
        		{
					svc.RegisterCertificateListener(mCertListener);
					svc.GetClientCertificates();
        		}
        		catch (RemoteException exc)
        		{
        			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "exception occurred while registering callbacks");
					// Failing to register leaves the screen with no certificates to show, so it is
					// treated as terminal.
					Globals.OnTerminalError(CertificateEditorActivity.this, 
			    		    UITranslator.getString(R.string.failed_to_register));
        		}
        	}
        	// On a forced shutdown, a non-empty message is shown as a terminal error and an empty
        	// one just closes the screen; a normal disconnect only unregisters.
        	public void OnServiceWillDisconnect(IVpnService svc, boolean isForcedShutdown, 
        			        final String shutdownMsg)
        	{
        		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnServiceDisconnected");
        	    // Remove callback
        	    try
        	    {
        	        svc.UnregisterCertificateListener(mCertListener);
        	    }
        		catch (RemoteException exc)
        		{
        			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "exception occurred while unregistering callbacks");
        		}
        	    if (isForcedShutdown)
        	    {
                    if( shutdownMsg.length() > 0 )
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, shutdownMsg);
                        Globals.OnTerminalError(CertificateEditorActivity.this, shutdownMsg);
                    }
        	        else
                	{
                	    finish();
        	    	}
        	    }
            }
        });
        
        // If activation fails, the layout is never inflated and a terminal error is shown instead.
        boolean stat = mServiceConnMgr.Activate();
        if (!stat)
        {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ServiceConnMgr.Activate failed");
            Globals.OnTerminalError(this, 
            		UITranslator.getString(R.string.failed_to_connect_to_service));
        }
        else
        {
        	mInflater = ThemeManager.GetLayoutInflater(this);
            View mainView = mInflater.inflate(R.layout.cert_editor, null);
            if (null == mainView)
            {
            	Globals.OnTerminalError(this, UITranslator.getString(
                		                R.string.error_view_not_found));
            }
            else
            {
            	Button importButton = (Button) mainView.findViewById(R.id.cert_editor_btn_import);

            	importButton.setOnClickListener(new View.OnClickListener()
            	{	
            		public void onClick(View arg0)
            		{
						// The import screen reports back through onActivityResult under
						// IMPORT_CERTIFICATE_REQUEST.
						startActivityForResult(
								new Intent("com.cisco.anyconnect.vpn.android.IMPORT_CERTIFICATE_SHOW_INTENT"),
								IMPORT_CERTIFICATE_REQUEST);
		            }
					
				});
        		setContentView(mainView);
        		// Attached after setContentView so that getListView returns the list from the
        		// inflated layout.
        		getListView().setOnCreateContextMenuListener(mContextMenuListener);
                ThemeManager.ApplyExternalTheme(mainView);
            }
        }
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful import is acted on; a cancelled import leaves the hash and the list
		// unchanged.
		if (IMPORT_CERTIFICATE_REQUEST == requestCode && RESULT_OK == resultCode)
		{
			// The imported hash becomes the preselected hash, and the refreshed list delivered to
			// ClientCertificateCB selects it.
			byte[] certHash = data.getByteArrayExtra("cert_hash");
			mOriginalSelectedHash = certHash;

			IVpnService vpnService = mServiceConnMgr.GetService();
	        if (null == vpnService)
	        {
	        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null VpnService");
	        	return;
	        }
			
	        try
			{
				// The new list arrives later through the listener; a true return switches the
				// adapter to Manual mode so the imported certificate shows as the manual choice.
				boolean status = vpnService.GetClientCertificates();
				if(status)
				{
					mListAdapter.setCertAuthMethod(CertAuthMode.Manual);
				}
				else
				{
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "GetClientCertificates failed");
				}
			} 
	        catch (RemoteException exc)
			{
	        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException", exc);
				return;
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onListItemClick()");
		
		// Each branch stores the enum as a Serializable extra; for example, tapping position 3
		// returns Manual together with the adapter item at position 3.
		Intent i = new Intent();
		switch (position)
		{
			case 0:
				i.putExtra("CertAuthMode", CertAuthMode.Disabled);
				break;
			case 1:
				i.putExtra("CertAuthMode", CertAuthMode.Automatic);
				break;
			default:
				i.putExtra("CertAuthMode", CertAuthMode.Manual);
				// Pass the selected certificate as an extra
				i.putExtra("SelectedCertificate", 
							(VpnCertificate)mListAdapter.getItem(position));
				break;	
		}
		// The screen closes right after the result is set, so each tap ends the editor.
		setResult(RESULT_OK, i);
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		/* If the engine previously had a cert selected in manual mode,
		 * revert back to that cert
		 */
		if (mOriginalSelectedHash != null)
		{
			Intent i = new Intent();
			i.putExtra("CertAuthMode", CertAuthMode.Manual);
			i.putExtra("SelectedCertificate", mListAdapter.getSelectedCert());
			setResult(RESULT_OK, i);
		}
		super.onBackPressed();
	}
    
    @Override
    protected void onStop()
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onStop()");
        super.onStop();
    }
    
    @Override
    protected void onRestart()
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onRestart()");
        super.onRestart();
    }
    
    @Override
    protected void onResume()
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onResume()");
        // Tells the connection manager the screen is visible before the base class resumes.
        mServiceConnMgr.OnVisibilityChange(true);
        super.onResume();
    }
    
    @Override
    protected void onPause()
    {
        // Reported as hidden before the base class pauses.
        mServiceConnMgr.OnVisibilityChange(false);
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onPause()");
        super.onPause();
    }
    
    @Override
    protected void onDestroy()
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onDestroy()");
        // Releases the service connection when the activity is destroyed.
        mServiceConnMgr.Deactivate();
        super.onDestroy();
    }
}
