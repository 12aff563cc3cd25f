package com.cisco.anyconnect.vpn.android.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * This activity displays information about the product, including version
 * strings, attributions and licensing requirements
 */
public class AboutActivity extends ACActivity {
    private static final String ENTITY_NAME = "AboutActivity";

    /**
     * This list stores all the strings that make up the product legal text
     */
    private static final int[] LEGAL_TEXT_BLOCKS = {
        R.string.legal_text_eula,
        R.string.legal_text_privacy_policy,
        R.string.legal_text_openssl,
        R.string.legal_text_curl,
        R.string.legal_text_all_rights_reserved,
        R.string.legal_text_permissions,
        R.string.legal_text_warranty,
        R.string.legal_text_copyright_holder,
        R.string.legal_text_busybox,
    };

    /**
     * This instance is used to help with theme-ing views created dynamically.
     */
    private LayoutInflater mInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* ThemeManager maint */
        mInflater = ThemeManager.GetLayoutInflater(this);

        /* Create the initial view */
        View mMainView = mInflater.inflate(R.layout.about, null);
        setContentView(mMainView);

        /* Get the operating mode view */
        TextView mOperatingModeView = (TextView) findViewById(R.id.about_tv_ac_runningmode);
        if (mOperatingModeView == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Cannot find view for operatingModeView");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }

        /* Populate About screen with relevant info */
        populateOperatingMode(mOperatingModeView);

        /* Populate the user guide field */
        TextView mTvLegal = (TextView) findViewById(R.id.about_tv_ac_user_guide);
        if (mTvLegal == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Cannot find view for user guide");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }
        populateUserGuide(mTvLegal);

        /* Set Copyright data */
        TextView mCopyright = (TextView) findViewById(R.id.about_tv_ac_copyright);
        if (mCopyright == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Cannot find view for copyright");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        } else {
            /* Set copyright directly, without translation */
            mCopyright.setText(R.string.copyright);
        }

        /* Populate About screen with legal text */
        ViewGroup mTxtContainer = (ViewGroup) findViewById(R.id.about_ll_scroll_container);
        if (mTxtContainer == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Cannot find view for legal text");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }
        populateLegalText(mTxtContainer);

        /* Populate About screen with version data */
        TextView mTvVersion = (TextView) findViewById(R.id.about_tv_ac_version);
        if (mTvVersion == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Cannot find view for version text");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }
        mTvVersion.setText(getVersionText());


        /* ThemeManager Maint */
        ThemeManager.ApplyExternalTheme(mMainView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Gets the version text with build tag for display in this activity
     *
     * @return The version string for display
     */
    private String getVersionText() {
        StringBuilder mTxtBldr = new StringBuilder();

        mTxtBldr.append(UITranslator.getString(R.string.about_version_label));
        mTxtBldr.append(" ");
        mTxtBldr.append(getString(R.string.cvc_build_ver));

        if (getString(R.string.cvc_build_tag).length() > 0) {
            String mTag = UITranslator.getString(R.string.cvc_build_tag);

            if (mTag != null && mTag.length() > 0) {
                mTxtBldr.append(" (");
                mTxtBldr.append(mTag);
                mTxtBldr.append(")");
            }
        }

        return mTxtBldr.toString();
    }

    /**
     * Helper method to create a legal text view for the given text string
     *
     * @param sText The text string to use in the view
     * @return The TextView the houses the text item
     */
    private TextView createLegalTextView(String sText) {
        // just inflate the view based on the external resource so that the
        // settings get preserved
        TextView mTxtView = (TextView) mInflater.inflate(R.layout.about_legal_text_block, null);

        /* Apply the text and styling to the view. */
        sText = ThemeManager.ApplyAnchorTextColor(sText);
        mTxtView.setText(Html.fromHtml(sText), TextView.BufferType.SPANNABLE);
        mTxtView.setMovementMethod(LinkMovementMethod.getInstance());
        /* Reapply the current text color after creation */
        mTxtView.setTextColor(mTxtView.getCurrentTextColor());

        return mTxtView;
    }

    /**
     * Populates the TextView displaying legal information
     *
     * @param lVgSectionContainer The ViewGroup that houses all the information
     */
    private void populateLegalText(ViewGroup lVgSectionContainer) {
        /* Cache the current text view so that we can use it in a chained manner */
        TextView mCurrentView = null;

        /* For each string in the legal text string array, add a text view to the
         * scroll container
         */
        for (int sCurrLegal : LEGAL_TEXT_BLOCKS) {
            mCurrentView = createLegalTextView(getString(sCurrLegal));

            lVgSectionContainer.addView(mCurrentView);
        }
    }

    /**
     * Populates the TextView that displays the user guide link
     *
     * @param tvUserGuide The TextView to populate with the user guide
     */
    private void populateUserGuide(TextView tvUserGuide) {
        /* Set user guide data */
        String mUserGuideText = ThemeManager.ApplyAnchorTextColor(getString(R.string.about_online_user_guide_label_link)
                + UITranslator.getString(R.string.about_online_user_guide_label) + "</a>");
        tvUserGuide.setText(Html.fromHtml(mUserGuideText), TextView.BufferType.SPANNABLE);
        tvUserGuide.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Populates the TextView with the current operating mode of the VPN
     *
     * @param tvOperatingMode The TextView to populate
     */
    private void populateOperatingMode(TextView tvOperatingMode) {
        String display = "AnyConnect for Others";

        String package_id = this.getPackageName();

        if (package_id.equals("com.cisco.anyconnect.vpn.android.rooted"))
        {
            display = "Rooted AnyConnect";
        }
        else if (package_id.equals("com.cisco.anyconnect.vpn.android.avf"))
        {
            display = "AnyConnect ICS+ " + UITranslator.getString(R.string.operating_mode_limited_features);
        }
        else if (package_id.equals("com.cisco.anyconnect.vpn.android"))
        {
            display = "Samsung (< SEP2011) AnyConnect";
        }
        else if (package_id.equals("com.cisco.anyconnect.vpn.android.samsung"))
        {
            display = "Samsung AnyConnect";
        }
        else if (package_id.equals("com.cisco.anyconnect.vpn.android.htc"))
        {
            display = "HTC AnyConnect";
        }
        else if (package_id.equals("com.cisco.anyconnect.vpn.android.lenovo"))
        {
            display = "Lenovo AnyConnect";
        }
        else if (package_id.equals("com.cisco.anyconnect.vpn.android.motorola"))
        {
            display = "Motorola AnyConnect";
        }
        else if (package_id.equals("com.cisco.anyconnect.vpn.android.universal"))
        {
            display = "AnyConnect Plus";
        }
        tvOperatingMode.setText(display);
    }
}
