/*
 * Ends the URI import screen by reading the "uri" preference and returning it to the caller as an
 * OK result with a "uri" extra, or canceling when it is empty. The two getters give
 * BaseUriImportActivity its preference screen and title.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;

import com.cisco.anyconnect.vpn.android.R;

public class CertificateUriImportActivity extends BaseUriImportActivity
{

    @Override
    public void onUserSubmit()
    {
        String uri = mPersistMgr.GetStringProperty("uri", "");
        if (uri.length() == 0) {
            setResult(RESULT_CANCELED);
            this.finish();
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("uri", uri);
            setResult(RESULT_OK, returnIntent);
            this.finish();
        }
    }

    @Override
    public int getPreferencesXml()
    {
        return R.xml.certificate_uri_import;
    }

    @Override
    public int getActivityLabel()
    {
        return R.string.certificate_uri_import_label;
    }
    
}
