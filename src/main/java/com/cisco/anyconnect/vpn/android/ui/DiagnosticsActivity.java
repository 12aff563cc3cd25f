/*
 * Builds the list of diagnostic tools: certificate management, profile management, localization
 * management and logging. Each tool is tied to an intent action string and a request id. The view
 * and adapter used in onCreate come from the base tools activity. This class only supplies the
 * tool entries and the title.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.os.Bundle;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.helpers.BaseToolsActivity;
import com.cisco.anyconnect.vpn.android.ui.helpers.IToolOnClickCB;
import com.cisco.anyconnect.vpn.android.ui.helpers.ToolsAdapter;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.LinkedList;

public class DiagnosticsActivity extends BaseToolsActivity
{

    private final static String ENTITY_NAME = "DiagnosticsActivity";

    /**
     * Each tool uses its own request id, passed both to its click handler and to its Tool entry.
     * Keep the ids distinct so they can be told apart.
     */
    private static final int CERT_MANAGEMENT_REQUEST_ID = 3;

    private static final int PROFILE_MANAGEMENT_REQUEST_ID = 4;
    private static final int LOCALIZATION_MANAGEMENT_REQUEST_ID = 5;
    private static final int LOGGING_REQUEST_ID = 6;
    
    @Override
    protected LinkedList<ToolsAdapter.Tool> initializeToolList()
    {
        // Tools are appended in a fixed order: certificate, profile, localization, then logging.
        final LinkedList<ToolsAdapter.Tool> tools = new LinkedList<ToolsAdapter.Tool>();
        
        // select the certificate management intent
        String intentString = "com.cisco.anyconnect.vpn.android.CERTIFICATE_MANAGEMENT_SHOW_INTENT";
        // Builds the click callback from the intent action string and this tool's request id.
        IToolOnClickCB handler = getDefaultOnClickHander(intentString, null, CERT_MANAGEMENT_REQUEST_ID);
        // localize the name and description
        String name = UITranslator.getString(R.string.tool_cert_management);
        String description = UITranslator.getString(R.string.tool_cert_management_description);
        // Pairs the localized name and description with the same request id and handler built just
        // above.
        ToolsAdapter.Tool certTool = new ToolsAdapter.Tool(name, description, CERT_MANAGEMENT_REQUEST_ID, handler, null);
        tools.add(certTool);
        
        // select the profile management intent 
        intentString = "com.cisco.anyconnect.vpn.android.PROFILE_MANAGEMENT_SHOW_INTENT";
        // The intentString, handler, name and description variables are reused for each tool, so
        // each block must set all four before building its Tool.
        handler = getDefaultOnClickHander(intentString, null, PROFILE_MANAGEMENT_REQUEST_ID);
        // localize the name and description
        name = UITranslator.getString(R.string.tool_profile_management_name);
        description = UITranslator.getString(R.string.tool_profile_management_description);
        ToolsAdapter.Tool profileTool = new ToolsAdapter.Tool(name, description, PROFILE_MANAGEMENT_REQUEST_ID, handler, null);
        tools.add(profileTool);
        
        // select the localization management intent
        intentString = "com.cisco.anyconnect.vpn.android.LOCALIZATION_MANAGEMENT_SHOW_INTENT";
        handler = getDefaultOnClickHander(intentString, null, LOCALIZATION_MANAGEMENT_REQUEST_ID);
        // localize the name and description
        name = UITranslator.getString(R.string.tool_localization_management_name);
        description = UITranslator.getString(R.string.tool_localization_management_description);
        ToolsAdapter.Tool localizationTool = new ToolsAdapter.Tool(name, description, LOCALIZATION_MANAGEMENT_REQUEST_ID, handler, null);
        tools.add(localizationTool);
        
        // select the Logging editor intent
        intentString = "com.cisco.anyconnect.vpn.android.LOGGING_SHOW_INTENT";
        handler = getDefaultOnClickHander(intentString, null, LOGGING_REQUEST_ID);
        // localize the name and description
        name = UITranslator.getString(R.string.tool_logging_name);
        description = UITranslator.getString(R.string.tool_logging_description);
        ToolsAdapter.Tool loggingTool = new ToolsAdapter.Tool(name, description, LOGGING_REQUEST_ID, handler, null);
        tools.add(loggingTool);
        // Returns a new list on every call.
        return tools;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class is set up first; the content view and list adapter then come from its
        // getMainView and getAdapter.
        super.onCreate(savedInstanceState);

        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");

        setTitle(UITranslator.getString(R.string.diagnostics));
        setContentView(getMainView());
        setListAdapter(getAdapter());
    }
}
