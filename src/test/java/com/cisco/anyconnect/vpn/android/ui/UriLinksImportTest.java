/*
 * Imports a PKCS#12 certificate through an anyconnect: link. The test writes a fresh certificate
 * file and serves it over a local HTTP server. It answers the password screen the import starts,
 * then checks the success popup and the certificate list in the VPN service. A close link, sent
 * after the server has stopped, must simply finish its screen.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.cisco.android.host.ShadowServiceHost;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.VpnService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pkcs12 import link fetches over http, asks the certificate's password, imports; the close link. */
@RunWith(RobolectricTestRunner.class)
public class UriLinksImportTest {
	@Test
	public void pkcs12LinkAsksPasswordAndImportsThenCloseLinkFinishes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File p12 = new File(app.getCacheDir(), "me.p12");
		// Deleting first means the served bytes come from this run's pkcs12 call.
		p12.delete();
		CertificatesTest.pkcs12(p12, "CN=Link User,O=Acme", 30);
		HttpServer http = Screens.serve("/me.p12", Files.readAllBytes(p12.toPath()));
		try {
			Screens.startAccepted(); // the user has started the app: the engine is ready and disconnected
			// Drains earlier started activities, so the polling below sees only what the import
			// link starts.
			while (shadowOf(app).getNextStartedActivity() != null) {
			}
			// Unlike the profile link in UriLinksConnectTest, the uri here is passed without
			// percent-encoding.
			Activity a = link("anyconnect://import?type=pkcs12&uri=http://127.0.0.1:" + http.getAddress().getPort() + "/me.p12");
			Intent ask = null;
			// Polls at most 100 rounds for the password prompt; ask stays null if none appears.
			for (int i = 0; i < 100 && (ask = shadowOf(app).getNextStartedActivity()) == null; i++) {
				Screens.idle(100);
			}
			assertEquals("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_INTENT", ask.getAction());
			Activity cred = Screens.launch(new Intent(ask));
			((EditText) cred.findViewById(R.id.et_password)).setText("secret1");
			Screens.tap(cred, "OK");
			for (int i = 0; i < 100 && !a.isFinishing(); i++) {
				Screens.idle(100);
			}
			assertTrue(a.isFinishing());
			// The popup is the next recorded activity after the password screen.
			Intent popup = shadowOf(app).getNextStartedActivity();
			assertEquals("Certificate imported.", popup.getStringExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY"));
			IVpnService vpn = IVpnService.Stub.asInterface(ShadowServiceHost.getRunning(VpnService.class)
					.onBind(new Intent(IVpnService.class.getName())));
			// The subject short name expected here is the CN value of the subject passed to
			// pkcs12.
			assertEquals("Link User", vpn.EnumerateCertificates(0).get(0).getSubjectShortName());
		} finally {
			http.stop(0);
		}
		// Runs after the finally block has stopped the server: a close link needs no fetch.
		assertTrue(link("anyconnect://close").isFinishing());
	}

	/**
	 * Always uses Enabled mode and idles a fixed 500 instead of polling; the caller's loops do the
	 * waiting for the import.
	 */
	private static Activity link(String link) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("UserPreferences", 0).edit()
				.putString("RemoteControl", "Enabled").commit();
		Activity a = Screens.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE));
		Screens.idle(500);
		return a;
	}
}
