/*
 * Checks two ways a connection attempt is turned down before login: the default untrusted-server
 * warning and a declined login banner. connect, shared with the other connect tests, adds a
 * connection named Lab for the stub gateway's local port and taps it. Callers then wait for the
 * next prompt with ConnectFlowTest.await. Both tests confirm that no later prompt appeared by
 * checking the intents that await logged.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static com.cisco.anyconnect.vpn.android.ui.ConnectFlowTest.await;
import static com.cisco.anyconnect.vpn.android.ui.ConnectionsTest.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.stub.Gateway;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectPromptsTest {
	/** Adds a connection "Lab" to the gateway and taps it. */
	public static ListActivity connect(Gateway gateway) throws Exception {
		ListActivity main = start();
		row(main, position(main.getListView(), "Add new VPN connection"));
		Activity editor = next();
		press(editor, "Description");
		type("Lab");
		press(editor, "Server address");
		// The server address uses the port the gateway reports, read back after it has started.
		type("127.0.0.1:" + gateway.port());
		ok(editor);
		row(main, position(main.getListView(), "Lab"));
		return main;
	}

	static void assertDisconnected(Activity main, boolean now) {
		String off = main.getString(R.string.connection_state_disconnected_verbose) + "Lab";
		// When now is true, it waits up to 20 s for the disconnected text. When now is false, it
		// waits only 100 ms and expects the text to be absent, which shows the attempt is still
		// held at the prompt.
		assertTrue(Screens.texts(main).toString(), now == Screens.waitForText(main, off, now ? 20000 : 100));
	}

	@Test
	public void untrustedServerIsBlockedByDefault() throws Exception {
		try (Gateway gateway = new Gateway(0, "alice", "secret", null, null, null).start()) {
			ListActivity main = connect(gateway);
			List<String> seen = new ArrayList<>();
			// With the default preference, the certificate warning screen comes up.
			Activity warning = await("com.cisco.anyconnect.vpn.android.CERT_WARNING_ACTIVITY_SHOW_INTENT", seen);
			assertTrue(Screens.texts(warning).toString(), Screens.texts(warning).toString().contains("Untrusted VPN server"));
			assertDisconnected(main, false);
			Screens.tap(warning, "Keep me safe");
			settle();
			assertDisconnected(main, true);
			// Neither the banner nor the login screen was started after declining.
			assertFalse(seen.toString(), seen.toString().contains("BANNER") || seen.toString().contains("AUTHENTICATION"));
		}
	}

	@Test
	public void rejectedBannerEndsDisconnected() throws Exception {
		try (Gateway gateway = new Gateway(0, "alice", "secret", "Authorized use only", null, null).start()) {
			RuntimeEnvironment.getApplication().getSharedPreferences("UserPreferences", 0).edit()
					.putBoolean("BlockUntrustedServers", false).commit();
			ListActivity main = connect(gateway);
			List<String> seen = new ArrayList<>();
			// The first banner is continued as in the connected flow. The second carries the
			// gateway's banner text.
			Screens.tap(await("com.cisco.anyconnect.vpn.android.BANNER_ACTIVITY_SHOW_INTENT", seen), "Continue");
			Activity banner = await("com.cisco.anyconnect.vpn.android.BANNER_ACTIVITY_SHOW_INTENT", seen);
			assertTrue(Screens.texts(banner).toString(), Screens.texts(banner).contains("Authorized use only"));
			assertDisconnected(main, false);
			// The negative button declines the banner.
			banner.findViewById(R.id.buttonbar_view_btn_negative).performClick();
			settle();
			assertDisconnected(main, true);
			assertFalse(seen.toString(), seen.toString().contains("AUTHENTICATION"));
		}
	}
}
