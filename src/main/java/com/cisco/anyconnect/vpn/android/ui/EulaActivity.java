/*
 * Shows the license text as HTML with clickable links and reports the user's choice to the caller
 * as a result code. Only the positive button yields EULA_RESPONSE_ACCEPTED. Leaving the screen any
 * other way, including the negative button, back or a terminal error, leaves the rejected result
 * set at the start of onCreate.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.ui.view.ButtonBar;
import com.cisco.anyconnect.vpn.android.util.AppLog;

public class EulaActivity extends ACActivity
{
    private static final String ENTITY_NAME = "EulaActivity";

    /**
     * Result codes returned to the activity that started this one.
     */
    public static final int EULA_RESPONSE_ACCEPTED = 20;
    
    public static final int EULA_RESPONSE_REJECTED = 21;

    private LayoutInflater mInflater;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before anything else, so every exit path except the positive button reports
        // rejection.
        setResult(EULA_RESPONSE_REJECTED);
        
        mInflater = ThemeManager.GetLayoutInflater(this);
        View mainView = mInflater.inflate(R.layout.eula, null);
        setContentView(mainView);

        // The anchor text color is applied to the raw HTML string before Html.fromHtml turns it
        // into styled text.
        String text = ThemeManager.ApplyAnchorTextColor(getString(R.string.eula_text_body));

        TextView eulaBody = (TextView)findViewById(R.id.eula_tv_body);
        // Without the body view a terminal error is raised and the buttons are never wired.
        if (eulaBody == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Cannot find view for eulaBody");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
        }
        else
        {
            // set HTML anchor link properties
            eulaBody.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
            // LinkMovementMethod makes the anchors in the HTML respond to taps.
            eulaBody.setMovementMethod(LinkMovementMethod.getInstance());
            
            setUpButtons();

            ThemeManager.ApplyExternalTheme(mainView);
        }
    }
    
    private void setUpButtons()
    {
        ButtonBar buttonBar = (ButtonBar)findViewById(R.id.eula_buttonbar);
        buttonBar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // The result is set before finish so the caller receives the acceptance.
                setResult(EULA_RESPONSE_ACCEPTED);
                finish();
            }
        });
        buttonBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Keeps the rejected result set in onCreate.
                finish();
            }
        });
    }
}
