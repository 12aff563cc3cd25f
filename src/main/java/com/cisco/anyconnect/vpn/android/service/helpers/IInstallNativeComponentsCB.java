/*
 * Receives a message when a native component install starts and its ReturnCode when it ends.
 */
package com.cisco.anyconnect.vpn.android.service.helpers;

/** Progress callbacks of NativeComponentInstaller. */
public interface IInstallNativeComponentsCB {
	public void InstallStartCB(String message);

	public void InstallEndCB(NativeComponentInstaller.ReturnCode result);
}
