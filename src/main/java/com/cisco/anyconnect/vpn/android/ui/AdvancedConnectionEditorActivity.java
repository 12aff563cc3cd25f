/*
 * Hosts the advanced IPsec settings screen for one VPN connection, which the launching intent
 * passes under "VpnConnection". onCreate wraps that connection in a ConnectionPreferences store
 * and hands the store to a preference manager. It then inflates the preference list from XML and
 * fills in the auth-mode choices. A shared-preference listener reruns enforceState on each change;
 * enforceState enables or disables the IPsec toggle, auth mode and IKE identity fields and swaps
 * the IKE summary placeholder. Back and the positive button both run validate first, and only a
 * connection that passes is returned with RESULT_OK; an options menu opens an HTML help screen.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectionType;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.ui.helpers.ConnectionPreferences;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectCertificatePreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectCheckboxPreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectEditTextPreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectListPreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectPreferenceManager;
import com.cisco.anyconnect.vpn.android.ui.theme.ActivityChangeListener;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.ui.view.ButtonBar;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.IPsecAuthMode;

public class AdvancedConnectionEditorActivity extends ACActivity {

    private static final String ENTITY_NAME = "AdvancedConnectionEditorActivity";

    /**
     * Preference store built over mConnection in onCreate; the change listener below is registered
     * on it.
     */
    private ConnectionPreferences mPreferences;

    /**
     * Connection from the launching intent; validate and enforceState read this same object, and
     * it is what goes back in the result intent.
     */
    private VpnConnection mConnection;

    private AnyConnectPreferenceManager mPreferenceMgr;

    /**
     * Reruns enforceState whenever any key in mPreferences changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mAdvancedPrefListener;

    /**
     * Serves both as the index into OPTION_MENU_ITEMS and, through populateOptionsMenu, as the
     * menu item id matched in onOptionsItemSelected.
     */
    private static final int OPTION_MENU_ADDITIONAL_INFORMATION_ID = 0;

    /**
     * Indexed by menu item id; populateOptionsMenu adds one menu entry per element and uses the
     * index as the item id.
     */
    private static final ACOptionsMenuItem[] OPTION_MENU_ITEMS;

    private static final int TOTAL_OPTION_MENU_ITEMS = 1;

    static {
        // Each id constant must stay below this array length, since the next line uses it as the
        // index.
        OPTION_MENU_ITEMS = new ACOptionsMenuItem[1];
        OPTION_MENU_ITEMS[OPTION_MENU_ADDITIONAL_INFORMATION_ID] = new ACOptionsMenuItem(
            R.string.additional_information, R.drawable.diagnostics);
    }

    /**
     * Set by OnTranslationTableChanged and consumed once by onPrepareOptionsMenu, so menu titles
     * are read again from UITranslator after a translation change.
     */
    private boolean mRedrawOptionsMenu = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // When gaining focus, ensure current settings are reflected on the screen, since a
        // subscreen might have changed a persistent setting.

        if (hasFocus) {
            mChangeListener.ApplyChanges();
        }
    }

    /**
     * Override onBackPressed to see if the profile can be saved. If it can, then sends the results back to the parent
     * Activity, otherwise an error is shown and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        boolean isValid = validate();

        if (isValid) {
            // send intent result with modified connection and finish()
            Intent resultIntent = new Intent();
            // Uses the same "VpnConnection" key that onCreate reads, so the caller gets the
            // connection back under the name it sent it with.
            resultIntent.putExtra("VpnConnection", (Parcelable) mConnection);

            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate and also before the early finish below; onDestroy calls
        // Destroy on it without a null check, so it must be set even when the connection is
        // missing.
        mChangeListener = new ActivityChangeListener(this);

        super.onCreate(savedInstanceState);

        mConnection = (VpnConnection) getIntent().getParcelableExtra("VpnConnection");

        // Without a connection nothing else can be built, so the activity finishes before
        // mPreferences and mPreferenceMgr are created.
        if (mConnection == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "error: null connection passed to this activity");
            finish();
            return;
        }

        mAdvancedPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                enforceState();
            }
        };

        mPreferences = new ConnectionPreferences(mConnection);
        mPreferenceMgr = new AnyConnectPreferenceManager();
        // The manager persists preference values locally through mPreferences, which was built
        // over mConnection.
        mPreferenceMgr.SetPersistenceManager(AnyConnectPreferenceManager.PersistenceType.LOCAL,
            mPreferences);

        // Registered before the XML is inflated and before the first enforceState call, so every
        // later change written to mPreferences triggers enforceState.
        mPreferences.registerOnSharedPreferenceChangeListener(mAdvancedPrefListener);

        View mainView =
            ThemeManager.GetLayoutInflater(this).inflate(R.layout.advanced_connection_editor, null);
        // A null view is reported as a terminal error, and none of the remaining setup runs.
        if (mainView == null) {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
        } else {
            setContentView(mainView);
            ThemeManager.ApplyExternalTheme(mainView);

            // set up page contents: the preferences are inflated from an xml resource into the container.
            LinearLayout prefContainer =
                (LinearLayout) findViewById(R.id.advanced_connection_editor_ll_list_container);
            // Clears the container first so that it ends up holding only the inflated preference
            // view.
            prefContainer.removeAllViews();

            View prefs =
                mPreferenceMgr.InflatePreferencesFromXml(this, R.xml.advanced_connection_editor_preferences);
            if (prefs == null) {
                Globals.OnTerminalError(
                    this,
                    UITranslator.getString(R.string.preferences_could_not_be_inflated));
            } else {
                prefContainer.addView(prefs);

                AnyConnectCertificatePreference certPref =
                    (AnyConnectCertificatePreference) mPreferenceMgr
                        .findPreference("cert_summary");
                AnyConnectListPreference authenticationPref =
                    (AnyConnectListPreference) mPreferenceMgr
                        .findPreference("ipsec_auth_mode");

                // Both preferences are required; if either is missing, the auth-mode list, the
                // header text and the buttons are not set up, and only an error is logged.
                if (certPref != null && authenticationPref != null) {
                    // the certificate preference needs this activity to start its sub-activity
                    certPref.SetParentActivity(this);

                    // Entries, stored values and descriptions all come from the same list, so the
                    // stored value is the display string; enforceState compares that value with
                    // IPsecAuthMode toString results.
                    authenticationPref.setEntries(IPsecAuthMode.getAvailableStringValues());
                    authenticationPref.setEntryValues(IPsecAuthMode.getAvailableStringValues());
                    authenticationPref.setEntryDescriptions(IPsecAuthMode
                        .getAvailableStringValues());

                    // Do this after we set the initial list of options for the auth mode list
                    enforceState();

                    TextView profileHeaderText =
                        (TextView) findViewById(R.id.advanced_connection_editor_tv_profile_imported_header);

                    // Imported profiles show a read-only notice here; enforceState separately
                    // disables their IPsec fields.
                    if (ConnectionType.Profile_Imported == mConnection.GetType()) {
                        profileHeaderText.setText(UITranslator
                            .getString(R.string.cannot_modify_profile_imported_connections));
                        profileHeaderText.setVisibility(View.VISIBLE);
                    } else {
                        profileHeaderText.setVisibility(View.GONE);
                    }

                    // set up the main action buttons for this screen
                    setUpButtons();
                } else {
                    AppLog
                        .logDebugMessage(
                            AppLog.Severity.DBG_ERROR,
                            ENTITY_NAME,
                            "unable to retrieve certPref or authenticationPref or ikePref or ipsecPref");
                }
            }
        }
    }

    /**
     * Performs Advanced profile validation.
     * 
     * @return true if validation was successful, false otherwise
     */
    private boolean validate() {
        boolean valid = true;

        // Example: with mode USER_AUTH_IKE_EAP_MD5, IPsec in use and an empty IKE identity, the
        // condition holds and saving is blocked. The same empty identity passes when IPsec is not
        // used, or when the mode is another one such as USER_AUTH_IKE_RSA.
        if ((mConnection.GetIPsecAuthMode().equals(IPsecAuthMode.USER_AUTH_IKE_EAP_GTC)
            || mConnection.GetIPsecAuthMode().equals(IPsecAuthMode.USER_AUTH_IKE_EAP_MD5) || mConnection
            .GetIPsecAuthMode().equals(IPsecAuthMode.USER_AUTH_IKE_EAP_MSCHAPv2))
            && (mConnection.GetIKEIdentity().equals("") && mConnection.GetIsIPsecUsed())) {
            // IKE ID must be present if using the auth modes that require it.
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "connection failed validation: required ike identity is not present");
            // The popup tells the user why the save failed; both callers keep the activity open
            // when false comes back.
            Globals.PopupError(this,
                UITranslator.getString(R.string.vpn_connection_save_error_invalid_ike_identity));
            valid = false;
        }

        return valid;
    }

    private void setUpButtons() {
        ButtonBar buttonBar =
            (ButtonBar) findViewById(R.id.advanced_connection_editor_buttonbar);

        // Repeats the validate-and-return steps of onBackPressed, so change both together if the
        // result format changes.
        buttonBar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isValid = validate();

                if (isValid) {
                    // same result as when back is pressed
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("VpnConnection", (Parcelable) mConnection);
                    setResult(RESULT_OK, resultIntent);

                    finish();
                }
            }
        });

        // Finishes without calling setResult, so the caller receives Android's default
        // RESULT_CANCELED and no connection extra.
        buttonBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Releases the theme change listener created at the start of onCreate before the base
        // class tears down.
        mChangeListener.Destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // results are forwarded to the certificate preference, which started the sub-activity.
        AnyConnectCertificatePreference certPref =
            (AnyConnectCertificatePreference) mPreferenceMgr.findPreference("cert_summary");
        // If the preference list was never inflated, no preference is found and the result is
        // dropped.
        if (certPref != null) {
            certPref.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Enables/Disables preferences based on IPsec UI restrictions.
     * <p>
     * The auth mode and IKE ID can only be changed if IPsec is active.<br>
     * If the chosen IPsec auth mode is AnyConnect EAP or RSA then the IKE ID field is not allowed,<br>
     * otherwise it is required.
     * <p>
     * With the exception of Profile Imported connections, which are read only.
     */
    private void enforceState() {
        AnyConnectCheckboxPreference ipsecActivePref =
            (AnyConnectCheckboxPreference) mPreferenceMgr.findPreference("ipsec_active");

        AnyConnectEditTextPreference ikePref =
            (AnyConnectEditTextPreference) mPreferenceMgr.findPreference("ike_identity");

        AnyConnectListPreference authenticationPref =
            (AnyConnectListPreference) mPreferenceMgr.findPreference("ipsec_auth_mode");

        // All three preferences must be present; otherwise no state changes and only the error is
        // logged.
        if (ipsecActivePref != null && ikePref != null && authenticationPref != null) {
            // Read once before anything changes; the checks below compare against this saved
            // value, not against summaries set later in the method.
            String ikeSummary = (String) ikePref.GetSummary();
            boolean isIPsecActive = ipsecActivePref.getValue();
            String authMode = authenticationPref.getValue();

            // Show the chosen auth mode type in the summary.
            authenticationPref.SetSummary(authMode);
            // A null summary becomes the not_set text in both the field and ikeSummary, so the
            // placeholder swaps below can recognize it.
            if (ikeSummary == null) {
                ikeSummary = UITranslator.getString(R.string.not_set);
                ikePref.SetSummary(ikeSummary);
            }

            if (isIPsecActive) {
                authenticationPref.setEnabled(true);

                // This check uses the mode stored on mConnection, while the next one uses the
                // value currently selected in the list; because the second runs later, it decides
                // the final enabled state.
                if (IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT == mConnection.GetIPsecAuthMode()
                    || IPsecAuthMode.USER_AUTH_IKE_RSA == mConnection.GetIPsecAuthMode()) {
                    ikePref.setEnabled(false);
                } else {
                    ikePref.setEnabled(true);
                }

                // Example: selecting USER_AUTH_IKE_RSA while the summary reads not_set_required
                // disables the field and sets the summary to not_set. Selecting
                // USER_AUTH_IKE_EAP_MD5 while it reads not_set enables the field and marks it
                // not_set_required.
                if (IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT.toString().equals(authMode)
                    || IPsecAuthMode.USER_AUTH_IKE_RSA.toString().equals(authMode)) {
                    ikePref.setEnabled(false);

                    // Only the placeholder texts are swapped; a summary that shows an entered
                    // identity is left as it is.
                    if (UITranslator.getString(R.string.not_set_required).equals(ikeSummary)) {
                        ikePref.SetSummary(UITranslator.getString(R.string.not_set));
                    }
                } else {
                    // otherwise the IKE ID is required.
                    ikePref.setEnabled(true);

                    if (UITranslator.getString(R.string.not_set).equals(ikeSummary)) {
                        ikePref.SetSummary(UITranslator.getString(R.string.not_set_required));
                    }
                }

            } else {
                // With IPsec off, neither field can be edited and the required marker falls back
                // to not_set, matching validate, which skips the identity check when IPsec is not
                // used.
                ikePref.setEnabled(false);
                authenticationPref.setEnabled(false);

                if (UITranslator.getString(R.string.not_set_required).equals(ikeSummary)) {
                    ikePref.SetSummary(UITranslator.getString(R.string.not_set));
                }
            }

            // Runs last so it overrides every enabled state set above, including the IPsec
            // checkbox, which nothing else in this method disables.
            if (ConnectionType.Profile_Imported == mConnection.GetType()) {
                // User cannot modify any of these IPsec Settings.
                ikePref.setEnabled(false);
                ipsecActivePref.setEnabled(false);
                authenticationPref.setEnabled(false);
            }
        } else {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "unable to retrieve ipsecActivePref or ikePref or authenticationPref");
        }
    }

    /**
     * Pairs a title string resource with an icon drawable resource; the title is resolved through
     * UITranslator each time the menu is populated.
     */
    private static class ACOptionsMenuItem {
        final int titleRes;
        final int iconRes;

        ACOptionsMenuItem(int title, int icon) {
            titleRes = title;
            iconRes = icon;
        }
    }

    @Override
    public boolean hasOptionsMenu() {
        return true;
    }

    /**
     * Clears the menu first so repeated calls from onPrepareOptionsMenu do not add duplicate
     * items.
     */
    void populateOptionsMenu(Menu menu) {
        menu.clear();

        for (int i = 0; i < OPTION_MENU_ITEMS.length; ++i) {
            // The array index becomes the item id, which is how onOptionsItemSelected maps a tap
            // back to OPTION_MENU_ADDITIONAL_INFORMATION_ID.
            MenuItem item = menu.add(0, i, 0, UITranslator.getString(OPTION_MENU_ITEMS[i].titleRes));
            item.setIcon(OPTION_MENU_ITEMS[i].iconRes);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilds only once per translation change, because the flag is cleared before
        // repopulating.
        if (mRedrawOptionsMenu) {
            mRedrawOptionsMenu = false;
            populateOptionsMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        populateOptionsMenu(menu);

        return true;
    }

    /**
     * Only marks the menu for rebuilding; the titles change the next time onPrepareOptionsMenu
     * runs.
     */
    public void OnTranslationTableChanged() {
        mRedrawOptionsMenu = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Built on every selection, including ones passed to the base class. The template takes
        // fourteen translated strings in order: certificate header and intro, three list items
        // each with a header and description, then header-and-description pairs for IPsec,
        // authentication and IKE identity.
        String helpString =
            String
                .format(
                    "<b>%1$s</b><br><br>%2$s<br><br><ol><li>%3$s - %4$s</li><li>%5$s - %6$s</li><li>%7$s - %8$s</li></ol>"
                        + "<br><br><b>%9$s</b><br><br>%10$s<br><br><b>%11$s</b><br><br>%12$s<br><br><b>%13$s</b><br><br>%14$s",
                    UITranslator
                        .getString(R.string.advanced_connection_editor_help_certificate_header),
                    UITranslator
                        .getString(R.string.advanced_connection_editor_help_certificate_top),
                    UITranslator
                        .getString(R.string.advanced_connection_editor_help_certificate_item_disable_header),
                    UITranslator
                        .getString(R.string.advanced_connection_editor_help_certificate_item_disable_descriptiono),
                    UITranslator
                        .getString(R.string.advanced_connection_editor_help_certificate_item_auto_header),
                    UITranslator
                        .getString(R.string.advanced_connection_editor_help_certificate_item_auto_descriptiono),
                    UITranslator
                        .getString(R.string.advanced_connection_editor_help_certificate_item_select_header),
                    UITranslator
                        .getString(R.string.advanced_connection_editor_help_certificate_item_select_descriptiono),
                    UITranslator
                        .getString(R.string.advanced_connection_editor_help_certificate_connect_ipsec_header),
                    UITranslator
                        .getString(R.string.advanced_connection_editor_help_certificate_connect_ipsec_description),
                    UITranslator
                        .getString(R.string.advanced_connection_editor_help_certificate_auth_header),
                    UITranslator
                        .getString(R.string.advanced_connection_editor_help_certificate_auth_description),
                    UITranslator
                        .getString(R.string.advanced_connection_editor_help_certificate_ike_id_header),
                    UITranslator
                        .getString(R.string.advanced_connection_editor_help_certificate_ike_id_description));

        // The help screen is reached through this action string, and the formatted text travels in
        // the "help_text" extra.
        Intent showHelpIntent = new Intent("com.cisco.anyconnect.vpn.android.HELP_SHOW_INTENT");
        showHelpIntent.putExtra("help_text", helpString);

        switch (item.getItemId()) {
            case OPTION_MENU_ADDITIONAL_INFORMATION_ID:
                startActivity(showHelpIntent);
                break;
            default:
                // Any other id goes to the base class, and its return value is passed back.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

}
