/*
 * Shows an X.509 certificate passed in the launching intent as rows of label and value, grouped
 * into subject, issuer (with serial and version), validity dates, digests, key usage and extended
 * key usage. onCreate reads the certificate, inflates the layout, caches the default value color,
 * then populateViews fills each section. Most sections go through populateContainerInfo, which
 * adds one row per label/value pair and wires each row to a detail popup and a copy context menu.
 * The result starts as canceled and becomes OK with an import flag only when the import button is
 * pressed, and that button is shown only if the intent allows it. onCreateContextMenu stores the
 * pressed row's text in mTextToCopy, and onContextItemSelected later puts it on the clipboard.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cisco.android.nchs.support.X509KeyUsage;
import com.cisco.anyconnect.common.X509CertificateDNMapping;
import com.cisco.anyconnect.common.X509NameParser;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.VpnActivityGlobals;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.ui.helpers.CertConfirmReasons;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;
import com.cisco.anyconnect.vpn.android.util.ByteUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class CertificateSummaryActivity extends ACActivity
{
	private static final String ENTITY_NAME = "CertificateSummaryActivity";
	private static final int CONTEXT_MENU_COPY_TEXT_ID = 0;
	/**
	 * Reason strings taken from the intent; null when the extra is absent.
	 */
	private String[] mConfirmReasons;
	/**
	 * Set in onCreate before any populate method runs; every inflate in this class depends on it.
	 */
	private LayoutInflater mInflater;
	/**
	 * Written by onCreateContextMenu and read by onContextItemSelected, so it holds the text of
	 * the last row whose menu was opened.
	 */
	private String mTextToCopy;
	private VpnCertificate mCertificate;
	/**
	 * Default text color of an unstyled value field, handed to CertUtils as the color for dates
	 * that are in range.
	 */
	private int mCertValidColor;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Canceled is set first so that an early return or a back press reports no import; only
		// the import button replaces it.
		setResult(Activity.RESULT_CANCELED);
		
		if (extras != null)
		{
			mCertificate = extras.getParcelable("VpnCertificate");
			
			// A missing or unparcelable extra ends the screen here, before anything is inflated.
			if (mCertificate == null)
			{
				Globals.OnTerminalError(this, UITranslator.getString(R.string.cert_summary_no_cert));
				return;
			}
			
			mInflater = ThemeManager.GetLayoutInflater(this);
			View mainView = mInflater.inflate(R.layout.cert_summary, null);

			if (mainView == null)
			{
				// inflater problem
				Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
				return;
			}

			// Must run after mInflater is assigned, because it inflates a list item to read its
			// color.
			mCertValidColor = getCertValidColor();
			
			// The content view must be set before populateViews, since each populate method looks
			// up its container by id in it.
			setContentView(mainView);
			
			// populate the views with the cert info
			populateViews();
			
			// get the confirmation reasons if applicable
			mConfirmReasons = intent.getStringArrayExtra("CONFIRM_REASONS");
			ViewGroup confirmContainer = (ViewGroup)findViewById(R.id.cert_summary_ll_confirm_container);
			
			CertConfirmReasons.initializeConfirmationReasons(this, confirmContainer, mConfirmReasons);
			
			// bind the import button
			Button importButton = (Button)findViewById(R.id.buttonbar_view_btn_import);
			// Defaults to false, so the import button stays hidden unless the caller opts in.
			boolean allowImport = getIntent().getBooleanExtra(VpnActivityGlobals.CERTIFICATE_SUMMARY_SHOW_KEY_ALLOW_IMPORT, false);
			
			if (allowImport)
			{
				importButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent i = new Intent();
						
						i.putExtra(VpnActivityGlobals.CERTIFICATE_SUMMARY_RESULT_IMPORT, true);
						// The caller sees RESULT_OK plus the import flag set to true; any other
						// way out leaves the canceled result from onCreate.
						setResult(Activity.RESULT_OK, i);
						finish();
					}
				});
				
				importButton.setVisibility(Button.VISIBLE);
			}
			else
			{
				importButton.setVisibility(Button.GONE);
			}
			
			// Applied last so the theme also reaches the rows added by the populate methods.
			ThemeManager.ApplyExternalTheme(mainView);
		}
		else
		{
			Globals.OnTerminalError(this, UITranslator.getString(R.string.cert_summary_no_cert));
			return;
		}
	}
	
	/**
	 * Each call fills its own container by id, so the order here only decides the order of the
	 * work, not the on-screen layout.
	 */
	private void populateViews()
	{
		X509Certificate cert = mCertificate.GetX509();
		populateSubjectNameList(cert);
		populateIssuerList(cert);
		populateValidityList(cert);
		populateSignature(cert);
		populateKeyUsage(cert);
		populateExtendedKeyUsage(cert);
	}
	
	/*
	** This method has a similar flow to populateKeyUsage.
	*/
	private void populateExtendedKeyUsage(X509Certificate cert)
	{
		// The critical row always comes first; if parsing fails or the certificate has no extended
		// key usage extension, it is the only row.
		ArrayList<CertificateComponentView> items = new ArrayList<CertificateComponentView>();
		
		int critical = (X509KeyUsage.ekuIsCritical(cert)) ? R.string.yes : R.string.no;
		
		items.add(new CertificateComponentView(UITranslator.getString(R.string.cert_critical), UITranslator.getString(critical)));
		List<String> certEKUs = null;
		
		try
		{
			certEKUs = cert.getExtendedKeyUsage();
		}
		catch (CertificateParsingException e)
		{
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "failed to parse certificate: ", e);
		}
		
		if (certEKUs != null)
		{
			for (String EKU : certEKUs)
			{
				items.add(new CertificateComponentView(UITranslator.getString(R.string.cert_purpose), X509KeyUsage.ekuFromOIDtoString(EKU)));
			}
		}
		
		populateContainerInfo(R.id.extended_key_usage_list, items);
	}
	
	/**
	 * Builds the key usage section: a critical row, then one usage row for each set bit, where the
	 * bit's index is mapped to a name by X509KeyUsage. For example, usages {true, false, true}
	 * gives rows for indexes 0 and 2.
	 */
	private void populateKeyUsage(X509Certificate cert)
	{
		ArrayList<CertificateComponentView> items = new ArrayList<CertificateComponentView>();
		
		int critical = (X509KeyUsage.kuIsCritical(cert)) ? R.string.yes : R.string.no;
		
		items.add(new CertificateComponentView(UITranslator.getString(R.string.cert_critical), UITranslator.getString(critical)));
		// getKeyUsage returns null when the certificate has no key usage extension; the check
		// below then leaves only the critical row.
		boolean [] usages = cert.getKeyUsage();
		
		if ((usages != null) && (usages.length > 0))
		{
			for (int index = 0; index < usages.length; index++)
			{
				if (usages[index])
				{
					items.add(new CertificateComponentView(UITranslator.getString(R.string.cert_usage), X509KeyUsage.kuFromIndextoString(Integer.valueOf(index))));
				}
			}
		}
		
		populateContainerInfo(R.id.key_usage_list, items);
	}
	
	/**
	 * Hashes the whole DER encoding of the certificate with the named digest and formats the
	 * result as colon-separated hex. An unknown algorithm or an encoding failure is logged and
	 * yields null, so the caller skips that row. An MD5 result is 16 bytes, so it shows 16 hex
	 * pairs.
	 */
	private CertificateComponentView createSignatureComponent(String label, X509Certificate cert, String algorithm)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			String value = ByteUtils.bytesToHexString(digest.digest(cert.getEncoded()), ":");
			return new CertificateComponentView(label, value);
		}
		catch (NoSuchAlgorithmException e)
		{
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "failed to create signature component: ", e);
		}
		catch (CertificateEncodingException e)
		{
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "failed to create signature component: ", e);
		}
		
		return null;
	}
	
	/**
	 * The algorithm row is always present; the MD5 and SHA1 fingerprint rows are added only when
	 * they can be computed.
	 */
	private void populateSignature(X509Certificate cert)
	{
		ArrayList<CertificateComponentView> items = new ArrayList<CertificateComponentView>();
		items.add(new CertificateComponentView(UITranslator.getString(R.string.cert_signature_alg), cert.getSigAlgName()));
		CertificateComponentView component = createSignatureComponent(UITranslator.getString(R.string.cert_signature_md5), cert, "MD5");
		
		if (component != null)
		{
			items.add(component);
		}
		
		component = createSignatureComponent(UITranslator.getString(R.string.cert_signature_sha1), cert, "SHA1");
		
		if (component != null)
		{
			items.add(component);
		}
		
		populateContainerInfo(R.id.signature_list, items);
	}
	
	/**
	 * Built by hand instead of through populateContainerInfo because each date needs its own color
	 * and an expiry suffix. The finished order is notBefore, divider, notAfter, end divider.
	 */
	private void populateValidityList(X509Certificate cert)
	{
		View v = null;
		// CertUtils supplies a color for each date and the expired flag, with mCertValidColor as
		// the color for values that are in range.
		CertUtils.CertValidity validity = CertUtils.getCertValidity(getResources(), cert, mCertValidColor);
		LinearLayout layout = (LinearLayout)findViewById(R.id.validity_list);
		
		if (layout != null)
		{
			layout.removeAllViews();
			// The same isExpired flag is passed for both dates, so when it is set both rows get
			// the expired suffix.
			v = getDateView(UITranslator.getString(R.string.cert_valid_before_label), cert.getNotBefore(), validity.notBeforeColor, validity.isExpired);
			
			if (v != null)
			{
				v.setOnClickListener(mDetailPopupListener);
				registerForContextMenu(v);
				layout.addView(v);
			}
			
			// bind a divider
			v = mInflater.inflate(R.layout.list_divider, null);
			
			if (v != null)
			{
				layout.addView(v);
			}
			
			v = getDateView(UITranslator.getString(R.string.cert_valid_after_label), cert.getNotAfter(), validity.notAfterColor, validity.isExpired);
			
			if (v != null)
			{
				v.setOnClickListener(mDetailPopupListener);
				registerForContextMenu(v);
				layout.addView(v);
			}

			// bind a divider
			v = mInflater.inflate(R.layout.list_divider_end, null);
			
			if (v != null)
			{
				layout.addView(v);
			}
		}
	}
	
	/**
	 * Returns null if the inflated item lacks either the label or the value view, and the caller
	 * then adds nothing. When isExpired is set, the translated expired word is appended in
	 * parentheses with an exclamation mark.
	 */
	private View getDateView(String label, Date value, int color, boolean isExpired)
	{
		View v = mInflater.inflate(R.layout.cert_summary_list_item, null);
		
		if (v != null)
		{
			TextView tvLabel = (TextView)v.findViewById(R.id.cert_field_label);
			
			if (tvLabel != null)
			{
				tvLabel.setText(label);
				TextView tvValue = (TextView)v.findViewById(R.id.cert_field_text);
				
				if (tvValue != null)
				{
					tvValue.setTextColor(color);
					String dateString = Globals.CERT_DATE_FORMAT.format(value);

					if (isExpired)
					{
						dateString += " (" + UITranslator.getString(R.string.expired) + "!)";
					}
					
					tvValue.setText(dateString);
				}
				else
				{
					v = null;
				}
			}
			else
			{
				v = null;
			}
		}
		
		return v;
	}
	
	/*
	** Get the default color for valid certificate items.
	*/
	private int getCertValidColor()
	{
		// Inflated only to read its color and never attached; the code assumes the item and its
		// value view exist.
		View v = mInflater.inflate(R.layout.cert_summary_list_item, null);
		TextView tv = (TextView)v.findViewById(R.id.cert_field_text);
		
		return tv.getCurrentTextColor();
	}
	
	private void populateIssuerList(X509Certificate cert)
	{
		// get issuer info
		ArrayList<CertificateComponentView> items = populateHashFromPrincipal(cert.getIssuerDN());
		
		// serial number
		String sSerial = ByteUtils.bytesToHexString(cert.getSerialNumber().toByteArray(), ":");
		items.add(new CertificateComponentView(UITranslator.getString(R.string.cert_serial_label), sSerial));
		
		// version
		items.add(new CertificateComponentView(UITranslator.getString(R.string.cert_version_label), Integer.toString(cert.getVersion())));
		populateContainerInfo(R.id.issuer_list, items);
	}
	
	private void populateSubjectNameList(X509Certificate cert)
	{
		populateContainerInfo(R.id.subject_name_list, populateHashFromPrincipal(cert.getSubjectDN()));
	}
	
	/**
	 * Turns a distinguished name into rows, keeping the parser's order. The translated label comes
	 * from X509NameParser.DN_KEYS, and any attribute key not in that map is dropped.
	 */
	private ArrayList<CertificateComponentView> populateHashFromPrincipal(Principal p)
	{
		X509NameParser parser = new X509NameParser(p);
		ArrayList<CertificateComponentView> items = new ArrayList<CertificateComponentView>();
		LinkedHashMap<String, Integer> dnMap = X509NameParser.DN_KEYS;
		
		for (X509CertificateDNMapping map : parser.getPairs())
		{
			String key = map.getKey();
			
			if (dnMap.containsKey(key))
			{
				items.add(new CertificateComponentView(UITranslator.getString(dnMap.get(key)), map.getValue()));
			}
		}
		
		return items;
	}
	
	/**
	 * Clears the container, then adds one row per item with a divider before every row except the
	 * first, using the child count. For example, three items give row, divider, row, divider, row.
	 * Nothing happens if the container id is not found, and an item whose row fails to inflate is
	 * skipped.
	 */
	private void populateContainerInfo(int rID, ArrayList<CertificateComponentView> items)
	{
		View v;
		LinearLayout layout = (LinearLayout)findViewById(rID);
		
		if (layout != null)
		{
			layout.removeAllViews();
			
			for (CertificateComponentView component : items)
			{
				v = mInflater.inflate(R.layout.cert_summary_list_item, null);
				
				if (v != null)
				{
					TextView tvLabel = ((TextView)v.findViewById(R.id.cert_field_label));
					
					if (tvLabel != null)
					{
						tvLabel.setText(component.getLabel());
					}
					
					TextView tvValue = ((TextView)v.findViewById(R.id.cert_field_text));
					
					if (tvValue != null)
					{
						tvValue.setText(component.getValue());
					}

					if (layout.getChildCount() != 0)
					{
						View separator = mInflater.inflate(R.layout.list_divider, null);
						
						if (separator != null)
						{
							layout.addView(separator);
						}
					}
						
					v.setOnClickListener(mDetailPopupListener);
					registerForContextMenu(v);
					layout.addView(v);
				}
			}
		}
	}
	
	/**
	 * Shared by every row; it pops up the clicked row's label and value. The String casts rely on
	 * the plain text set by this class.
	 */
	private View.OnClickListener mDetailPopupListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextView tvLabel = (TextView)v.findViewById(R.id.cert_field_label);
			TextView tvValue = (TextView)v.findViewById(R.id.cert_field_text);

			if ((tvLabel != null) && (tvValue != null))
			{
				Globals.PopupInfo(CertificateSummaryActivity.this, (String)tvLabel.getText(), (String)tvValue.getText());
			}
		}
	};
	
	@Override
	protected void onStop()
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onStop()");
		super.onStop();
	}
	
	
	@Override
	protected void onRestart()
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onRestart()");
		super.onRestart();
	}
	
	
	@Override
	protected void onResume()
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onResume()");
		super.onResume();
	}
	
	
	@Override
	protected void onPause()
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onPause()");
		super.onPause();
	}
	
	
	@Override
	protected void onDestroy()
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onDestroy()");
		super.onDestroy();
	}
	
	/**
	 * Every row gets the same single copy entry; the row's label and value are saved here because
	 * onContextItemSelected does not get the view.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.setHeaderTitle(UITranslator.getString(R.string.select_action));
		menu.add(Menu.NONE, CONTEXT_MENU_COPY_TEXT_ID, 0, UITranslator.getString(R.string.copy_text));

		TextView tvLabel = (TextView)v.findViewById(R.id.cert_field_label);
		TextView tvValue = (TextView)v.findViewById(R.id.cert_field_text);

		if ((tvLabel != null) && (tvValue != null))
		{
			// Label and value joined by one space, for example "Version 3".
			mTextToCopy = (String)tvLabel.getText() + " " + (String)tvValue.getText();
		}
		else
		{
			Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
		}
	}
	
	/**
	 * Returns true for any item, so every selection counts as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() == CONTEXT_MENU_COPY_TEXT_ID)
		{
			ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(mTextToCopy);
		}
		else
		{
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unknown context menu ID");
		}
		
		return true;
	}
	
	/*
	** The following class represents an entry in the certificate summary.
	*/
	private class CertificateComponentView
	{
		/**
		 * Both strings are fixed at construction and only read afterwards by
		 * populateContainerInfo.
		 */
		private String mLabel;
		private String mValue;
		
		public CertificateComponentView(String label, String value)
		{
			mLabel = label;
			mValue = value;
		}
		
		public String getLabel()
		{
			return mLabel;
		}
		
		public String getValue()
		{
			return mValue;
		}
	}
}
