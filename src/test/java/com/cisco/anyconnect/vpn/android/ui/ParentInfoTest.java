/*
 * Acts as an outside caller that handles the connect prompts: each banner or login screen the app
 * asks for is opened here with a ParentInfo naming a service or activity in the caller's package.
 * Accepted banners and submitted logins must each send exactly one intent to the named component.
 * Cancelling the login must send none and leave the app disconnected. toCaller gathers the started
 * activities and services aimed at the caller and clears what it has looked at, so each check sees
 * only what was sent since the one before.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static com.cisco.anyconnect.vpn.android.ui.ConnectFlowTest.edits;
import static com.cisco.anyconnect.vpn.android.ui.ConnectPromptsTest.assertDisconnected;
import static com.cisco.anyconnect.vpn.android.ui.ConnectionsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.ServiceInfo;
import android.widget.EditText;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.ConnectPromptInfoParcel;
import com.cisco.anyconnect.vpn.android.service.VpnActivityGlobals;
import com.cisco.anyconnect.vpn.jni.PromptEntry;
import com.cisco.anyconnect.vpn.stub.Gateway;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An outside caller handling the connect prompts opens the banner / login screens itself (with the
 * app's own prompt extras) and adds its ParentInfo; the app never forwards one.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentInfoTest {
	static final String PKG = "com.example.caller";

	/**
	 * Names a component in the caller's package, so parent(info, "Svc") yields
	 * com.example.caller.Svc; returns the same object for chaining.
	 */
	static <T extends PackageItemInfo> T parent(T info, String cls) {
		info.packageName = PKG;
		info.name = PKG + "." + cls;
		return info;
	}

	/** Opens the prompt screen the app starts for action, as the caller would with its ParentInfo; other started screens go to seen. */
	static Activity prompt(String action, PackageItemInfo parentInfo, List<Intent> seen) throws Exception {
		// Polls up to 200 times: an empty queue is settled, the matching action is opened as a
		// copy carrying ParentInfo, and any other started screen is kept in seen for toCaller.
		for (int i = 0; i < 200; i++) {
			Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (in == null) settle();
			else if (action.equals(in.getAction())) return open(new Intent(in).putExtra("ParentInfo", (android.os.Parcelable) parentInfo));
			else seen.add(in);
		}
		throw new AssertionError("no " + action);
	}

	/** Intents sent to the caller's package (services started, plus the screens in seen). */
	static List<Intent> toCaller(List<Intent> seen) {
		List<Intent> out = new ArrayList<>();
		// Started services are drained into seen first, since results for a ServiceInfo parent
		// arrive as started services.
		for (Intent in; (in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) seen.add(in);
		for (Intent in : seen) if (in.getComponent() != null && PKG.equals(in.getComponent().getPackageName())) out.add(in);
		seen.clear();
		return out;
	}

	/** The one intent sent to the caller since the last look: its action and class. */
	static Intent sentOnce(List<Intent> seen, String action, String cls) {
		List<Intent> sent = toCaller(seen);
		assertEquals(sent.toString(), 1, sent.size());
		assertEquals(action, sent.get(0).getAction());
		// cls includes the leading dot, so ".Svc" matches the name parent builds from "Svc".
		assertEquals(new ComponentName(PKG, PKG + cls), sent.get(0).getComponent());
		return sent.get(0);
	}

	@Test
	public void acceptedBannersAndSubmittedLoginNotifyTheParentCancelDoesNot() throws Exception {
		try (Gateway gateway = new Gateway(0, "alice", "secret", "Authorized use only", null, null).start()) {
			RuntimeEnvironment.getApplication().getSharedPreferences("UserPreferences", 0).edit()
					.putBoolean("BlockUntrustedServers", false).commit();
			ListActivity main = ConnectPromptsTest.connect(gateway);
			List<Intent> seen = new ArrayList<>();
			// Drains what the connect step already started, so none of it counts against the first
			// banner.
			toCaller(seen);

			Screens.tap(prompt(VpnActivityGlobals.BANNER_ACTIVITY_SHOW_INTENT, parent(new ServiceInfo(), "Svc"), seen), "Continue");
			// Accepting the banner for a service parent sends one result to .Svc, and it carries a
			// certificate.
			assertNotNull(sentOnce(seen, VpnActivityGlobals.BANNER_RESULT_BANNER_ACCEPTED_INTENT, ".Svc")
					.getParcelableExtra(VpnActivityGlobals.BANNER_RESULT_BANNER_ACCEPTED_KEY_CERT));

			Activity banner = prompt(VpnActivityGlobals.BANNER_ACTIVITY_SHOW_INTENT, parent(new ActivityInfo(), "Act"), seen);
			assertTrue(Screens.texts(banner).toString(), Screens.texts(banner).contains("Authorized use only"));
			ok(banner);
			Activity cred = prompt(VpnActivityGlobals.AUTHENTICATION_SHOW_INTENT, parent(new ServiceInfo(), "Svc"), seen);
			// The second banner's result goes to the activity parent .Act and carries no
			// certificate extra.
			assertNull(sentOnce(seen, VpnActivityGlobals.BANNER_RESULT_BANNER_ACCEPTED_INTENT, ".Act")
					.getParcelableExtra(VpnActivityGlobals.BANNER_RESULT_BANNER_ACCEPTED_KEY_CERT));

			// edits collects the text fields in view order; the first is filled as user name and
			// the second as password.
			List<EditText> fields = edits(cred.getWindow().getDecorView(), new ArrayList<>());
			fields.get(0).setText("alice");
			fields.get(1).setText("wrong");
			ok(cred);
			// The wrong password brings the login prompt back, and the submitted entries were sent
			// to .Svc.
			cred = prompt(VpnActivityGlobals.AUTHENTICATION_SHOW_INTENT, parent(new ActivityInfo(), "Act"), seen);
			ConnectPromptInfoParcel prompts = sentOnce(seen, VpnActivityGlobals.AUTHENTICATION_RESULT_INTENT, ".Svc")
					.getParcelableExtra(VpnActivityGlobals.AUTHENTICATION_RESULT_USER_PROMPTS);
			StringBuilder values = new StringBuilder();
			for (PromptEntry e : prompts.entries) values.append(e.name).append('=').append(e.value).append(' ');
			assertTrue(values.toString(), values.toString().contains("=alice ") && values.toString().contains("=wrong "));

			cred.findViewById(R.id.buttonbar_view_btn_negative).performClick();
			settle();
			assertDisconnected(main, true);
			// Cancelling sends nothing to the caller.
			assertEquals(0, toCaller(seen).size());
		}
	}
}
