package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;
import android.widget.Toast;

import com.cisco.anyconnect.vpn.android.R;

/**
 * Collects from the user the arguments necessary to import localization strings from a server given a URL and a language code. 
 */
public class LocalizationServerImportActivity extends BaseUriImportActivity 
{
	/**
     * @inheritDoc
     * @see com.cisco.anyconnect.vpn.android.ui.BaseUriImportActivity#onUserSubmit()
     */
    @Override
    public void onUserSubmit()
    {
        // Restore value from key/value pairs and then check if all values are supplied.
        String server = mPersistMgr.GetStringProperty("address", "");
        String langCode = mPersistMgr.GetStringProperty("langcode", "");
        // Both fields empty is treated as a cancel. Exactly one empty shows a toast and keeps the
        // screen open so the user can fill it in.
        if ((server.length() == 0) && (langCode.length() == 0))
        {
            // Nothing was entered; cancel.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        else if (server.length() == 0)
        {
            Toast.makeText(this, R.string.tool_localization_server_import_error_no_address, Toast.LENGTH_SHORT).show();
            return;
        }
        else if (langCode.length() == 0)
        {
            Toast.makeText(this, R.string.tool_localization_server_import_error_no_langcode, Toast.LENGTH_SHORT).show();
            return;
        }
            
        // Return the arguments to the parent calling activity.
        Intent resultIntent = new Intent();
        // These keys must match the extras read by
        // LocalizationManagementActivity.importServerLocalization.
        resultIntent.putExtra("address", server);
        resultIntent.putExtra("langcode", langCode);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
    
	/**
     * @inheritDoc
     * @see com.cisco.anyconnect.vpn.android.ui.BaseUriImportActivity#getPreferencesXml()
     */
    @Override
    public int getPreferencesXml()
    {
    	return R.xml.localization_server_import;
    }

	/**
     * @inheritDoc
     * @see com.cisco.anyconnect.vpn.android.ui.BaseUriImportActivity#getActivityLabel()
     */
	@Override
	public int getActivityLabel()
	{
		return R.string.localization_server_import_label;
	}

}
