package com.cisco.anyconnect.vpn.android.service.helpers.uri;

import android.content.DialogInterface;
import android.content.Intent;

import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IPromptHandler;

import java.util.Map;

/** Callbacks from the import helpers to the activity that runs the import. */
public interface IImportOperationCB {
	public void ImportStartCB(String message);

	public void ImportEndCB(boolean success, String message, Map<String, Object> payload);

	public boolean RegisterPromptHandler(IPromptHandler handler);

	public boolean UnregisterPromptHandler();

	public boolean RegisterCertificateListener(ICertificateListener listener);

	public boolean UnregisterCertificateListener(ICertificateListener listener);

	/** Starts the intent as a service if service is true, otherwise as an activity */
	public void LaunchActivityOrService(Intent intent, boolean service);

	public void ImportAlertCB(String alertText, DialogInterface.OnClickListener positive,
			DialogInterface.OnClickListener negative);
}
