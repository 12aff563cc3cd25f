package com.cisco.anyconnect.vpn.android.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectPreferenceManager;
import com.cisco.anyconnect.vpn.android.ui.preferences.LocalPersistenceManager;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.ui.view.ButtonBar;

/**
 * Base screen that shows a list of preferences inflated from XML with Save and Cancel buttons.
 * Subclasses supply the XML, the title and the submit action.
 */
public abstract class BaseUriImportActivity extends ACActivity {
    /**
     * Stores preferences for this activity.
     * Its persistence manager is set in onCreate().
     */
    private final AnyConnectPreferenceManager mPreferenceMgr = new AnyConnectPreferenceManager(); 

    /**
     * Handles creation, storage, and saving of values set by preference views
     */
    protected LocalPersistenceManager mPersistMgr;

    /**
     * Derived classes decides the preferences resource it needs to use
     * 
     */
    public abstract int getPreferencesXml();

    /**
     * Derived classes state any action it must perform to process user's submission.
     */
    public abstract void onUserSubmit();
    
    /**
     * Derived classes specify a label for the activity.
     */
    public abstract int getActivityLabel();
    
    /**
     * Back only calls onUserSubmit(). Whether the activity then closes depends on what the
     * subclass does there.
     */
    @Override
    public void onBackPressed() {
        // The back button should be equivalent to tapping "Save"
        onUserSubmit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set up persistence and preference managers  
        SharedPreferences sharedPrefs = this.getSharedPreferences("UserPreferences", MODE_PRIVATE);
        // Both managers are set before the preferences are inflated below, which go through
        // mPreferenceMgr.
        mPersistMgr = new LocalPersistenceManager(sharedPrefs);
        mPreferenceMgr.SetPersistenceManager(AnyConnectPreferenceManager.PersistenceType.LOCAL, mPersistMgr);

        // inflate main view
        View mainView = ThemeManager.GetLayoutInflater(this).inflate(R.layout.base_uri_import, null);
        // The content view must be set before any findViewById call below, or those lookups return
        // null.
        setContentView(mainView);
        TextView title = (TextView)findViewById(R.id.base_uri_import_tv_title);
        if (null != title) {
            title.setText(UITranslator.getString(getActivityLabel()));
        }
        
        // create preferences
        LinearLayout prefContainer = (LinearLayout)findViewById(R.id.base_uri_import_ll_list_container);
        // Emptying the container first leaves the inflated preferences as its only child.
        prefContainer.removeAllViews();
        View prefs = mPreferenceMgr.InflatePreferencesFromXml(this, getPreferencesXml());
        // When inflation fails, the buttons are never wired and the external theme is not applied.
        if (null == prefs) {
            Globals.OnTerminalError(this, getResources().getString(R.string.preferences_could_not_be_inflated));
        } else {
            // fill in main view
            prefContainer.addView(prefs);
            setUpButtons();
            ThemeManager.ApplyExternalTheme(mainView);
        }
    }

    /**
     * Assigns listeners for save and cancel button.
     */
    private void setUpButtons() {
        ButtonBar buttonBar = (ButtonBar)findViewById(R.id.base_uri_import_buttonbar);
        
        // Save button
        buttonBar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Save sets no result and does not finish. The subclass's onUserSubmit() decides
                // both.
                onUserSubmit();
            }
        });
        
        // Cancel button
        buttonBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // User canceled, respond negatively
                setResult(RESULT_CANCELED);
                finish();
            }
        });
     
    }
        
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }    
}
