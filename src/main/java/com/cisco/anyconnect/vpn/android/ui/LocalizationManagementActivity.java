package com.cisco.anyconnect.vpn.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.IImportListener;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnServiceResult;
import com.cisco.anyconnect.vpn.android.ui.helpers.BaseToolsActivity;
import com.cisco.anyconnect.vpn.android.ui.helpers.IToolOnClickCB;
import com.cisco.anyconnect.vpn.android.ui.helpers.IToolOnResultCB;
import com.cisco.anyconnect.vpn.android.ui.helpers.ToolsAdapter;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Tool screen that lists the available locales and offers the localization import and restore
 * tools. The service connection starts in onCreate, and the content view is only set once the
 * service is bound. Only one operation runs at a time: mCurrentOp holds it from the service
 * accepting the request until mImportListener reports the result.
 */
public class LocalizationManagementActivity extends BaseToolsActivity
{
	/**
	 * Enumeration of management tools related to GUI localization.
	 */
	static enum Operation
	{
		/**
		 * Enumeration value indicating the request to restore the default GUI localization strings.
		 */
		RestoreDefaultL10n(0, R.string.tool_restore_localization_request_msg, R.string.tool_restore_localization_failure_msg, R.string.tool_restore_localization_success_msg, true, R.string.tool_restore_localization_prompt_msg),
		
		/**
		 * Enumeration value indicating the request to download and import the localization strings from a server.
		 */
		ImportServerL10n(1, R.string.tool_localization_server_import_request_msg, R.string.tool_localization_server_import_failure_msg, R.string.tool_localization_server_import_success_msg, false, -1);
		
	    // Identifier of the requested operation.
	    private final int mRequestId;
	    
	    // Message displayed to the user when requesting arguments related to the requested operation.
	    private final int mRequestMsg;
	    
	    // Message displayed to the user when the operation fails.
	    private final int mFailureMsg;
	    
	    // Message displayed to the user when the operation succeeds.
	    private final int mSuccessMsg;
	    
	    // Flag indicating if the operation prompts the user for confirmation before executing.
	    private final boolean mPrompt;
	    
	    // Message displayed to the user when prompting for an operation.
	    private final int mPromptMsg;
		
		/**
		 * Constructor.
		 * @param id server operation identifier.
		 * @param request request message key.
		 * @param failure failure message key.
		 * @param success success message key.
		 * @param prompt Flag which indicates if the user should be prompted with a dialog before performing the operation.
		 * @param msg prompt message before executing the operation.
		 */
		Operation(int id, int request, int failure, int success, boolean prompt, int msg)
		{
			// Operations that do not prompt store -1 as the prompt message; onRequestOperation
			// reads getPromptMsg only when shouldPrompt() is true.
			mRequestId = id;
			mRequestMsg = request;
			mFailureMsg = failure;
			mSuccessMsg = success;
			mPrompt = prompt;
			mPromptMsg = msg;
		}
		
		/**
		 * @return operation identifier that distinguishes between management operations.
		 */
		public int getRequestId()
		{
			// The same id ties the tool's click handler to its result handler in
			// initializeToolList and onToolResult, so each operation needs a distinct value.
			return mRequestId;
		}

		/**
		 * @return a message key that is displayed to the user when requesting arguments related to the operation.
		 */
		public int getRequestMsg()
		{
			return mRequestMsg;
		}

		/**
		 * @return a message key that is displayed to the user when the operation fails.
		 */
		public int getFailureMsg()
		{
			return mFailureMsg;
		}

		/**
		 * @return a message key that is displayed to the user when the operation succeeds.
		 */
		public int getSuccessMsg()
		{
			return mSuccessMsg;
		}

		/**
		 * @return true if a prompt is displayed to the user.
		 */
		public boolean shouldPrompt()
		{
			return mPrompt;
		}

		/**
		 * @return a message key that is displayed to the user when prompting for the operation.
		 */
		public int getPromptMsg()
		{
			return mPromptMsg;
		}
	};

    //
	// Initialization.
    //
	
    /**
     * The entity name of this activity.
     */
    private static final String ENTITY_NAME = "LocalizationManagmentActivity";

    /**
     * Active VPN service.
     */
    private IVpnService mVpnService;

    /**
     * Spinner indicating that a long-running operation is in progress.
     */
    private ProgressDialog mSpinner;

    /**
     * Confirmation dialog shown before executing an operation.
     */
    private AlertDialog mDialog;
    
    /**
     * Listener for the results of localization import and restore operations.
     */
    private IImportListener mImportListener = new IImportListener.Stub()
    {
        /** 
         * Reports the results of the restore of default GUI localization strings to the factory-default values.
         * @param result successful indicates that the operation succeeded, otherwise, the operation failed. 
         */
        @Override
        public void RestoreDefaultL10nDataCB(final boolean result)
            throws RemoteException
        {
            //
            // Perform the common callback steps on the UI thread.
            //
            LocalizationManagementActivity.this.runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The service calls this listener off the UI thread, and dialogs and
                        // toasts may only be touched on the UI thread, so the result is posted
                        // there.
                        onOperationFinished(Operation.RestoreDefaultL10n, result);
                    }
                }
            );
        }
        
        /** 
         * Reports the results of the import of the GUI localization strings fetched from the server.
         * @param result successful indicates that the operation succeeded, otherwise, the operation failed. 
         */
        @Override
        public void ImportServerL10nDataCB(final boolean result)
            throws RemoteException
        {
            //
            // Perform the common callback steps on the UI thread.
            //
            LocalizationManagementActivity.this.runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Dropped by onOperationFinished unless ImportServerL10n is the operation
                        // this screen started.
                        onOperationFinished(Operation.ImportServerL10n, result);
                    }
                }
            );
        }
    };
    
    /**
     * Response handler for service connect events.
     */
    private ServiceConnectionManager mServiceConnection = new ServiceConnectionManager(new ServiceConnectionCB(this)
    {
        /**
         * @inheritDoc
         */
    	@Override
    	public void OnServiceConnected(IVpnService VpnService)
    	{
            // If RegisterImportListener throws, no view is set and mVpnService stays null, so
            // requestOperation refuses every operation.
            try
            {
                //
                // Register a listener and keep track of the interface to the service.
                // Populate the list of locales.
                //
                VpnService.RegisterImportListener(mImportListener);
                
                // Display the main activity view.
                setContentView(getMainView());
                
                // Display the list of local-based strings to be imported/restored.
                setListAdapter(getAdapter());
                // Reads the service through mServiceConnection because mVpnService is only
                // assigned after this call.
                populateLocaleList();
                
                // Save service handle.
                mVpnService = VpnService;
            }
            catch (RemoteException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException", e);
                Globals.OnTerminalError(LocalizationManagementActivity.this, UITranslator.getString(R.string.failed_to_connect_to_service));
            }
    	}

        /**
         * @inheritDoc
         */
        @Override
    	public void OnServiceWillDisconnect(IVpnService VpnService, boolean isForcedShutdown, String shutdownMsg)
    	{
            // Unregistering before the service goes away stops further results being delivered to
            // this activity.
            try
            {
                //
                // Unregister the listener.
                //
                VpnService.UnregisterImportListener(mImportListener);
            }
            catch (RemoteException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException", e);
            }
    	}
    });

    /**
     * Callback method that is invoked when the user attempts an operation that requires additional arguments.
     * @param op operation to perform.
     * @param data arguments provided by the user.
     */
    private void onRequestOperation(final Operation op, final Intent data)
    {
        // First, check if we should prompt the user before actually executing this operation.
        if (!op.shouldPrompt())
        {
            // No prompting is necessary - execute this operation.
            requestOperation(op, data);
        }
        else
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final String alertText = String.format(UITranslator.getString(op.getPromptMsg()));
            
            // Ask the user to confirm the operation.
            builder.setMessage(alertText);
            builder.setTitle(UITranslator.getString(R.string.tool_localization_management_dialog_title));
            builder.setCancelable(true);
            builder.setPositiveButton(UITranslator.getString(R.string.yes), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Execute the operation.
                    requestOperation(op, data);
                }
            });
            
            builder.setNegativeButton(UITranslator.getString(R.string.no), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Close the dialog.
                    dialog.dismiss();
                    mDialog = null;
                }
            });
            
            // Show the dialog
            mDialog = builder.create();
            // mDialog keeps a handle to the open confirmation; the "no" button clears it.
            mDialog.show();
        }
    }
    
    /**
     * Result handler for the pre-defined tools.
     */
    private IToolOnResultCB onToolResult = new IToolOnResultCB()
    {
		/**
		 * @inheritDoc
		 */
    	@Override
        public boolean onResult(int request, Intent data)
        {
	    	// Determine whether this is a registered management operation.
	    	if (Operation.ImportServerL10n.getRequestId() == request)
	    	{
	    		// Execute the management operation.
	    		onRequestOperation(Operation.ImportServerL10n, data);
	    	}
	    	else
	    	{
	    		// Any other id is only logged, but true is still returned. The restore tool needs
	    		// no result handler because it takes no arguments.
	    		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unknown request id: " + request);
	    	}

    		// Signal to the caller that the operation was handled.
    		return true;
        }
    };

    //
    // Activity create / destroy.
    //
    
    /**
     * Creates the activity and connects to the service.
     * @param savedInstanceState information related to the activity instance sequence.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        //
        // Cause viewing the management operations.
        //
        setLayoutResource(R.layout.localization_management_activity);
        
        // Continue with the normal creation process.
        super.onCreate(savedInstanceState);
        
        //
        // Connect to the service.
        //
        boolean stat = mServiceConnection.Activate();
        // If binding cannot start, setup stops here; the content view would otherwise only appear
        // in OnServiceConnected.
        if (!stat)
        {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
            return;
        }
    }

    /**
     * Activity has been destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        //
        // Release the service connection.
        //
        mServiceConnection.Deactivate();
        
        // Close any spinning windows.
        if (mSpinner != null)
        {
            // Dismissing here keeps a progress dialog from outliving the activity's window.
            mSpinner.dismiss();
        }
    }
    
    //
	// GUI localization specific.
	//
    
    /**
     * Enumeration of the current operation performed by the management tools.
     */
    private Operation mCurrentOp;

    /**
     * Displays the results of an operation in progress.
     * @param op determines which operation completed.
     * @param result indicates the result of the operation; true reports success.
     */
    private void onOperationFinished(Operation op, boolean result)
    {
        // A result for an operation this screen did not start, or one already reported, is
        // ignored. For example, a restore result arriving while an import is pending leaves the
        // import's spinner up.
        if (mCurrentOp == op)
        {
            // Cleared first so that another operation can be requested once this one's result has
            // been shown.
            mCurrentOp = null;
            
            // Remove the wait-spinner.
            if (mSpinner != null)
            {
                mSpinner.dismiss();
            }

            //
            // Inform the user of the success/failure of the operation.
            //
            if (!result)
            {
                Globals.PopupError(this, UITranslator.getString(op.getFailureMsg()));
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Operation failed for " + op);
            }
            else
            {
                // Reload the GUI localization.
                mChangeListener.ApplyChanges();
                
                Toast.makeText(this, UITranslator.getString(op.getSuccessMsg()), Toast.LENGTH_SHORT).show();
            }
        }
    }

   /**
    * Import localization strings with the arguments provided by the user.
    * @param resultIntent user arguments to execute the operation.
    * @return VPN service status.
    */
    private VpnServiceResult importServerLocalization(Intent resultIntent)
        throws RemoteException
    {
        // Both extras are required. If either is missing the service is not called, and
        // OPERATION_FAILED makes requestOperation show the operation's failure message. The keys
        // must match those written by LocalizationServerImportActivity.
        VpnServiceResult result;

        // Get the server URL and the language code from the intent.
        String sgUrl = resultIntent.getStringExtra("address");
        String langCode = resultIntent.getStringExtra("langcode");
        
        // Import the data from the server.
        if (null != sgUrl && null != langCode)
        {
        	result = mVpnService.ImportServerL10nData(sgUrl, langCode);
        }
        else
        {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "importSGLocalization failed due to null data");
        	result = VpnServiceResult.OPERATION_FAILED;
        }
        
        return result;
    }

	/**
	 * Executes the (restore or import) operation.
	 * @param op non-null user operation to execute.
	 * @param data user arguments necessary for successful execution of the operation.
	 */
    private void requestOperation(final Operation op, final Intent data)
    {
    	// Null until OnServiceConnected completes, including when listener registration failed.
    	if (null == mVpnService)
    	{
            Globals.PopupError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected null");
    		return;
    	}
    	
        // Refused locally, before the service is asked, while an earlier request is still awaiting
        // its result.
        if (null != mCurrentOp)
        {
            Globals.PopupError(this, UITranslator.getString(R.string.service_operation_in_progress));
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "An operation is currently in progress.");
            return;
        }
        
        try
        {
            // Execute the operation, then set up the spinner to display user action progress.
            VpnServiceResult result = VpnServiceResult.OPERATION_FAILED;
            
            // Execute this operation.
            switch (op)
            {
            // If no case runs, result stays OPERATION_FAILED and the user sees the failure
            // message.
            case RestoreDefaultL10n:   result = mVpnService.RestoreDefaultL10nData();        break;
            case ImportServerL10n:     result = importServerLocalization(data);         break;
            }
            
            // Check if there was an error executing this operation.
            if (VpnServiceResult.SUCCESS != result)
            {
                // Notify user on nature of error.
                switch (result)
                {
                    // Double operation?
                    case OPERATION_IN_PROGRESS:
                        // The service is busy with some other operation; nothing is recorded here,
                        // so the user can retry later.
                        Globals.PopupError(this, UITranslator.getString(R.string.service_operation_in_progress));
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Another operation is currently in progress.");
                        return;

                    // Every other non-success status returns before the spinner and mCurrentOp are
                    // set, so no result is awaited.
                    default:
                        Globals.PopupError(this, UITranslator.getString(op.getFailureMsg()));
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Operation failed");
                        return;
                }
            }
        }
        catch (RemoteException e)
        {
            // The user sees the failure message, and no operation is recorded as pending.
            Globals.PopupError(this, UITranslator.getString(op.getFailureMsg()));
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException", e);
            return;
        }
        
        // Show a progress dialog until the operation reports its result.
        mSpinner = ProgressDialog.show(this, null, UITranslator.getString(R.string.please_wait), true);
    	// Set only after the service accepted the request. The result callback is posted to the UI
    	// thread. As long as this method also runs there, the result cannot be handled before this
    	// assignment.
    	mCurrentOp = op;
    }

    /**
     * Initializes the tools that manage the GUI localization.
     * @return a list of tools that can manipulate the localization strings.
     */
    @Override
    protected LinkedList<ToolsAdapter.Tool> initializeToolList()
    {
    	// List order is display order: server import first, restore second.
    	LinkedList<ToolsAdapter.Tool> tools = new LinkedList<ToolsAdapter.Tool>();
    	tools.add(new ToolsAdapter.Tool(UITranslator.getString(R.string.tool_localization_server_import_name),
                UITranslator.getString(R.string.tool_localization_server_import_description),
                Operation.ImportServerL10n.getRequestId(),
                // Show the server import activity
                this.getDefaultOnClickHander("com.cisco.anyconnect.vpn.android.LOCALIZATION_SERVER_IMPORT_SHOW_INTENT",
                                             new Bundle(), Operation.ImportServerL10n.getRequestId()),
                onToolResult));
    	
    	// Restore has no user arguments, so its click goes straight to the confirmation prompt
    	// with an empty Intent and it has no result handler.
    	tools.add(new ToolsAdapter.Tool(UITranslator.getString(R.string.tool_restore_localization_name),
    			   UITranslator.getString(R.string.tool_restore_localization_description),
    			   Operation.RestoreDefaultL10n.getRequestId(), 
        		   new IToolOnClickCB()
        		   {
        			   @Override
        			   public void onClick()
        			   {
        				   // prompt the user, and execute the operation.
        				   onRequestOperation(Operation.RestoreDefaultL10n, new Intent());
        			   }
        	       }, null));
        return tools;
    }
    
    /**
     * Renders current list of supported languages.
     */
    private void populateLocaleList()
    {
        try
        {
            // mVpnService may not be assigned yet on first call, so the bound service is fetched
            // here.
            final IVpnService vpnService = mServiceConnection.GetService();
            List<String> localeList = vpnService.GetAvailableLocales();
            if (localeList == null)
            {
                Globals.PopupError(this, UITranslator.getString(R.string.localization_management_error_get_all_locales));
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to get list of available locales");
            }
            else
            {
                // Sorted before the default entry is inserted, so the default always stays at the
                // top.
                Collections.sort(localeList);

                // Get currently active locale; an empty value means the default locale
                String activeLocale = vpnService.GetActiveLocale();
                if (activeLocale == null)
                {
                    Globals.PopupError(this, UITranslator.getString(R.string.localization_management_error_get_active_locale));
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to get the active locale");
                }
                else
                {
                    String defaultLocale = UITranslator.getString(R.string.localization_management_locale_default);
                    localeList.add(0, defaultLocale);

                    // The service reports the default locale as an empty string. Mapping it to the
                    // default label lets that row be marked active.
                    if (activeLocale.length() == 0)
                    {
                        activeLocale = defaultLocale;
                    }

                    // Attach locales to layout.
                    LinearLayout container = (LinearLayout)findViewById(R.id.localization_management_locales_list);
                    // Cleared so that repeated calls do not append duplicate rows.
                    container.removeAllViews();
                    LayoutInflater inflater = ThemeManager.GetLayoutInflater(this);
                    for (String locale : localeList)
                    {
                        View entryView = inflater.inflate(R.layout.locale_list_item, null);

                        // Set text.
                        TextView labelView = (TextView)entryView.findViewById(R.id.locale_list_label_text);
                        TextView valueView = (TextView)entryView.findViewById(R.id.locale_list_value_text);
                        labelView.setText(locale);
                        // Only the matching row gets the active label; the others keep the
                        // layout's value text.
                        if (locale.equals(activeLocale))
                        {
                            valueView.setText(UITranslator.getString(R.string.localization_management_locale_active));
                        }

                        // Append to layout and theme.
                        if (container.getChildCount() != 0)
                        {
                            // A divider goes only between rows: three locales give three rows and
                            // two dividers.
                            inflater.inflate(R.layout.list_divider, container);
                        }
                        container.addView(entryView);
                    }
                    // Applied once, after all rows and dividers are attached, so every child is
                    // themed.
                    ThemeManager.ApplyExternalTheme(container);
                }
            }
        }
        catch (RemoteException e)
        {
            // Failing to query the service is treated as fatal for this screen.
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException", e);
            Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
        }
    }
}
