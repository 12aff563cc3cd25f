/*
 * Follows anyconnect: links from their arrival as a browser intent through to their effect. The
 * static link helper stores the RemoteControl mode first, then opens the link screen and waits
 * until it finishes or asks a question. A prompted connect link is answered "yes", and the connect
 * intent it starts is handed to the top screen. The test then passes the banner and expects the
 * connection, the onsuccess page and no login screen, because the prefilled credentials answer the
 * login. A disconnect link and a profile import link, fetched from a local HTTP server, complete
 * the checks.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static com.cisco.anyconnect.vpn.android.ui.ConnectionsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;

import com.cisco.android.host.ShadowServiceHost;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.VpnService;
import com.cisco.anyconnect.vpn.stub.Gateway;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Connect, disconnect and profile-import links of the anyconnect: scheme. */
@RunWith(RobolectricTestRunner.class)
public class UriLinksConnectTest {
	/** Hands the link over as a browser does, and waits till it finishes or asks something. */
	static Activity link(String mode, String link) throws Exception {
		// commit() writes the preference synchronously, so the link screen reads the new mode as
		// soon as it starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserPreferences", 0).edit()
				.putString("RemoteControl", mode).commit();
		Activity a = open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE));
		// A ProgressDialog is also an AlertDialog, so it is skipped explicitly. Otherwise a busy
		// spinner would end the wait as if the screen had asked something. The loop runs at most
		// 300 rounds.
		for (int i = 0; i < 300 && !a.isFinishing() && (ShadowAlertDialog.getLatestAlertDialog() == null
				|| !ShadowAlertDialog.getLatestAlertDialog().isShowing()
				|| ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog); i++) {
			Screens.idle(100);
		}
		// The screen is returned whether it finished or is waiting on a question; each caller
		// checks which case happened.
		return a;
	}

	@Test
	public void promptedConnectLinkWithPrefillConnectsFollowsOnSuccessThenDisconnectLink() throws Exception {
		try (Gateway gateway = new Gateway(0, "alice", "secret", null, null, null).start()) {
			RuntimeEnvironment.getApplication().getSharedPreferences("UserPreferences", 0).edit()
					.putBoolean("BlockUntrustedServers", false).commit();
			ListActivity main = start();
			String host = "127.0.0.1:" + gateway.port();
			link("Prompt", "anyconnect://connect?host=" + host + "&prefill_username=alice"
					+ "&prefill_password=secret&onsuccess=https%3A%2F%2Fexample.com%2Fok");
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Create a connection to " + host + " and connect? Allow?", popup());
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Screens.idle(500);
			// Robolectric only records the connect intent the positive answer starts, so the test
			// delivers it to the top screen by hand.
			Intent connect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals("com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_ACTION_CONNECT_INTENT", connect.getAction());
			settle();
			STACK.peek().newIntent(connect); // single top: the list screen gets the link's connect
			// seen gathers the actions await passes while waiting; it is added to the list
			// searched for a login screen.
			List<String> seen = new ArrayList<>();
			Screens.tap(ConnectFlowTest.await("com.cisco.anyconnect.vpn.android.BANNER_ACTIVITY_SHOW_INTENT", seen), "Continue");
			settle();
			String connected = main.getString(R.string.connection_state_connected_verbose) + host;
			assertTrue(Screens.texts(main).toString(), Screens.waitForText(main, connected, 20000));
			List<String> started = new ArrayList<>();
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				started.add(i.getAction() + " " + i.getDataString());
			}
			assertTrue(started.toString(), started.contains(Intent.ACTION_VIEW + " https://example.com/ok"));
			started.addAll(seen); // the prefilled credentials answered the login: no login screen
			assertFalse(started.toString(), started.toString().contains("AUTHENTICATION_SHOW_INTENT"));

			// In Enabled mode the disconnect link acts without asking, so the screen finishes
			// straight away.
			assertTrue(link("Enabled", "anyconnect://disconnect").isFinishing());
			settle();
			String off = main.getString(R.string.connection_state_disconnected_verbose) + host;
			assertTrue(Screens.texts(main).toString(), Screens.waitForText(main, off, 20000));
		}
	}

	@Test
	public void profileImportLinkFetchesProfileOverHttpAndListsItsHost() throws Exception {
		// Clears the shared screen stack so this test starts from no open screens.
		STACK.clear();
		// The profile body maps the name Lab to its host, which is checked later in the saved
		// connection list.
		HttpServer http = Screens.serve("/lab.xml", "Lab=vpn.lab.example.com\n".getBytes("UTF-8"));
		try {
			Activity a = link("Enabled", "anyconnect://import?type=profile&uri=http%3A%2F%2F127.0.0.1%3A"
					+ http.getAddress().getPort() + "%2Flab.xml");
			assertTrue(a.isFinishing());
			assertEquals("Profile imported.", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
					.getStringExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY"));
			IVpnService vpn = IVpnService.Stub.asInterface(ShadowServiceHost.getRunning(VpnService.class)
					.onBind(new Intent(IVpnService.class.getName())));
			assertEquals("vpn.lab.example.com", vpn.GetConnectionList().GetConnection("Lab").GetHost());
		} finally {
			// Stopping with a delay of 0 closes the server at once, and the finally block runs
			// even when an assertion fails.
			http.stop(0);
		}
	}
}
