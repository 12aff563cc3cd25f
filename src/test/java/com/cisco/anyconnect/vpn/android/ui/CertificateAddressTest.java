package com.cisco.anyconnect.vpn.android.ui;

import static com.cisco.anyconnect.vpn.android.ui.CertificatesTest.back;
import static com.cisco.anyconnect.vpn.android.ui.CertificatesTest.item;
import static com.cisco.anyconnect.vpn.android.ui.CertificatesTest.next;
import static com.cisco.anyconnect.vpn.android.ui.CertificatesTest.row;
import static com.cisco.anyconnect.vpn.android.ui.CertificatesTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.cisco.anyconnect.vpn.android.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CertificateAddressTest {
	@Test
	public void importsAPkcs12FromAnUpperCaseHttpAndAFileAddressAndRefusesTheSystemStore() throws Exception {
		// The temporary file is deleted straight away, so only its unused path remains for pkcs12
		// to write to.
		File p12 = File.createTempFile("net", ".p12");
		p12.delete();
		CertificatesTest.pkcs12(p12, "CN=Net User", 30);
		// The local server answers /c/me.p12 with the file's bytes.
		HttpServer http = Screens.serve("/c/me.p12", Files.readAllBytes(p12.toPath()));
		try {
			Activity certs = row(CertificatesTest.diagnostics(), "Certificates");
			Screens.tap(certs, "Import");
			Activity imp = next(certs);
			item("From system store"); // refused from API 16 on (we run 35)
			assertEquals("This device cannot import from the system store.",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

			// The upper-case "HTTP" checks that the scheme is matched without regard to case.
			for (String url : new String[] {"HTTP://127.0.0.1:" + http.getAddress().getPort() + "/c/me.p12", "file://" + p12.getPath()}) {
				Screens.tap(certs, "Import");
				imp = next(certs);
				item("From network");
				Activity address = next(imp);
				android.view.View v = Screens.find(address.getWindow().getDecorView(), "Certificate address (URL)");
				while (!v.hasOnClickListeners()) v = (android.view.View) v.getParent();
				v.performClick();
				Screens.idle(500);
				((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.anyconnect_edit_text_preference_et_input))
						.setText(url);
				yes();
				address.findViewById(R.id.buttonbar_view_btn_positive).performClick();
				back(imp, address);
				Activity cred = null;
				// This waits up to 100 rounds of 100 ms for the password screen.
				for (int i = 0; i < 100 && (cred = next(imp)) == null; i++) {
					Screens.idle(100); // the fetch runs in real time
				}
				((EditText) cred.findViewById(R.id.et_password)).setText("secret1");
				Screens.tap(cred, "OK");
				for (int i = 0; i < 50 && !imp.isFinishing(); i++) {
					Screens.idle(100);
				}
				// The import screen has to finish with RESULT_OK before the next address is tried.
				assertEquals(Activity.RESULT_OK, shadowOf(imp).getResultCode());
				back(certs, imp);
			}
			// Both imports are of the same subject, so the list only has to show "Net User".
			assertTrue(Screens.waitForText(certs, "Net User", 5000));
		} finally {
			p12.delete();
			http.stop(0);
		}
	}
}
