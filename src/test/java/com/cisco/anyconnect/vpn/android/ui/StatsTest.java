/*
 * Covers two paths. In the first, a declined EULA ends the app without storing acceptance. In the
 * second, a live connection to a local stub gateway shows in the statistics list and its details
 * screen. Rows are read as label/value pairs from Screens.texts, where a value is the entry after
 * its label. Copy actions go through the context menu dialog and are checked on the clipboard. The
 * last part disconnects and opens the statistics again to see the ended state.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static com.cisco.anyconnect.vpn.android.ui.ConnectFlowTest.*;
import static com.cisco.anyconnect.vpn.android.ui.ConnectionsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.text.ClipboardManager;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.stub.Gateway;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {
	@Test
	public void decliningTheEulaEndsTheAppWithoutStoringAcceptance() throws Exception {
		// Empties the shared STACK from the statically imported helpers, so screens from another
		// test are not taken as this run's screens.
		STACK.clear();
		Activity main = open(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		Intent eulaIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity eula = open(new Intent(eulaIntent));
		Screens.tap(eula, "Decline");
		assertTrue(eula.isFinishing());
		// Once the EULA result is back at the main screen, the main screen must finish as well: a
		// declined EULA closes the app.
		back(eula, main, eulaIntent);
		assertTrue(main.isFinishing());
		// Reading with a false default means the check passes whether the "eula" key is absent or
		// false.
		assertFalse(main.getSharedPreferences("UserPreferences", 0).getBoolean("eula", false));
	}

	@Test
	public void connectedStatsShowFiguresDetailsRoutesAndCopyARow() throws Exception {
		// The first argument is the port; here it is 0, and the real port is read back with
		// port(). Try-with-resources closes the gateway even when an assertion fails.
		try (Gateway gateway = new Gateway(0, "alice", "secret", null, null, null).start()) {
			ListActivity main = connected(gateway, new ArrayList<>());

			// Menu item 0 opens the statistics list, and next() returns that newly started screen.
			shadowOf(main).clickMenuItem(0);
			ListActivity stats = (ListActivity) next();
			ListView lv = stats.getListView();
			// Makes the ListView create its rows without a layout pass, so both Screens.texts and
			// getChildAt have rows to work on.
			shadowOf(lv).populateItems();
			List<String> shown = Screens.texts(stats);
			String server = "127.0.0.1:" + gateway.port();
			assertTrue(shown.toString(), shown.containsAll(List.of("Server", server, "Client address", "Bytes sent")));
			// The value follows its label, so the entry after "Client address" must be an address
			// such as 10.10.0.5.
			assertTrue(shown.toString(), shown.get(shown.indexOf("Client address") + 1).startsWith("10.10.0."));
			// Only a positive count without leading zeros passes: "1532" matches, while "0" and ""
			// do not.
			assertTrue(shown.toString(), shown.get(shown.indexOf("Bytes sent") + 1).matches("[1-9][0-9]*"));

			assertTrue(lv.showContextMenuForChild(lv.getChildAt(1))); // the Server row
			// Lets the context menu dialog appear before the test picks from its list.
			Screens.idle(300);
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // Copy
			Screens.idle(300);
			ClipboardManager clip = (ClipboardManager) stats.getSystemService(Activity.CLIPBOARD_SERVICE);
			assertEquals("Server " + server, String.valueOf(clip.getText()));

			Screens.tap(stats, "Details");
			Activity details = next();
			shown = Screens.texts(details);
			// Routes appear as network and mask joined by " / ".
			assertTrue(shown.toString(), shown.containsAll(List.of("10.10.0.0 / 255.255.255.0", "Protocol", "TLS", "Split Include")));
			TextView route = details.findViewById(R.id.secure_route_tv_info_text);
			assertTrue(route.showContextMenu()); // a route row copies its route
			Screens.idle(300);
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
			Screens.idle(300);
			assertFalse(details.isFinishing());
			assertEquals(route.getText().toString(), String.valueOf(clip.getText()));
			// The control frames grow with each keep-alive (every 5 s); the screen follows the live stats.
			String frames = shown.get(shown.lastIndexOf("Sent") + 1);
			// At most 120 rounds, each with a real 100 ms sleep and an idle. That gives the
			// gateway about 12 s of wall-clock time, more than two keep-alive periods. The screen
			// text is re-read each round until the count changes.
			for (int i = 0; i < 120 && frames.equals(shown.get(shown.lastIndexOf("Sent") + 1)); i++) {
				Thread.sleep(100);
				Screens.idle(100);
				shown = Screens.texts(details);
			}
			assertFalse(shown.toString(), frames.equals(shown.get(shown.lastIndexOf("Sent") + 1)));

			// Disconnected: the statistics show the ended tunnel, not "Connected".
			main.findViewById(R.id.cb_vpntoggle).performClick();
			// The statistics are reopened only after settle(), so the new screen reflects the
			// tunnel after it has gone down.
			settle();
			shadowOf(main).clickMenuItem(0);
			stats = (ListActivity) next();
			shadowOf(stats.getListView()).populateItems();
			shown = Screens.texts(stats);
			assertEquals(shown.toString(), "Disconnected", shown.get(shown.indexOf("Status") + 1));
		}
	}
}
