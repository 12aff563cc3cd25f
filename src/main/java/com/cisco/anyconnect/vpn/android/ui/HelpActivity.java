/*
 * Displays help text, passed as a string extra in the launching intent, as rendered HTML inside a
 * themed layout, and closes at once when no text is given.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.ui.helpers.ListTagHandler;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

public class HelpActivity extends ACActivity {

    private static final String ENTITY_NAME = "HelpActivity"; //$NON-NLS-1$

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Callers must put the text under Globals.HELP_KEY_TEXT as a String extra; any other type
        // or key reads as null.
        String helpText = getIntent().getStringExtra(Globals.HELP_KEY_TEXT);
        if (helpText == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                                   HelpActivity.ENTITY_NAME,
                                   "Unexpected null help text."); //$NON-NLS-1$
            // No content view is set on this path, so nothing is shown before the activity closes.
            finish();
        } else {
            View mainView = ThemeManager.GetLayoutInflater(this).inflate(R.layout.help, null);
            
            TextView tv = (TextView) mainView.findViewById(R.id.help_tv);
            // Tags that Html.fromHtml does not render by itself are passed to ListTagHandler.
            tv.setText(Html.fromHtml(helpText, null, new ListTagHandler()));
            
            this.setContentView(mainView);
            ThemeManager.ApplyExternalTheme(mainView);
        }

    }
}
