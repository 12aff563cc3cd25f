/*
 * Lets the user choose a certificate authentication mode and, in manual mode, a certificate,
 * through an editor activity started from the parent activity, then persists the outcome. A click
 * sends the stored hash and mode label to the editor; onActivityResult reads back the mode, plus a
 * VpnCertificate in manual mode, and writes the mode label, summary, certificate name and hash.
 * SetParentActivity must be called first, or both the click and the result are only logged.
 * Summaries are saved as labels resolved by the context and then swapped for the UITranslator text
 * of the same resource.
 */
package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;

import com.cisco.anyconnect.common.X509NameParser;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;

import java.util.HashMap;
import java.util.Map;

public class AnyConnectCertificatePreference extends AnyConnectPreference implements
AnyConnectPreference.AnyConnectPreferenceOnClickListener {

	private static final String ENTITY_NAME = "AnyConnectCertificatePreference";
	private static final int REQUEST_CODE_CERT_PREFERENCE = 1;
	/**
	 * Holds the label resource for each mode; persistCertAuthMode stores the label text, not the
	 * enum, and translateSummary uses the same resources to recognise a mode label in the summary.
	 */
	private static final HashMap<CertAuthMode, Integer> CERT_AUTH_MODE_STRINGS_MAP = new HashMap<CertAuthMode, Integer>();
	static {

		CERT_AUTH_MODE_STRINGS_MAP.put(CertAuthMode.Automatic, R.string.cert_auth_mode_automatic);
		CERT_AUTH_MODE_STRINGS_MAP.put(CertAuthMode.Manual, R.string.cert_auth_mode_manual);
		CERT_AUTH_MODE_STRINGS_MAP.put(CertAuthMode.Disabled, R.string.cert_auth_mode_disabled);
	}
	private Activity mParent;

	public AnyConnectCertificatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		SetAnyConnectPreferenceOnClickListener(this);
	}

	@Override
	public void UpdateFromPersistenceManager() {
		// translateSummary runs after UpdateSummary so it acts on the freshly loaded summary.
		UpdateSummary();
		translateSummary();
	}

	/**
	 * Translates the summary to match language if it is one of the predefined
	 * <code>CertAuthMode</code> supported certificate authentication modes.
	 */
	private void translateSummary() {
		// A summary that matches none of the labels, such as a certificate name, is left as it is.
		if (GetSummary() != null) {
			for (Map.Entry<CertAuthMode, Integer> entry : CERT_AUTH_MODE_STRINGS_MAP.entrySet()) {
				int stringResId = entry.getValue();
				if (GetSummary().equals(getContext().getString(stringResId))) {
					SetSummary(UITranslator.getString(stringResId));
				}
			}
		}
	}

	/**
	 * The name is also written as cert_summary so the summary shows the certificate; only the
	 * cert_name write decides the return value.
	 */
	private boolean persistCertificateName(String name) {
		persistCertificateSummary(name);
		return persistStringForKey("cert_name", name);
	}

	private boolean persistCertificateHash(byte[] hash) {
		return persistBytesForKey("cert_hash", hash);
	}

	/**
	 * Requires mParent. The label is written to both cert_summary and cert_auth_mode and the
	 * summary is then translated; only the cert_auth_mode write decides the return value.
	 */
	private boolean persistCertAuthMode(CertAuthMode certAuthMode) {
		int stringResId = CERT_AUTH_MODE_STRINGS_MAP.get(certAuthMode);
		String certAuthModeString = mParent.getString(stringResId);

		persistCertificateSummary(certAuthModeString);
		boolean stat = persistStringForKey("cert_auth_mode", certAuthModeString);
		translateSummary();
		return stat;
	}

	private boolean persistCertificateSummary(String certSummary) {
		return persistStringForKey("cert_summary", certSummary);
	}

	/**
	 * Returns false without writing the hash if the name write fails, so false can mean either
	 * nothing new or only the name was stored.
	 */
	private boolean PersistCertificateValues(X509NameParser certParser, VpnCertificate cert) {
		boolean nameRetValue;
		boolean certHashRetValue;
		String name = certParser.getShortName();
		if (name != null) {
			nameRetValue = persistCertificateName(name);
		} else {
			nameRetValue = persistCertificateName(getResources().getString(
					R.string.cert_name_not_available));
		}
		if (!nameRetValue) {
			return false;
		}
		certHashRetValue = persistCertificateHash(cert.GetHash());

		return certHashRetValue;
	}

	/*
	 * Called by parent activity so we can start new activities with it
	 */
	public void SetParentActivity(Activity act) {
		mParent = act;
	}

	@Override
	public void onAnyConnectPreferenceClick(AnyConnectPreference pref) {
		if (mParent == null) {
						AppLog.logDebugMessage(
								AppLog.Severity.DBG_ERROR,
								ENTITY_NAME,
								"cannot start cert editor activity because we don't have an activity to start it from");
					} else {
						Intent intent = new Intent(
								"com.cisco.anyconnect.vpn.android.CERTIFICATE_EDITOR_SHOW_INTENT");
						// Passing the current hash and mode lets the editor start from the
						// existing choice; the bundle is attached only when at least one of them
						// is stored.
						byte[] certHash = getBytesProperty("cert_hash", null);
						String certAuthMode = getStringProperty("cert_auth_mode", null);
						Bundle bundle = new Bundle();
						if (certHash != null) {
							bundle.putByteArray("CertHash", certHash);
						}
						if (certAuthMode != null) {
							bundle.putString("CertAuthMode", certAuthMode);
						}
						if (certHash != null || certAuthMode != null) {
							intent.putExtras(bundle);
						}
						// onActivityResult acts only on this request code; any other code falls to
						// the default branch and is ignored.
						mParent.startActivityForResult(intent, REQUEST_CODE_CERT_PREFERENCE);
					}
	}

	/**
	 * Called from parent activity. A result code of 0 means the editor was
	 * cancelled.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onActivityResult");

		// this only makes sense if we started an activity
		if (mParent == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"onActivityResult cannot complete without parent activity");
			return;
		}

		switch (requestCode) {
		case REQUEST_CODE_CERT_PREFERENCE: {
			// it's a cancel if resultCode is 0
			if (resultCode == Activity.RESULT_CANCELED) {
				// nothing to do
				break;
			}

			// if resultCode is non-zero, we should have a certAuthMode
			CertAuthMode certAuthMode = (CertAuthMode) data.getExtras().get("CertAuthMode");
			// A non-cancel result without a mode shows the commit-failed popup and persists
			// nothing.
			if (certAuthMode == null) {

				AppLog.logDebugMessage(
						AppLog.Severity.DBG_ERROR,
						ENTITY_NAME,
						"CertEditorActivity returned non-cancel code, but didn't pass back a certAuthMode");
				Globals.PopupError(mParent,
						getResources().getString(R.string.vpn_connection_commit_failed));
				break;
			}

			// The mode is saved before any certificate check: for example, a RESULT_OK with
			// Automatic saves the Automatic label and stops at the next test, while Manual keeps
			// its saved mode even if a later step fails.
			persistCertAuthMode(certAuthMode);

			if (CertAuthMode.Manual != certAuthMode) {
				break;
			}
			// otherwise mode is manual. So, we had better have a cert
			// passed back to us
			VpnCertificate cert = (VpnCertificate) data.getParcelableExtra("SelectedCertificate");
			// A manual result without SelectedCertificate shows the same popup, and the mode
			// written above stays.
			if (cert == null) {

				AppLog.logDebugMessage(
						AppLog.Severity.DBG_ERROR,
						ENTITY_NAME,
						"CertEditorActivity returned non-cancel code, but didn't pass back a certHash");
				Globals.PopupError(mParent,
						getResources().getString(R.string.vpn_connection_commit_failed));
				break;
			}

			// The short name comes from the certificate's subject DN and is persisted together
			// with the hash.
			X509NameParser nameParser = new X509NameParser(cert.GetX509().getSubjectDN());
			boolean stat = PersistCertificateValues(nameParser, cert);
			if (!stat) {

				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
						"Commit of changes to connection failed");
				Globals.PopupError(mParent,
						getResources().getString(R.string.vpn_connection_commit_failed));
			}
			break;
		}
		default:
			break;
		}
	}
}
