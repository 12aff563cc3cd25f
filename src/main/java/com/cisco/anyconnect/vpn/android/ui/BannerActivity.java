package com.cisco.anyconnect.vpn.android.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnActivityGlobals;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.ui.helpers.CertConfirmReasons;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.ui.view.ButtonBar;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * This Activity has two forms- one is for displaying a "normal" banner, with just an accept/reject option, the other
 * form is used when the user must accept/reject a client certificate (an element of which must be provided via intent
 * extras).
 * <p>
 * Notably, this activity sends a request out to an "Accept Activity"/"Accept Service" intent that is fulfilled by a
 * target activity/service (specified by ParentInfo) in order to allow that component to perform an action after
 * successful acceptance of the banner.
 */
public class BannerActivity extends ACActivity {
    private static final String ENTITY_NAME = "BannerActivity";

    private String mBannerString;

    private PackageItemInfo mParentInfo; // service or activity that will be notified of a positive acceptance

    private ServiceConnectionManager mServiceConnMgr;

    private VpnCertificate mBannerCert;

    private String[] mConfirmReasons;

    private boolean mAllowImport;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retrieve parent info if set.
        // The type passed in can be either a ServiceInfo or an ActivityInfo, if the client desires that we
        // perform an operation on their behalf on accept.
        Parcelable parentInfo = getIntent().getParcelableExtra("ParentInfo");
        if (parentInfo != null) {
            // Only a ServiceInfo or an ActivityInfo is kept. Any other parcel is ignored, so no
            // accept notification is sent for it.
            if (parentInfo instanceof ServiceInfo || parentInfo instanceof ActivityInfo) {
                mParentInfo = (PackageItemInfo) parentInfo;
            } else {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Parent Info specified but is of invalid type- must be ActivityInfo or ServiceInfo");
            }
        }

        // If we are going to be showing certificate information, then we will need the certificate object...
        mBannerCert =
            (VpnCertificate) getIntent().getParcelableExtra("KEY_BANNER_CERTIFICATE");

        mConfirmReasons = getIntent().getStringArrayExtra("CONFIRM_REASONS");

        // retrieve banner string
        mBannerString = getIntent().getStringExtra("KEY_BANNER_STRING");

        // must at least have a banner string
        if (mBannerString == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "No banner string passed, finishing()");
            finish();
        } else {
            mAllowImport = getIntent().getBooleanExtra("IMPORT_ALLOWED", false);
            // The layout is built only once the VPN service has connected, so the buttons do not
            // exist before a service has been obtained.
            mServiceConnMgr = new ServiceConnectionManager(new ServiceConnectionCB(this) {
                @Override
                public void OnServiceConnected(IVpnService service) {
                    initializeBanner();
                }
            });

            mServiceConnMgr.Activate();
        }

    }

    private void initializeBanner() {
        ViewGroup mainView =
            (ViewGroup) ThemeManager.GetLayoutInflater(this).inflate(R.layout.banner_activity, null);

        setContentView(mainView);
        TextView bannerText = (TextView) findViewById(R.id.banner_content);
        if (bannerText != null) {
            bannerText.setText(mBannerString);
        }

        ButtonBar buttonBar = (ButtonBar) findViewById(R.id.banner_buttonbar);
        buttonBar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBannerAccept(false);
            }
        });
        buttonBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBannerReject();
            }
        });

        // Whether this is a certificate banner depends only on whether KEY_BANNER_CERTIFICATE was
        // supplied.
        if (mBannerCert != null) {
            initializeCertificateBanner(buttonBar);
        } else {
            initializeNormalBanner();
        }

        ThemeManager.ApplyExternalTheme(mainView);
    }

    private void initializeNormalBanner() {
        TextView bannerTitle = (TextView) findViewById(R.id.banner_title_bar);
        if (bannerTitle != null) {
            bannerTitle.setText(UITranslator.getString(R.string.prompt_banner_title));
        }
    }

    private void initializeCertificateBanner(ButtonBar buttonBar) {
        buttonBar.setNeutralButtonVisibility(true);

        TextView bannerTitle = (TextView) findViewById(R.id.banner_title_bar);
        if (bannerTitle != null) {
            bannerTitle.setText(UITranslator.getString(R.string.prompt_certbanner_title));
        }

        // the neutral button shows the certificate details
        buttonBar.setNeutralButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent certSummary = new Intent("com.cisco.anyconnect.vpn.android.CERTIFICATE_SUMMARY_SHOW_INTENT");
                certSummary.putExtra(VpnActivityGlobals.CERTIFICATE_SUMMARY_SHOW_KEY_ALLOW_IMPORT, mAllowImport);
                certSummary.putExtra("VpnCertificate", mBannerCert);
                // Reasons are forwarded only when there is at least one. A null or empty array
                // leaves the extra out.
                if (null != mConfirmReasons && 0 != mConfirmReasons.length) {
                    certSummary.putExtra("CONFIRM_REASONS", mConfirmReasons);
                }

                // The result returns to onActivityResult under REQUEST_SHOW_CERT_DETAILS. There,
                // an accepted import also accepts the banner.
                startActivityForResult(certSummary, REQUEST_SHOW_CERT_DETAILS);
            }
        });

        // for a certificate banner, make positive button "Continue"
        buttonBar.setPositiveButtonText(UITranslator.getString(R.string.continue_send));

        ViewGroup confirmContainer =
            (ViewGroup) findViewById(R.id.banner_cert_confirm_ll_container);
        CertConfirmReasons
            .initializeConfirmationReasons(this, confirmContainer, mConfirmReasons);

        TextView bannerText = (TextView) findViewById(R.id.banner_cert_warnings);

        if (bannerText != null) {
            bannerText.setText(UITranslator.getString(R.string.most_users_cert_prompt_advice));
            bannerText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * User accepted activity. If caller has provided ParentInfo, then send intent to allow that parent to perform an
     * action after acceptance
     */
    private void sendUserAcceptNotification() {
        if (mParentInfo != null) {
            Intent responseIntent = new Intent("com.cisco.anyconnect.vpn.android.BANNER_RESULT_BANNER_ACCEPTED");
            // The intent names the parent's package and class explicitly, so only that component
            // receives the acceptance.
            responseIntent.setComponent(new ComponentName(mParentInfo.packageName, mParentInfo.name));

            if (mBannerCert != null) // This means this is a certificate banner, so pass the certificate along
            {
                responseIntent.putExtra("com.cisco.anyconnect.vpn.android.BANNER_RESULT_BANNER_ACCEPTED_KEY_CERT",
                    mBannerCert);
            }

            try {

                // if the target is an activity, need to use startActivity instead
                if (mParentInfo instanceof ActivityInfo) {
                    startActivity(responseIntent);
                } else {
                    // otherwise the target is a service
                    startService(responseIntent);
                }

            } catch (Exception e) {
                // The target is an outside component, so any failure to start it is caught generically and
                // only logged.
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Failed to send send Banner Notification to parent", e);

            }
        }
    }

    /**
     * The banner has been accepted
     */
    private void onBannerAccept(boolean importCert) {
        // The parent is notified before the service gets the response. A rejection never notifies
        // the parent.
        sendUserAcceptNotification();
        submitUserResponse(true, importCert);
    }

    private void onBannerReject() {
        submitUserResponse(false, false);
    }

    /**
     * The back button tells the service that the banner is rejected.
     */
    @Override
    public void onBackPressed() {
        // super is not called. Back counts as a reject, which tells the service and then finishes.
        submitUserResponse(false, false);
    }

    private void submitUserResponse(boolean bAccept, boolean importCert) {
        // finish() only schedules the close. The code below still runs and submits the answer.
        setResult(bAccept ? RESULT_OK : RESULT_CANCELED);
        finish();

        if (bAccept) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, "User accepted banner");
        } else {
            AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, "User rejected banner");
        }

        try {
            IVpnService vpnService = mServiceConnMgr.GetService();
            if (vpnService == null) {
                Globals.PopupError(this,
                    UITranslator.getString(R.string.connection_to_vpn_service_failed));
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Unexpected NULL VpnService; cannot submit user response.");
            } else {
                // A plain banner and a certificate banner use different service calls. Only the
                // certificate call carries the import choice.
                if (mBannerCert == null) {
                    vpnService.SetBannerResponse(bAccept);
                } else {
                    vpnService.SetCertBannerResponse(bAccept, importCert);
                }
            }
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                "Cannot submit user response due to RemoteException");
        }

    }

    @Override
    protected void onResume() {
        mServiceConnMgr.OnVisibilityChange(true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        mServiceConnMgr.OnVisibilityChange(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // not created if the activity finished early in onCreate
        if (mServiceConnMgr != null) {
            mServiceConnMgr.Deactivate();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        switch (requestCode) {
            case REQUEST_SHOW_CERT_DETAILS:
                // Only a confirmed import counts as acceptance. A cancel, or an OK without import,
                // leaves the banner open for the user to choose.
                if (RESULT_OK == resultCode
                    && resultIntent.getBooleanExtra(
                        VpnActivityGlobals.CERTIFICATE_SUMMARY_RESULT_IMPORT, false)) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                        "Component installation successful.");

                    // if can import and user accepts importation, accept banner and tell server
                    // to accept certificate, also
                    onBannerAccept(true);
                }
                break;
            default:
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Received result for unexpected request: " + requestCode);
                break;
        }
    }

    /**
     * This is the only request code this activity starts an activity with. Any other code received
     * is logged as unexpected.
     */
    private static final int REQUEST_SHOW_CERT_DETAILS = 55;
}
