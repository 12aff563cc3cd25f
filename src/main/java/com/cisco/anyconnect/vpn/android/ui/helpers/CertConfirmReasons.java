/*
 * Adds one themed text row per confirmation reason to a caller-supplied container and makes that
 * container visible. Each reason string is passed through UITranslator before display, and a null
 * or empty reason is logged and skipped without stopping the loop, as is a row whose layout or
 * text view cannot be found.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;

public class CertConfirmReasons{

	private static final String ENTITY_NAME = "CertConfirmReasons";

	/**
	 * The container is made visible only when the array holds at least one entry, so a null or
	 * empty array leaves its visibility and children unchanged. Rows are appended, not replaced,
	 * so calling this twice on the same container lists each reason twice.
	 */
	public static void initializeConfirmationReasons(Activity activity, ViewGroup confirmContainer, String[] confirmReasons){
		if(confirmContainer == null){
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "no confirmation container given");
		}else if(confirmReasons != null && confirmReasons.length != 0){
			confirmContainer.setVisibility(View.VISIBLE);
			// Rows are inflated through the theme manager's inflater so they take on the current
			// theme styling.
			LayoutInflater styledInflater = ThemeManager.GetLayoutInflater(activity);
			for(String reason : confirmReasons){
				if(reason == null || reason.length() == 0){
					AppLog.logDebugMessage(Severity.DBG_WARN, ENTITY_NAME, "null or empty reason given");
					continue;
				}
				View confirmLayout = styledInflater.inflate(R.layout.cert_confirm_reason, null);
				if(confirmLayout == null){
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unable to inflate confirm layout");
				}else{
					TextView confirmText = (TextView) confirmLayout.findViewById(R.id.cert_confirm_reason_tv_text);
					if(confirmText == null){
						AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unable to confirm");
					}else{
						confirmText.setText(UITranslator.getString(reason));
						confirmContainer.addView(confirmLayout);
					}
				}
			}
		}
	}
}
