package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cisco.anyconnect.common.X509NameParser;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.ui.CertUtils;
import com.cisco.anyconnect.vpn.android.ui.CertUtils.CertValidity;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Selection list with the Disabled option at position 0, Automatic at 1, and certificates from
 * INDEX_CERTIFICATE_CERTS_START. For example, three certs give a count of 5, and cert i sits at
 * position i + 2.
 */
public class CertificateListAdapter extends BaseAdapter {

	private static final String ENTITY_NAME = "CertificateListAdapter";

	public static final int INDEX_CERTIFICATE_DISABLED = 0;
	public static final int INDEX_CERTIFICATE_AUTOMATIC = 1;
	public static final int INDEX_CERTIFICATE_CERTS_START = 2;

	/**
	 * Holds both the mode label Strings and VpnCertificate objects; getView picks the layout by
	 * instanceof.
	 */
	private final List<Object> mCertSelectionList = new ArrayList<Object>();
	private Resources mRes;
	private VpnCertificate mSelectedCert;
	private LayoutInflater mInflater;

	// state variable for only applying the cert valid color for the current theme once.
	private int mCertValidColor = -1;

	private CertAuthMode mCertAuthMode;

	/**
	 * Constructor
	 */
	public CertificateListAdapter(Context c, List<VpnCertificate> list) {
		mInflater = ThemeManager.GetLayoutInflater(c);
		mRes = c.getResources();
		// addCertModeOptions clears the list, so it must run before the certificates are appended.
		addCertModeOptions();
		// build initial list
		// Disabled and Automatic options are added up-front
		mCertSelectionList.addAll(list);
		// Starts in Automatic mode, so setSelectedCert returns false until
		// setCertAuthMethod(Manual) is called.
		mCertAuthMode = CertAuthMode.Automatic;
	}

	private void addCertModeOptions() {
		mCertSelectionList.clear();
		mCertSelectionList.add(UITranslator.getString(R.string.cert_auth_mode_disabled));
		mCertSelectionList.add(UITranslator.getString(R.string.cert_auth_mode_automatic));
	}

	/**
	 * Rebuilds the list from the mode options followed by the given certificates
	 * 
	 * @param certs
	 */
	public void updateItems(List<VpnCertificate> certs) {

		mCertSelectionList.clear();
		addCertModeOptions();
		mCertSelectionList.addAll(certs);
		notifyDataSetChanged();
	}

	/**
	 * Clears the selected cert if it is not in the list and then applies the notification to the adapter.
	 */
	@Override
	public void notifyDataSetChanged() {
		// contains relies on VpnCertificate.equals; a selection with no equal entry after an
		// update is dropped.
		if (mSelectedCert != null && !mCertSelectionList.contains(mSelectedCert)) {
			mSelectedCert = null;
		}
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCertSelectionList.size();
	}

	@Override
	public Object getItem(int location) {
		return mCertSelectionList.get(location);
	}

	@Override
	public long getItemId(int location) {
		// The id is just the position, so ids do not stay with a certificate across updateItems.
		return location;
	}

	/**
	 * Sets the selected certificate if it exists
	 * 
	 * @param selectedCertHash
	 *            hash of the selected certificate
	 * @return true if the selected certificate has been found
	 */
	public boolean setSelectedCert(byte[] selectedCertHash) {
		// The list is searched only in Manual mode. In any other mode the selection is cleared and
		// false returned, even when the hash matches. Hashes are compared by content.
		if (CertAuthMode.Manual == mCertAuthMode) {
			for (Object cert : mCertSelectionList) {
				if (cert instanceof VpnCertificate
						&& Arrays.equals(((VpnCertificate) cert).GetHash(), selectedCertHash)) {
					mSelectedCert = ((VpnCertificate) cert);
					return true;
				}
			}
		}
		mSelectedCert = null;
		return false;
	}

	public VpnCertificate getSelectedCert() {
		return mSelectedCert;
	}

	public void setCertAuthMethod(CertAuthMode certAuthMode) {
		mCertAuthMode = certAuthMode;
	}

	/**
	 * Pull out the relevant information from the cert and put it into an inflated view
	 * 
	 * @param location
	 * @param convertView
	 * @return certificate item
	 */
	@Override
	public View getView(int location, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call inflates a new row. Null is returned on a bad
		// index or an inflation failure.
		View v = null;
		try {
			if (mCertSelectionList.get(location) instanceof VpnCertificate) {
				v = getCertView(location);
			} else {
				v = getTextView(location);
			}
			ThemeManager.ApplyExternalTheme(v);
		} catch (IndexOutOfBoundsException e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Location passed to getView was out of bounds.", e);
			v = null;
		} catch (InflateException ie) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception occured when inflating resources: ", ie);
			v = null;
		}

		return v; // will be null in case of failure
	}

	/**
	 * Constructs the view for the actual certificates in the list
	 * 
	 * @param location
	 *            location in the cert list
	 * @return certificate item
	 */
	private View getCertView(int location) {
		View v = null;
		try {
			VpnCertificate vpnCert = (VpnCertificate) mCertSelectionList.get(location);
			X509Certificate cert = vpnCert.GetX509();
			v = mInflater.inflate(R.layout.certificate_list_item, null);
			if (v == null) {
				return null;
			}
			TextView cnView = (TextView) v.findViewById(R.id.cert_list_cert_cn);
			if (cnView != null) {
				X509NameParser parser = new X509NameParser(cert.getSubjectDN());
				String text = parser.getShortName();
				if (text != null) {
					cnView.setText(text);
				}
			}
			TextView issuerView = (TextView) v.findViewById(R.id.cert_list_cert_issuer);
			if (issuerView != null) {
				X509NameParser parser = new X509NameParser(cert.getIssuerDN());
				String text = parser.getShortName();
				if (text != null) {
					issuerView.setText(mRes.getString(R.string.issuer_label) + " " + text);
				}
			}
			TextView expirationView = (TextView) v.findViewById(R.id.cert_list_cert_expiration);
			TextView notYetValid = (TextView) v.findViewById(R.id.cert_list_cert_not_yet_valid);

			// hack to make sure that the view is fully instantiated so that we can get the appropriate default font
			// color
			if (-1 == mCertValidColor) {
				mCertValidColor = expirationView.getCurrentTextColor();
			}

			CertValidity validity = CertUtils.getCertValidity(mRes, cert, mCertValidColor);

			if (validity.isNotYetValid) {
				String notYetValidString = mRes.getString(R.string.not_yet_valid_label);
				notYetValidString += " " + Globals.CERT_DATE_FORMAT.format(cert.getNotBefore());
				notYetValid.setText(notYetValidString);
				notYetValid.setTextColor(validity.notBeforeColor);
				notYetValid.setVisibility(View.VISIBLE);
			} else {
				notYetValid.setVisibility(View.GONE);
			}

			String expirationString = mRes.getString(R.string.expiration_date_label);
			expirationString += " " + Globals.CERT_DATE_FORMAT.format(cert.getNotAfter());
			if (validity.isExpired) {
				expirationString += " " + mRes.getString(R.string.expired);
			}

			expirationView.setText(expirationString);
			expirationView.setTextColor(validity.notAfterColor);

			ImageView i = (ImageView) v.findViewById(R.id.cert_list_checkbox);
			if (i != null) {
				// The checkmark shows only in Manual mode, on the row equal to the selected cert.
				// Every other row hides it.
				if ((CertAuthMode.Manual == mCertAuthMode) && (mSelectedCert != null)
						&& (vpnCert.equals(mSelectedCert))) {
					i.setVisibility(View.VISIBLE);
					i.setImageResource(R.drawable.btn_check_buttonless_on);
				} else {
					i.setVisibility(View.GONE);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Location passed to getView was out of bounds.", e);
			v = null;
		} catch (InflateException ie) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception occured when inflating resources: ", ie);
			v = null;
		}

		return v;
	}

	/**
	 * Fill the text view with the given label and appropriate state
	 * 
	 * @param location
	 * @return text view with label
	 */
	private View getTextView(int location) {
		View view = null;
		try {
			view = mInflater.inflate(R.layout.cert_auth_mode_list_item, null);
			if (view == null) {
				return null;
			}
			TextView tv = (TextView) view.findViewById(R.id.tv_cert_auth_mode_list_item);
			if (tv == null) {
				return null;
			}
			// Non-certificate entries are always the mode labels added by addCertModeOptions.
			String text = (String) mCertSelectionList.get(location);
			if (text != null) {
				tv.setText(text);
			}
			// Set check for certain cases
			if (((INDEX_CERTIFICATE_DISABLED == location) && (CertAuthMode.Disabled == mCertAuthMode))
					|| ((INDEX_CERTIFICATE_AUTOMATIC == location) && (CertAuthMode.Automatic == mCertAuthMode))) {
				ImageView i = (ImageView) view.findViewById(R.id.cert_list_checkbox);
				if (i != null) {
					i.setImageResource(R.drawable.btn_check_buttonless_on);
				}
			}
		} catch (InflateException ie) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Exception occured when inflating resources: ", ie);
			view = null;
		}

		return view;
	}

}
