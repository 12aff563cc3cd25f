/*
 * Connects to a local stub gateway. It clears the BlockUntrustedServers preference so that a
 * banner comes up instead of the certificate warning, continues past that banner, enters a wrong
 * and then a right password, and disconnects from the summary screen. await, login and connected
 * build on ConnectionsTest's stack helpers and are reused by the other connect tests. await drains
 * the application's started-activity queue, so each screen started between calls is either opened
 * or recorded in seen.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static com.cisco.anyconnect.vpn.android.ui.ConnectionsTest.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.stub.Gateway;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectFlowTest {
	/**
	 * Collects visible EditText views depth first, so login can take the first one as the user
	 * name and the second as the password.
	 */
	static List<EditText> edits(View v, List<EditText> out) {
		if (v instanceof EditText && v.getVisibility() == View.VISIBLE) out.add((EditText) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/** Waits for the app to start a screen with the action, logging the others it starts into seen. */
	public static Activity await(String action, List<String> seen) throws Exception {
		// Each empty round calls settle, which idles 300 ms, so the wait covers at least a minute
		// of empty rounds. Non-matching intents are logged with their extras, and messages such as
		// a login failure show up there.
		for (int i = 0; i < 200; i++) {
			Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// settle also pops finished screens, which keeps the stack in step while waiting.
			if (in == null) settle();
			else if (action.equals(in.getAction())) return open(new Intent(in));
			else seen.add(in.getAction() + " " + in.getExtras());
		}
		throw new AssertionError("no " + action + " after " + seen);
	}

	public static Activity login(String user, String password, List<String> seen) throws Exception {
		Activity cred = await("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_INTENT", seen);
		List<EditText> fields = edits(cred.getWindow().getDecorView(), new ArrayList<>());
		fields.get(0).setText(user);
		fields.get(1).setText(password);
		// ok presses the screen's positive button.
		ok(cred);
		return cred;
	}

	/** Connects "Lab" to the gateway as alice/secret past the untrusted-server banner; returns the main screen once connected. */
	public static ListActivity connected(Gateway gateway, List<String> seen) throws Exception {
		// With the preference false, the attempt goes to a banner rather than to the certificate
		// warning that untrustedServerIsBlockedByDefault expects by default.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserPreferences", 0).edit()
				.putBoolean("BlockUntrustedServers", false).commit();
		ListActivity main = ConnectPromptsTest.connect(gateway);
		Screens.tap(await("com.cisco.anyconnect.vpn.android.BANNER_ACTIVITY_SHOW_INTENT", seen), "Continue");
		login("alice", "secret", seen);
		settle();
		// The expected status is the verbose connected string followed by the connection name.
		String connected = main.getString(R.string.connection_state_connected_verbose) + "Lab";
		assertTrue(Screens.texts(main).toString(), Screens.waitForText(main, connected, 20000));
		return main;
	}

	@Test
	public void connectThroughUntrustedServerAndWrongPasswordThenSummaryDisconnect() throws Exception {
		try (Gateway gateway = new Gateway(0, "alice", "secret", null, null, null).start()) {
			RuntimeEnvironment.getApplication().getSharedPreferences("UserPreferences", 0).edit()
					.putBoolean("BlockUntrustedServers", false).commit();
			ListActivity main = ConnectPromptsTest.connect(gateway);
			List<String> seen = new ArrayList<>();
			Screens.tap(await("com.cisco.anyconnect.vpn.android.BANNER_ACTIVITY_SHOW_INTENT", seen), "Continue");

			// After the wrong password, the credentials screen is started again, so the second
			// login finds it through await. The failure text is checked afterwards in seen.
			login("alice", "wrong", seen);
			login("alice", "secret", seen);
			assertTrue(seen.toString(), seen.toString().contains("Login failed."));
			settle();
			String connected = main.getString(R.string.connection_state_connected_verbose) + "Lab";
			assertTrue(Screens.texts(main).toString(), Screens.waitForText(main, connected, 20000));

			// Tapping the connected row opens a screen whose OK button disconnects.
			row(main, position(main.getListView(), "Lab"));
			ok(next());
			settle();
			String off = main.getString(R.string.connection_state_disconnected_verbose) + "Lab";
			assertTrue(Screens.texts(main).toString(), Screens.waitForText(main, off, 20000));
		}
	}
}
