/*
 * Connects to a local gateway whose server certificate is not trusted, opens the certificate
 * summary from the banner, imports the certificate and logs in. It then disconnects and connects
 * again, and checks that neither the banner nor a certificate warning comes up. The seen list
 * collects the screens that await passes through, which is what the final check inspects.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static com.cisco.anyconnect.vpn.android.ui.ConnectFlowTest.await;
import static com.cisco.anyconnect.vpn.android.ui.ConnectFlowTest.login;
import static com.cisco.anyconnect.vpn.android.ui.ConnectionsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.stub.Gateway;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertificateSummaryTest {
	@Test
	public void importedServerCertificateIsTrustedOnTheNextConnect() throws Exception {
		try (Gateway gateway = new Gateway(0, "alice", "secret", null, null, null).start()) {
			// commit writes the preference synchronously, so it is in place before the connect
			// below starts.
			RuntimeEnvironment.getApplication().getSharedPreferences("UserPreferences", 0).edit()
					.putBoolean("BlockUntrustedServers", false).commit();
			ListActivity main = ConnectPromptsTest.connect(gateway);
			List<String> seen = new ArrayList<>();
			Activity banner = await("com.cisco.anyconnect.vpn.android.BANNER_ACTIVITY_SHOW_INTENT", seen);
			// The banner's neutral button leads to the certificate summary.
			banner.findViewById(R.id.buttonbar_view_btn_neutral).performClick();
			String show = "com.cisco.anyconnect.vpn.android.CERTIFICATE_SUMMARY_SHOW_INTENT";
			Activity summary = await(show, seen);
			// The summary has to name the host and the gateway before Import is tapped.
			assertTrue(Screens.texts(summary).toString(), Screens.texts(summary).containsAll(Arrays.asList("localhost", "Test Gateway")));
			Screens.tap(summary, "Import");
			back(summary, banner, new Intent(show));
			login("alice", "secret", seen);
			String connected = main.getString(R.string.connection_state_connected_verbose) + "Lab";
			assertTrue(Screens.texts(main).toString(), Screens.waitForText(main, connected, 20000));
			// The import leaves exactly one file in the server-certificate directory.
			assertEquals(1, new File(main.getFilesDir(), main.getPackageName() + "/data/certs/server").list().length);

			row(main, position(main.getListView(), "Lab"));
			ok(next());
			ConnectPromptsTest.assertDisconnected(main, true);
			// Clearing seen means the check below covers only the second connect.
			seen.clear();
			row(main, position(main.getListView(), "Lab"));
			login("alice", "secret", seen);
			// Neither screen may appear now that the server certificate has been imported.
			assertFalse(seen.toString(), seen.toString().contains("BANNER") || seen.toString().contains("CERT_WARNING"));
			assertTrue(Screens.texts(main).toString(), Screens.waitForText(main, connected, 20000));
		}
	}
}
