/*
 * Checks how anyconnect: links behave under each RemoteControl mode. The open helper stores the
 * mode, launches the link as a browsable VIEW intent, and waits until the screen finishes or any
 * non-progress alert exists. The tests then read the outcome from the popup activity's text extra,
 * from the alert's message, or from the connection list in the bound VpnService.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.cisco.android.host.ShadowServiceHost;
import com.cisco.anyconnect.vpn.android.service.IServiceStateListener;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.service.VpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Links in the anyconnect: scheme, as a browser hands them over, gated by RemoteControl. */
@RunWith(RobolectricTestRunner.class)
public class UriLinksTest {
	private static Activity open(String mode, String link) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("UserPreferences", 0).edit()
				.putString("RemoteControl", mode).commit();
		Activity a = Screens.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
				.addCategory(Intent.CATEGORY_BROWSABLE));
		// Unlike UriLinksConnectTest.link, any existing non-progress alert ends the wait, whether
		// or not it is showing. The loop runs at most 300 rounds.
		for (int i = 0; i < 300 && !a.isFinishing() && (ShadowAlertDialog.getLatestAlertDialog() == null
				|| ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog); i++) {
			Screens.idle(100);
		}
		return a;
	}

	private static String popupText() {
		// Popups are separate activities, so their text comes from the POPUP_TEXT_KEY extra of the
		// next recorded start.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return i.getStringExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY");
	}

	@Test
	public void createLinkWhenEnabledSavesTheConnection() throws Exception {
		// protocol=ipsec is what makes GetIsIPsecUsed true for the saved connection.
		Activity a = open("Enabled", "anyconnect://create?name=Lab&host=vpn.example.com&protocol=ipsec");
		assertTrue(a.isFinishing());
		assertEquals("Connection created.", popupText());
		IVpnService vpn = IVpnService.Stub.asInterface(ShadowServiceHost.getRunning(VpnService.class)
				.onBind(new Intent(IVpnService.class.getName())));
		VpnConnection conn = vpn.GetConnectionList().GetConnection("Lab");
		assertEquals("vpn.example.com", conn.GetHost());
		assertTrue(conn.GetIsIPsecUsed());
	}

	@Test
	public void disabledShowsErrorWithButtonToSettings() throws Exception {
		open("Disabled", "anyconnect://create?name=Lab&host=vpn.example.com");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("External control is disabled.", shadowOf(d).getMessage().toString());
		// The neutral button of the "disabled" error is the one that leads to the settings screen.
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Screens.idle(100);
		assertEquals("com.cisco.anyconnect.vpn.android.SETTINGS_SHOW_INTENT",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	/** A close link only closes the screen: no prompt, and no report that the action failed. */
	@Test
	public void closeLinkInPromptModeReportsNoFailure() throws Exception {
		Activity a = open("Prompt", "anyconnect://close");
		// A one-element array lets the anonymous listener set the flag from inside its callback.
		final boolean[] ready = {false};
		IVpnService vpn = IVpnService.Stub.asInterface(ShadowServiceHost.getRunning(VpnService.class)
				.onBind(new Intent(IVpnService.class.getName())));
		vpn.RegisterServiceStateListener(new IServiceStateListener.Stub() {
			public void ServiceReadyCB() {
				ready[0] = true;
			}

			public void ServiceShutdownCB(String errorMessage) {
			}
		});
		// Waits until the service reports ready, so a failure report that could only come once the
		// service is up has had its chance. A further idle follows before asserting that no alert
		// exists.
		for (int i = 0; i < 300 && !ready[0]; i++) {
			Screens.idle(100);
		}
		Screens.idle(500);
		assertTrue(a.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void badLinkIsReported() throws Exception {
		// The link has no name parameter, and that is reported as an unreadable link.
		open("Enabled", "anyconnect://create?host=vpn.example.com");
		assertEquals("Could not read the AnyConnect link.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void localizationImportFailureIsReported() throws Exception {
		int port;
		// Opening and then closing a socket on port 0 yields a free port with no listener, so the
		// localization fetch cannot connect.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		open("Enabled", "anyconnect://import?type=Localization&host=127.0.0.1:" + port + "&lang=de");
		assertEquals("Localization import failed.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
