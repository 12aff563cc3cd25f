/*
 * Backs a list view of managed certificates. updateCertificateList copies the given certificates
 * into an internal list, records whether any of them is not read-only, sorts them by subject short
 * name and notifies the view. getView then fills each row with the subject, the issuer, validity
 * dates coloured by CertUtils and a localized type label. The default text colour in
 * mCertValidColor is shared by all rows and is captured once, from the first row that gets bound.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.Context;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cisco.anyconnect.common.X509NameParser;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ManagedCertificate;
import com.cisco.anyconnect.vpn.android.ui.CertUtils;
import com.cisco.anyconnect.vpn.android.ui.CertUtils.CertValidity;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CertificateManagementListAdapter extends BaseAdapter {

	private static final String ENTITY_NAME = "CertMgmtList";

	/**
	 * Holds the certificates in sorted order; getCount, getItem and getItemId all index this list
	 * directly, so position N is the Nth certificate after sorting.
	 */
	private final List<ManagedCertificate> mCompleteList = new ArrayList<ManagedCertificate>();
	private final LayoutInflater mInflater;
	/**
	 * Recomputed on every update, so an empty update leaves it false, and a single writable
	 * certificate makes it true.
	 */
	private boolean mHasDeletableCerts = false;
	private final Context mContext;

	// state variable for only applying the cert valid color for the current theme once.
	private int mCertValidColor = -1;

	/**
	 * Constructor.
	 */
	public CertificateManagementListAdapter(Context context) {
		mInflater = ThemeManager.GetLayoutInflater(context);
		mContext = context;
	}

	public boolean hasDeletableCerts() {
		return mHasDeletableCerts;
	}

	/**
	 * Replaces the whole content rather than merging. The certs argument must not be null, because
	 * iterating it would throw a NullPointerException.
	 */
	public void updateCertificateList(List<ManagedCertificate> certs) {

		mCompleteList.clear();
		mHasDeletableCerts = false;
		for (ManagedCertificate cert : certs) {
			if (!cert.isReadOnly()) {
				mHasDeletableCerts = true;
			}
			mCompleteList.add(cert);
		}

		sortList(mCompleteList);
		notifyDataSetChanged();

	}

	private void sortList(List<ManagedCertificate> list) {
		// Null short names sort before every non-null name, and non-null names compare ignoring
		// case. For example, null, "beta", "Alpha" sorts to null, "Alpha", "beta".
		Comparator<ManagedCertificate> comparator = new Comparator<ManagedCertificate>() {
			public int compare(ManagedCertificate lhs, ManagedCertificate rhs) {
				String lname = lhs.getSubjectShortName();
				String rname = rhs.getSubjectShortName();
				if ((lname == null) && (rname == null)) {
					return 0;
				}
				if (lname == null) {
					return -1;
				}
				if (rname == null) {
					return 1;
				}
				return lname.compareToIgnoreCase(rname);
			}
		};

		Collections.sort(list, comparator);
	}

	@Override
	public int getCount() {
		return mCompleteList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCompleteList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Sets up content on the convert view
	 */
	@Override
	public View getView(int location, View convertView, ViewGroup parent) {
		View view = null;
		try {
			ManagedCertificate vpnCert = mCompleteList.get(location);
			X509Certificate cert = vpnCert.GetX509();
			// Reuses the recycled row when the list view supplies one instead of inflating a new
			// one. For this reason the subject is set to an empty string when the short name is
			// null, so a reused row does not keep another certificate's subject.
			if (convertView != null) {
				view = convertView;
			} else {
				view = mInflater.inflate(R.layout.cert_management_list_item, null);
			}
			if (view == null) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
						"no convertView provided and failed to inflate list item");
				view = null;
			} else {

				TextView cnView = (TextView) view.findViewById(R.id.cert_mgmt_list_cert_cn);
				if (cnView != null) {
					String text = vpnCert.getSubjectShortName();
					if (text != null) {
						cnView.setText(text);
					} else {
						cnView.setText("");
					}
				}

				TextView issuerView = (TextView) view.findViewById(R.id.cert_mgmt_list_cert_issuer);
				if (issuerView != null) {
					X509NameParser parser = new X509NameParser(cert.getIssuerDN());
					String text = parser.getShortName();
					if (text != null) {
						issuerView.setText(UITranslator.getString(R.string.issuer_label) + " " + text);
					}
				}

				TextView notYetValidView = (TextView) view.findViewById(R.id.cert_mgmt_list_cert_not_yet_valid);
				TextView expirationView = (TextView) view.findViewById(R.id.cert_mgmt_list_cert_expiration);

				// hack to make sure that the view is fully instantiated so that we can get the appropriate default font
				// color
				if (-1 == mCertValidColor) {
					// Nothing resets this value, so the colour read from the first bound row is
					// passed to getCertValidity for every later row, including rows bound after an
					// update.
					mCertValidColor = expirationView.getCurrentTextColor();
				}

				CertValidity validity = CertUtils.getCertValidity(mContext.getResources(), cert, mCertValidColor);

				// The not-yet-valid line is hidden explicitly in the else branch so that a
				// recycled row which showed it for an earlier certificate does not keep it
				// visible.
				if (validity.isNotYetValid) {
					String notYetValidString = UITranslator.getString(R.string.not_yet_valid_label);
					notYetValidString += " " + Globals.CERT_DATE_FORMAT.format(cert.getNotBefore());
					notYetValidView.setText(notYetValidString);
					notYetValidView.setTextColor(validity.notBeforeColor);
					notYetValidView.setVisibility(View.VISIBLE);
				} else {
					notYetValidView.setVisibility(View.GONE);
				}

				String expirationString = UITranslator.getString(R.string.expiration_date_label);
				expirationString += " " + Globals.CERT_DATE_FORMAT.format(cert.getNotAfter());
				if (validity.isExpired) {
					// For an expired certificate, the translated "expired" text is added after the
					// date, wrapped in parentheses and followed by an exclamation mark.
					expirationString += " (" + UITranslator.getString(R.string.expired) + "!)";
				}

				expirationView.setText(expirationString);
				expirationView.setTextColor(validity.notAfterColor);

				TextView typeView = (TextView) view.findViewById(R.id.cert_mgmt_list_cert_type);
				if (typeView != null) {
					typeView.setText(getCertificateTypeString(vpnCert));
				}
				// The external theme is applied last, after all text and colour changes on the
				// row.
				ThemeManager.ApplyExternalTheme(view);
			}
		} catch (IndexOutOfBoundsException e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Location passed to getView was out of bounds.", e);
			view = null;
		} catch (InflateException ie) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception occured when inflating resources: ", ie);
			view = null;
		}
		return view;
	}

	/**
	 * Maps the certificate's type and property to a translated label. Client certificates are
	 * split further: a keychain certificate is checked first, then a device certificate, and
	 * anything else is a plain client. Unknown values fall back to the not-applicable label. Only
	 * an unexpected property on a system-trusted certificate is logged.
	 */
	private String getCertificateTypeString(ManagedCertificate vpnCert) {
		// cert types: 0 = client, 1 = system trusted, 2 = server
		switch (vpnCert.GetCertType()) {
			case 0:
				return vpnCert.isKeyChainCert() ? UITranslator.getString(R.string.cert_type_client_keychain)
						: vpnCert.isCiscoDeviceCert() ? UITranslator.getString(R.string.cert_type_client_cisco_device)
								: UITranslator.getString(R.string.cert_type_client);

			case 2:
				return UITranslator.getString(R.string.cert_type_server);

			case 1:
				// system trusted properties: 1 = intermediate, 2 = root
				switch (vpnCert.GetCertProperty()) {
					case 1:
						return UITranslator.getString(R.string.cert_type_intermediate);
					case 2:
						return UITranslator.getString(R.string.cert_type_root);
					default:
						AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unexpected property for system trusted cert: " + vpnCert.GetCertProperty());
						return UITranslator.getString(R.string.not_applicable);
				}

			default:
				return UITranslator.getString(R.string.not_applicable);
		}
	}

}
