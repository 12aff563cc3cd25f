/*
 * Shows a themed popup with a title, a message, a checkbox and an accept button, all taken from
 * intent extras. Pressing accept stores the checkbox state as a user preference under the
 * "preference_key" extra, then finishes the activity. When the activity is really finishing,
 * onDestroy starts the Intent from the "on_finish" extra, if one was given. onNewIntent reuses the
 * views that onCreate found to show new text, so it depends on onCreate having built them first.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

public class PopupWithHideActivity extends ACActivity {
    private static final String ENTITY_NAME = "PopupWithHideActivity";

    private TextView mTitleView;
    private TextView mMessageView;
    private CheckBox mCheckbox;

    /**
     * Key under which the checkbox state is saved. A popup without a key is never shown.
     */
    private String mPreferenceKey;

    /**
     * Optional Intent from the "on_finish" extra, started from onDestroy when the activity
     * finishes. Null means nothing follows the popup.
     */
    private Intent mOnFinishIntent;

    /**
     * Writes the preference before calling finish(), so the value is already stored when onDestroy
     * starts the finish Intent.
     */
    private View.OnClickListener mOkButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Globals.SetUserPreference(PopupWithHideActivity.this, mPreferenceKey, mCheckbox.isChecked());
            PopupWithHideActivity.this.finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extract the alert parameters from the intent
        Intent i = getIntent();
        String title = i.getStringExtra("title");
        String message = i.getStringExtra("message");
        mPreferenceKey = i.getStringExtra("preference_key");
        // Read before the checks below. A popup rejected for missing text or key therefore still
        // starts this Intent when its finish() leads to onDestroy.
        mOnFinishIntent = ((Intent)i.getParcelableExtra("on_finish"));

        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Showing Popup With Hide: title="+title+" message= "+message+" hasIntent="+(null!=mOnFinishIntent));

        if ((null == title) || (null == message))
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Title or message text was null, cannot show popup" );
            finish();
            return;
        }

        if (null == mPreferenceKey)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Preference key is missing. Cannot show popup.");
            finish();
            return;
        }

        LayoutInflater inflater = ThemeManager.GetLayoutInflater(this);
        ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.popup_with_hide_activity, null);

        // A missing root or child view is passed to Globals.OnTerminalError, and onCreate returns
        // without setting a content view.
        if (null == mainView)
        {
            Globals.OnTerminalError(PopupWithHideActivity.this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }

        mTitleView = (TextView) mainView.findViewById(R.id.popup_with_hide_title);
        if (null == mTitleView)
        {
            Globals.OnTerminalError(PopupWithHideActivity.this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }

        mTitleView.setText(title);

        mMessageView = (TextView) mainView.findViewById(R.id.popup_with_hide_message);
        if (null == mMessageView)
        {
            Globals.OnTerminalError(PopupWithHideActivity.this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }

        mMessageView.setText(message);

        mCheckbox = (CheckBox) mainView.findViewById(R.id.popup_with_hide_checkbox);
        if (null == mCheckbox)
        {
            Globals.OnTerminalError(PopupWithHideActivity.this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }

        Button b = (Button) mainView.findViewById(R.id.btn_accept);
        if (null == b)
        {
            Globals.OnTerminalError(PopupWithHideActivity.this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }

        b.setOnClickListener(mOkButtonListener);

        // The external theme is applied to the whole inflated tree before it becomes the content
        // view.
        ThemeManager.ApplyExternalTheme(mainView);
        setContentView(mainView);
    }

    //launch any pending intent that was registered
    private void launchFinishIntent() {
        // Does nothing when no Intent was supplied. Otherwise the Intent is started from this
        // activity's context.
        if (null != mOnFinishIntent) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Launching finish Intent: action=" +mOnFinishIntent.getAction());
            startActivity(mOnFinishIntent);
            finish();
        }
    }

    @Override
    public void onDestroy ()
    {
        // isFinishing() separates a real close (accept, or a rejected popup) from a teardown such
        // as a configuration change, so the follow-up Intent starts only on a real close.
        if (isFinishing()) {
            launchFinishIntent();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The key and finish Intent are replaced from the new Intent even when its text is then
        // rejected. On success only the two text views change, and the checkbox keeps its current
        // state.
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        mPreferenceKey = intent.getStringExtra("preference_key");
        mOnFinishIntent = ((Intent)intent.getParcelableExtra("on_finish"));

        if ((null == title) || (null == message))
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Title or message text was null, cannot show popup" );
            finish();
            return;
        }

        if (null == mPreferenceKey)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Preference key is missing. Cannot show popup.");
            finish();
            return;
        }

        mTitleView.setText(title);
        mMessageView.setText(message);
    }
}
