/*
 * Drives the certificate management screens end to end: keytool makes a PKCS#12 file, and the test
 * imports it through the diagnostics menu, file picker and password screen. It then checks the
 * details, deletion, clearing the server store and the read-only system tab. The helpers pass
 * screens along by hand. next launches whatever a screen asked for last and records its intent in
 * STARTED, and back later looks that intent up to deliver the finished screen's result, so a
 * screen must come from next before back can return its result. item, yes and menu each act on the
 * most recent AlertDialog, so they must follow the tap that opened it.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.android.host.ShadowServiceHost;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.service.VpnService;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertificatesTest {
	/** The app's start-up as in StartUpTest, then the diagnostics menu. */
	static Activity diagnostics() throws Exception {
		// Start-up runs first, so the app is past its first screens before the diagnostics screen
		// is launched by its action.
		Activity main = Screens.startAccepted();
		return Screens.launch(new Intent("com.cisco.anyconnect.vpn.android.DIAGNOSTICS_SHOW_INTENT"));
	}

	/** Taps a list row by its text; returns the screen the row starts, if any. */
	static Activity row(Activity a, String text) throws Exception {
		View v = Screens.find(a.getWindow().getDecorView(), text);
		// The failure message lists the screen's texts, so a missing row shows what was there
		// instead.
		assertTrue(text + " not in " + Screens.texts(a), v != null);
		// The view found is the text inside a row layout, so this climbs parents until it reaches
		// the ListView's direct child, which performItemClick and getPositionForView work with.
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		ListView l = (ListView) v.getParent();
		l.performItemClick(v, l.getPositionForView(v), 0);
		// The idle gives the click handler time to start its activity before next reads the queue.
		Screens.idle(500);
		return next(a);
	}

	/** Starts the screen the activity asked for last (null if none). */
	static Activity next(Activity from) throws Exception {
		// getNextStartedActivity takes the intent off the queue, so each started screen is
		// returned by one call only.
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null) {
			return null;
		}
		Activity a = Screens.launch(new Intent(i));
		// The original intent, not the copy, is kept because back passes it to receiveResult,
		// which matches it against the request the starting screen made.
		STARTED.put(a, i);
		return a;
	}

	static final java.util.Map<Activity, Intent> STARTED = new java.util.HashMap<>();

	/** Hands the finished screen's result back to the screen that started it. */
	static void back(Activity from, Activity done) {
		// If done was not opened through next, STARTED has no entry and a null intent is handed
		// over.
		shadowOf(from).receiveResult(STARTED.get(done), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		Screens.idle(1000);
	}

	/**
	 * Clicks the entry of the latest dialog's list whose string form equals text exactly, and
	 * throws AssertionError when no entry matches.
	 */
	static void item(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < d.getListView().getCount(); i++) {
			if (text.equals(d.getListView().getItemAtPosition(i).toString())) {
				shadowOf(d).clickOnItem(i);
				Screens.idle(500);
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	/** Writes a PKCS#12 file with a fresh key "me" for dname, valid for days, under password secret1, made with the JDK's keytool. */
	static void pkcs12(File p12, String dname, int days) throws Exception {
		// Uses keytool from the running JDK. The store and key passwords are both secret1, which
		// the password screen and the later KeyStore.load calls rely on.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "me",
				"-keyalg", "RSA", "-dname", dname, "-validity", String.valueOf(days), "-storetype", "PKCS12",
				"-keystore", p12.getPath(), "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
		// A non-zero exit of keytool stops the test here.
		assertEquals(0, p.waitFor());
	}

	@Test
	public void importsAPasswordProtectedPkcs12FromAFileAndListsIt() throws Exception {
		// Marks external storage as mounted, so the directory the file is written to counts as
		// available to the app.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File p12 = new File(Environment.getExternalStorageDirectory(), "me.p12");
		p12.getParentFile().mkdirs();
		// This certificate is valid for 30 days, unlike the 3-day one made later for the expiry
		// colour check.
		pkcs12(p12, "CN=Test User,O=Acme", 30);

		Activity certs = row(diagnostics(), "Certificates");
		// The empty-list text confirms that nothing was imported before this step.
		assertTrue(Screens.waitForText(certs, "No AnyConnect certificates.", 5000));
		Screens.tap(certs, "Import");
		Activity imp = next(certs);
		item("From file");
		Activity picker = next(imp);
		row(picker, "me.p12");
		back(imp, picker);
		Activity cred = null;
		// The password screen is started only after the importer reacts to the picked file. The
		// loop therefore polls next up to 50 times, with 100 ms idles (about 5 s); if nothing
		// appears, cred stays null.
		for (int i = 0; i < 50 && (cred = next(imp)) == null; i++) {
			Screens.idle(100);
		}
		((EditText) cred.findViewById(com.cisco.anyconnect.vpn.android.R.id.et_password)).setText("secret1");
		Screens.tap(cred, "OK");
		for (int i = 0; i < 50 && !imp.isFinishing(); i++) {
			Screens.idle(100);
		}
		Screens.idle(20000); // past the importer's time-out: the success stands
		assertEquals(Activity.RESULT_OK, shadowOf(imp).getResultCode());
		// The importer returns the certificate's hash as cert_hash, which is used below both to
		// check the details screen and to bind a connection to this certificate.
		byte[] hash = shadowOf(imp).getResultIntent().getByteArrayExtra("cert_hash");
		back(certs, imp);
		assertTrue(Screens.waitForText(certs, "Test User", 5000));

		menu(certs, "Test User", "Details");
		Activity summary = next(certs);
		StringBuilder sha1 = new StringBuilder();
		// Formats the hash as upper-case hex pairs joined by colons, so bytes 0x0A and 0xFF give
		// 0A:FF.
		for (byte b : hash) {
			sha1.append(sha1.length() == 0 ? "" : ":").append(String.format("%02X", b));
		}
		assertTrue(Screens.texts(summary).containsAll(java.util.Arrays.asList("Test User", "Acme", sha1.toString())));

		// Binds to the running VPN service through its AIDL stub and saves a connection named work
		// that selects this certificate manually.
		IVpnConnectionList list = IVpnService.Stub.asInterface(ShadowServiceHost.getRunning(VpnService.class)
				.onBind(new Intent(IVpnService.class.getName()))).GetConnectionList();
		VpnConnection c = list.CreateNew();
		c.SetName("work");
		c.SetHost("vpn.example.com");
		c.SetManualCertAuthMode("Test User", hash);
		list.Save(c);
		menu(certs, "Test User", "Delete");
		yes();
		assertTrue(Screens.waitForText(certs, "No AnyConnect certificates.", 5000));
		// Deleting the certificate moves the connection that used it back to automatic certificate
		// selection.
		assertEquals(CertAuthMode.Automatic, list.GetConnection("work").GetCertAuthMode());

		// A server certificate the engine holds; "Clear all" on the server tab asks, then removes it.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(p12), "secret1".toCharArray());
		File server = new File(certs.getFilesDir(), certs.getPackageName() + "/data/certs/server");
		server.mkdirs();
		// Writes the DER form of the imported certificate into the server store, so that tab lists
		// the same subject, Test User.
		Files.write(new File(server, "AB.der").toPath(), ks.getCertificate("me").getEncoded());
		((android.app.TabActivity) certs).getTabHost().setCurrentTabByTag("server_tab"); // the user picks the tab
		Screens.idle(500);
		assertTrue(Screens.waitForText(certs, "Test User", 5000));
		Screens.tap(certs, "Clear all");
		yes();
		assertTrue(Screens.waitForText(certs, "No server certificates.", 5000));
		// The directory itself stays in place; only its files are removed.
		assertEquals(0, server.list().length);

		// A system certificate is read-only: its menu has no Delete and "Clear all" is off on that tab.
		File system = new File(server.getParentFile(), "system");
		system.mkdirs();
		Files.write(new File(system, "CD.der").toPath(), ks.getCertificate("me").getEncoded());
		// One that expires within the week shows its expiry in the warning colour.
		File soon = new File(p12.getParentFile(), "soon.p12");
		pkcs12(soon, "CN=Soon User", 3);
		// load replaces the key store's previous contents, so the alias me now holds the 3-day
		// certificate.
		ks.load(new FileInputStream(soon), "secret1".toCharArray());
		Files.write(new File(system, "EF.der").toPath(), ks.getCertificate("me").getEncoded());
		((android.app.TabActivity) certs).getTabHost().setCurrentTabByTag("system_tab");
		assertTrue(Screens.waitForText(certs, "Test User", 5000));
		View soonRow = Screens.find(certs.getWindow().getDecorView(), "Soon User");
		// Climbs to the row so that findViewById can reach the row's expiration field.
		while (!(soonRow.getParent() instanceof ListView)) {
			soonRow = (View) soonRow.getParent();
		}
		assertEquals(certs.getResources().getColor(R.color.cert_nearing_invalidity),
				((TextView) soonRow.findViewById(R.id.cert_mgmt_list_cert_expiration)).getCurrentTextColor());
		// On the system tab the Clear all button is disabled.
		assertFalse(certs.findViewById(R.id.cert_management_btn_clear).isEnabled());
		Screens.find(certs.getWindow().getDecorView(), "Test User").performLongClick();
		Screens.idle(200);
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The long-press menu of a system certificate has exactly one item, Details.
		assertEquals(1, menu.getCount());
		assertEquals("Details", menu.getItemAtPosition(0).toString());
	}

	/**
	 * Presses the positive button of the latest dialog to confirm a deletion or clearing.
	 */
	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle(500);
	}

	/**
	 * Long-presses the view that shows the row text, then picks item from the dialog that opens.
	 */
	static void menu(Activity a, String row, String item) {
		Screens.find(a.getWindow().getDecorView(), row).performLongClick();
		Screens.idle(200);
		item(item);
	}
}
