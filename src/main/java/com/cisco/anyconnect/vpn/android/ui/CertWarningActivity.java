/*
 * Shows a warning about an untrusted server certificate for the active VPN connection once the
 * service binding reports it is connected. onCreate activates a ServiceConnectionManager whose
 * callback posts drawMainView to the UI thread; drawMainView fetches the active connection through
 * getActiveConnection, fills the text views and wires the buttons. The keep-safe button, the
 * settings button, the back key and the missing-connection path each send a negative banner
 * response to the service through rejectCertBanner. Settings is opened for a result, and
 * onActivityResult then closes this activity and may forward a finish result code.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Displays warning message about untrusted certificate
 */
public class CertWarningActivity extends ACActivity {
    /**
     * Tag passed with every AppLog message written by this activity.
     */
    private final static String ENTITY_NAME = "CertWarningActivity";

    private final static String SECURITY_RISKS_EXPLAINED_URL = "http://www.cisco.com";
    
    /**
     * Created in onCreate and deactivated in onDestroy; every other method reaches the service
     * through it, so they depend on onCreate having run first.
     */
    private ServiceConnectionManager mServiceConnMgr;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the action bar.
        ThemeManager.CustomizeActionBarIcon(this, getResources().getDrawable(R.drawable.ic_dialog_alert));  
        ThemeManager.CustomizeActionBarTitle(this, UITranslator.getString(R.string.cert_warning_title));

        // Connect to the service
        mServiceConnMgr = new ServiceConnectionManager(new ServiceConnectionCB(this) {
            public void OnServiceConnected(IVpnService vpnService) {
                // The callback may come from any thread, so inflating and wiring views is posted
                // with runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        drawMainView();
                    }
                });
            }
        });
        // No content view is set until the service connects, so the screen stays blank until then.
        mServiceConnMgr.Activate();

    }

    private void drawMainView() {
        // set the view
        View mainView = ThemeManager.GetLayoutInflater(this).inflate(R.layout.cert_warning, null);
        setContentView(mainView);

        if (ThemeManager.GetCurrentStyle().IsCuesDerivedStyle()) {
            // For CUES-derived styles, recolor the background
            View backgroundView = findViewById(R.id.cert_warning_ll_main_container);
            // mutate() gives this view its own copy of the drawable state, so the colour filter
            // does not leak into other views sharing the same background.
            backgroundView.getBackground().mutate().setColorFilter(getBgColorFilter());
        }
        
        // connection to warn about
        VpnConnection activeConnection = getActiveConnection();
        if (null == activeConnection) {
            // Without a connection there is nothing to warn about, so a terminal error is raised
            // and a negative response is still sent to the service.
            Globals.OnTerminalError(this, UITranslator.getString(R.string.cert_warning_error_get_active));
            rejectCertBanner();            
        } else {
            // set the text
            TextView tv = (TextView)findViewById(R.id.cert_warning_tv_body_text_top);
            // Html.fromHtml turns each <br> into a line break, placing the connection name between
            // the warning line and the risk details.
            String warningTextTop = String.format("%1$s <br> %2$s <br> %3$s",
                    UITranslator.getString(R.string.untrusted_server_warning),
                    activeConnection.GetName(),
                    UITranslator.getString(R.string.untrusted_server_warning_details_risks));
            tv.setText(Html.fromHtml(warningTextTop), TextView.BufferType.SPANNABLE);

            // the underlined link for more info
            tv = (TextView)findViewById(R.id.cert_warning_tv_body_risks_explained);
            String warningTextExplain = String.format("<u>%1$s</u>",
                    UITranslator.getString(R.string.untrusted_server_warning_details_risks_uri));
            tv.setText(Html.fromHtml(warningTextExplain), TextView.BufferType.SPANNABLE);
            // Tapping the underlined text opens the help screen rather than a web page.
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String helpString = String.format("<b>%1$s</b><br><br>%2$s",
                                UITranslator.getString(R.string.untrusted_server_cert_help_header),
                                UITranslator.getString(R.string.untrusted_server_cert_help_description));
                    // The help screen is reached by this action string and reads its body from the
                    // help_text extra, here a bold header followed by a description.
                    Intent intent = new Intent("com.cisco.anyconnect.vpn.android.HELP_SHOW_INTENT");
                    intent.putExtra("help_text", helpString);
                    startActivity(intent);
                }
            });            

            // remainder of the text
            tv = (TextView)findViewById(R.id.cert_warning_tv_body_text_bottom);
            String warningTextBottom = String.format("%1$s <br> %2$s <br>",
                    UITranslator.getString(R.string.untrusted_server_warning_details_social_pressure),
                    UITranslator.getString(R.string.untrusted_server_warning_details_future_repurcussions));
            tv.setText(Html.fromHtml(warningTextBottom), TextView.BufferType.SPANNABLE);

            // set up all the buttons
            setupButtons();
            ThemeManager.ApplyExternalTheme(mainView);
        }
    }

    /**
     * Walks service, then connection list, then the connection selected by the list's active
     * value; a null at any step or a RemoteException is logged and yields null.
     */
    private VpnConnection getActiveConnection() {
        VpnConnection vpnConnection = null;
        try {
            IVpnService vpnService = mServiceConnMgr.GetService();
            if (null == vpnService) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null VpnService");
            } else {
                IVpnConnectionList connectionList = vpnService.GetConnectionList();
                if (null == connectionList) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null ConnectionList");
                } else {
                    vpnConnection = connectionList.GetConnection(connectionList.GetActive());
                    if (null == vpnConnection) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null active VpnConnection");
                    }
                }
            }
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to show cert warning due to RemoteException", e);
        }
        return vpnConnection;
    }

    private ColorFilter getBgColorFilter() {
        ColorMatrix cm = new ColorMatrix();
        // Rotating the colour matrix 180 degrees about the red axis shifts the hue of the
        // background for the CUES-derived styles.
        cm.setRotate(0, 180);
        return new ColorMatrixColorFilter(cm);
    }

    private void setupButtons() {
        // distinguish small screen
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screens narrower than 500 pixels count as small; for example, a width of 480 gives true
        // and both buttons drop to 15 text size.
        boolean small = 500 > dm.widthPixels;

        // Safe button
        Button b = (Button)findViewById(R.id.cert_warning_btn_keep_me_safe);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The rejection is sent before finishing so the service receives an answer while
                // this activity is still alive.
                rejectCertBanner();
                finish();
            }
        });
        
        // Settings button
        Button settings = (Button)findViewById(R.id.cert_warning_btn_change_settings);

        if (small) {
            b.setTextSize(15f);
            settings.setTextSize(15f);
        }

        settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Choosing settings also rejects the certificate first; this activity stays open
                // until the settings screen returns.
                rejectCertBanner();
                
                Intent i = new Intent("com.cisco.anyconnect.vpn.android.SETTINGS_SHOW_INTENT");
                // The request code is not checked in onActivityResult, which finishes on any
                // returned result.
                startActivityForResult(i, 3333);
            }
        });        
    }
    
    /**
     * Sends a negative response with both flags false; if the service is not bound it only logs,
     * and no response is sent.
     */
    private void rejectCertBanner() {
        if (null == mServiceConnMgr.GetService()) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null service");
        } else {
            try {
                mServiceConnMgr.GetService().SetCertBannerResponse(false, false);
            } catch (RemoteException re) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "SetCertBannerResponse failed", re);
            }
        }
    }
    
    // Treat the 'Back' button as equivalent to 'Cancel' the connection:
    @Override
    public void onBackPressed() {
        // Rejecting before calling super matters because the default back handling finishes the
        // activity.
        rejectCertBanner();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the service binding created in onCreate.
        mServiceConnMgr.Deactivate();
    }


    /** Called when the activity you have launched exits. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass result code 37 on to the caller of this activity
        if((Globals.RESULT_FINISH_ACTIVITY == resultCode)) {
            // Any other result code finishes this activity with its default result.
            setResult(Globals.RESULT_FINISH_ACTIVITY);
        }
        
        // Close this activity
        finish();
    }
}
