/*
 * Runs under the de qualifier. It checks that a translation table imported from the stub gateway
 * changes the diagnostics screens, and that restoring the default brings English back. The gateway
 * serves a two-entry properties table for de. trust first writes the gateway's certificate into
 * the service's server store. After each language change the localization screen finishes. The
 * test then launches the intent the app queued and waits for the new text.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.android.host.ShadowServiceHost;
import com.cisco.anyconnect.vpn.android.service.VpnService;
import com.cisco.anyconnect.vpn.stub.Gateway;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class LocalizationTest {
	/** Start-up as the user does it (StartUpTest), then the diagnostics menu by its action. */
	static Activity diagnostics() throws Exception {
		Activity main = Screens.startAccepted();
		return Screens.launch(new Intent("com.cisco.anyconnect.vpn.android.DIAGNOSTICS_SHOW_INTENT"));
	}

	/** Taps the list row showing the text; returns the intent the tap started, if any. */
	static Intent pick(Activity a, String text) {
		ListView list = ((ListActivity) a).getListView();
		// Only rows that currently have views are searched. The child index is passed as the
		// position, which holds while the list starts at its first row.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Screens.find(list.getChildAt(i), text) != null) {
				list.performItemClick(list.getChildAt(i), i, i);
				Screens.idle(500);
				// Returns null when the tap started nothing. The restore step ignores the result
				// and reads the dialog instead.
				return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
		}
		throw new AssertionError("no row \"" + text + "\": " + Screens.texts(a));
	}

	/** Types a value into the edit-text preference with the title. */
	static void enter(Activity a, String title, String value) {
		View v = Screens.find(a.getWindow().getDecorView(), title);
		// Climbs from the title text to the preference view, whose click opens the edit dialog.
		while (!(v instanceof com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectPreference)) {
			v = (View) v.getParent();
		}
		v.performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(com.cisco.anyconnect.vpn.android.R.id.anyconnect_edit_text_preference_et_input))
				.setText(value);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle(200);
	}

	@Test
	public void importFromGatewayTranslatesThenRestoreGoesBackToEnglish() throws Exception {
		File table = File.createTempFile("l10n", ".properties");
		// The table maps two English strings to German, written as UTF-8.
		Files.write(table.toPath(), "Import localization=Sprache importieren\nYes=Ja\n".getBytes(StandardCharsets.UTF_8));
		try (Gateway gateway = new Gateway(0, "u", "p", null, null, Map.of("de", table)).start()) {
			Activity diag = diagnostics();
			trust(gateway.port());
			Intent open = pick(diag, "Localization");
			Activity l10n = Screens.launch(new Intent(open));
			assertTrue(Screens.waitForText(l10n, "Active", 5000));
			List<String> t = Screens.texts(l10n);
			// Screen texts come in order, so the text after en shows that English is active before
			// the import.
			assertEquals("Active", t.get(t.indexOf("en") + 1));

			Intent ask = pick(l10n, "Import localization");
			Activity form = Screens.launch(new Intent(ask));
			enter(form, "Server address", "127.0.0.1:" + gateway.port());
			Screens.tap(form, "OK");
			// Submitting without a language code shows a toast and does not finish the form.
			assertEquals("Enter a language code.", ShadowToast.getTextOfLatestToast());
			enter(form, "Language code", "de");
			Screens.tap(form, "OK");
			// Hands the form's result to the localization screen, which starts the import.
			shadowOf(l10n).receiveResult(ask, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
			for (int i = 0; i < 50 && !l10n.isFinishing(); i++) {
				Screens.idle(100);
			}
			// Restarted through ActivityChangeListener, now in German.
			Activity again = Screens.launch(new Intent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
			assertTrue(Screens.waitForText(again, "Sprache importieren", 5000));

			pick(again, "Restore default localization");
			AlertDialog sure = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			// The table's Yes entry shows on the confirmation button.
			assertEquals("Ja", sure.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			for (int i = 0; i < 50 && !again.isFinishing(); i++) {
				Screens.idle(100);
			}
			// After the restore, the queued restart intent opens the screen in English again.
			Activity english = Screens.launch(new Intent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
			assertTrue(Screens.waitForText(english, "Import localization", 5000));
		}
	}

	/** Puts the gateway's certificate in the engine's server store, as an import of it would. */
	private static void trust(int port) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		// The trust manager accepts any chain, so the handshake completes and the server's
		// certificate can be read.
		ctx.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String t) {}
			public void checkServerTrusted(X509Certificate[] c, String t) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		}}, null);
		byte[] der;
		try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port)) {
			// The first peer certificate is the server's own certificate.
			der = s.getSession().getPeerCertificates()[0].getEncoded();
		}
		StringBuilder hex = new StringBuilder();
		// The file name is the upper-case hex SHA-1 of the DER bytes with no separators. For
		// example, digest bytes 0x0A and 0xFF give 0AFF.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(der)) {
			hex.append(String.format("%02X", b));
		}
		// Reads the running service's private fields through reflection to find its native data
		// directory.
		Object deps = field(ShadowServiceHost.getRunning(VpnService.class), "mDependencyMgr");
		File dir = new File((String) field(deps, "mNativeComponentDataDir"), "certs/server");
		dir.mkdirs();
		Files.write(new File(dir, hex + ".der").toPath(), der);
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField only sees fields declared on the object's own class, so a field
		// inherited from a superclass throws NoSuchFieldException.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
