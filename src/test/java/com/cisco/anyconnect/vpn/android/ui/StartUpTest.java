/*
 * Drives a first launch from the launcher intent through the EULA and on to a ready main screen.
 * Robolectric records the activities the app starts without running them, so the test launches the
 * EULA from the recorded intent and taps Accept. It then passes the EULA's result back to the main
 * screen by hand. Finally it waits for the progress dialog to close and binds to the host service
 * to check that the native agent reports started.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cisco.android.host.ShadowServiceHost;
import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSNativeServiceState;
import com.cisco.android.nchs.aidl.NCHSNativeServiceStateParcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	@Test
	public void firstRunShowsEulaThenServiceComesUpWithTheAgentStarted() throws Exception {
		Activity main = Screens.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		// The main screen's first started activity is taken to be the EULA, and its intent is kept
		// because receiveResult needs it later.
		Intent eulaIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity eula = Screens.launch(new Intent(eulaIntent));
		Screens.tap(eula, "Accept");
		assertTrue(eula.isFinishing());
		// This stands in for onActivityResult: the same intent lets the main screen's pending
		// request be matched, and the EULA's own result code is passed through.
		shadowOf(main).receiveResult(eulaIntent, shadowOf(eula).getResultCode(), null);

		// The "initializing" progress goes once the service reports ready.
		android.app.Dialog progress = ShadowDialog.getLatestDialog();
		// At most 300 rounds of Screens.idle(100), stopping as soon as the dialog is hidden; the
		// assertion after the loop catches a timeout.
		for (int i = 0; i < 300 && progress.isShowing(); i++) {
			Screens.idle(100);
		}
		assertFalse(progress.isShowing());
		assertTrue(Screens.texts(main).contains("Add new VPN connection"));
		// Calls onBind on the service instance ShadowServiceHost holds and wraps the returned
		// binder with asInterface, without going through bindService.
		INetworkComponentHostService nchs = INetworkComponentHostService.Stub.asInterface(
				ShadowServiceHost.getRunning(NetworkComponentHostService.class)
						.onBind(new Intent(INetworkComponentHostService.class.getName())));
		NCHSNativeServiceStateParcel state = new NCHSNativeServiceStateParcel();
		// The parcel is an out parameter: the call fills it, and the state is read from it
		// afterwards.
		nchs.GetNativeServiceState(main.getPackageName(), "vpnagentd", state);
		assertEquals(NCHSNativeServiceState.STARTED, state.getState());
	}
}
