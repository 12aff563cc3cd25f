package com.cisco.anyconnect.vpn.android.ui;

import static com.cisco.anyconnect.vpn.android.ui.CertificatesTest.back;
import static com.cisco.anyconnect.vpn.android.ui.CertificatesTest.item;
import static com.cisco.anyconnect.vpn.android.ui.CertificatesTest.next;
import static com.cisco.anyconnect.vpn.android.ui.CertificatesTest.row;
import static com.cisco.anyconnect.vpn.android.ui.CertificatesTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.cisco.android.host.ShadowServiceHost;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.ConnectionType;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.VpnService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
	@Test
	public void importsAProfileFromAFileShowsItsHostsThenDeletesIt() throws Exception {
		// Marks external storage as mounted, so the picker can find the file written below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File f = new File(Environment.getExternalStorageDirectory(), "profile.xml");
		f.getParentFile().mkdirs();
		// A comment line, a name=host line and a bare host line; the checks below show the named
		// line becomes connection Main and the bare one a connection named after its host.
		Files.write(f.toPath(), "# corp\nMain=vpn.example.com\nbackup.example.com\n".getBytes(StandardCharsets.UTF_8));

		Activity profiles = row(CertificatesTest.diagnostics(), "Profiles");
		((View) Screens.find(profiles.getWindow().getDecorView(), "Profile contents").getParent()).performClick();
		assertTrue(Screens.waitForText(profiles, "No profiles on this device.", 5000));
		row(profiles, "Import profile");
		item("From file");
		Activity picker = next(profiles);
		assertTrue(Screens.texts(picker).contains("Choose a profile file to import."));
		row(picker, "profile.xml");
		back(profiles, picker);
		assertTrue(Screens.waitForText(profiles, "# corp\nMain=vpn.example.com\nbackup.example.com\n", 5000));

		// Binds to the running service in-process: onBind gives the local binder and
		// Stub.asInterface wraps it.
		IVpnConnectionList list = IVpnService.Stub.asInterface(ShadowServiceHost.getRunning(VpnService.class)
				.onBind(new Intent(IVpnService.class.getName()))).GetConnectionList();
		assertEquals(ConnectionType.Profile_Imported, list.GetConnection("Main").GetType());
		assertEquals("backup.example.com", list.GetConnection("backup.example.com").GetHost());

		row(profiles, "Delete profile");
		yes();
		assertTrue(Screens.waitForText(profiles, "No profiles on this device.", 5000));
		// Deleting the profile also removes its connections from the service's list.
		assertEquals(null, list.GetConnection("Main"));
	}

	@Test
	public void importsALargeProfileFromAnAddressAndShowsItCutThenOneFromAFileAddress() throws Exception {
		StringBuilder big = new StringBuilder("Far=far.example.com\n");
		// Grows the text past 60000 characters, so it is longer than the 50000 the screen shows.
		while (big.length() < 60000) {
			big.append("# padding padding padding padding\n");
		}
		HttpServer http = Screens.serve("/p/profile.xml", big.toString().getBytes(StandardCharsets.UTF_8));
		try {
			Activity profiles = row(CertificatesTest.diagnostics(), "Profiles");
			row(profiles, "Import profile");
			item("From network");
			android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) d.findViewById(R.id.url)).setText("HTTP://127.0.0.1:" + http.getAddress().getPort() + "/p/profile.xml");
			yes();
			String shown = "(profile truncated)\n\n" + big.substring(0, 50000);
			assertTrue(Screens.waitForText(profiles, shown, 100000)); // the fetch runs in real time

			File f = new File(Files.createTempDirectory("near").toFile(), "profile.xml"); // the name the app shows
			Files.write(f.toPath(), "Near=near.example.com\n".getBytes(StandardCharsets.UTF_8));
			row(profiles, "Import profile");
			item("From network");
			((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.url)).setText("file://" + f.getPath());
			yes();
			assertTrue(Screens.waitForText(profiles, "Near=near.example.com\n", 5000));
			f.delete();
		} finally {
			// Stops the server even when an assertion fails.
			http.stop(0);
		}
	}
}
