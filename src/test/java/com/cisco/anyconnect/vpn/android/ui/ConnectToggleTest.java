/*
 * Checks that the main screen's toggle disconnects and reconnects Lab, and that the connected
 * notification comes and goes with the connection state. ConnectFlowTest.connected makes the first
 * connection. The reconnect asks for credentials again, which login answers.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static com.cisco.anyconnect.vpn.android.ui.ConnectFlowTest.connected;
import static com.cisco.anyconnect.vpn.android.ui.ConnectFlowTest.login;
import static com.cisco.anyconnect.vpn.android.ui.ConnectionsTest.settle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.CompoundButton;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.stub.Gateway;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectToggleTest {
	/** The texts of the status bar notifications, once the host service's delayed post is out. */
	static List<String> notices() {
		// Idles 2 s before reading, so a delayed post is out. Each call waits again, and the
		// assertions below call it twice.
		Screens.idle(2000);
		List<String> out = new ArrayList<>();
		for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			// String.valueOf turns a notification without text into the string null rather than
			// failing.
			out.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		return out;
	}

	@Test
	public void toggleDisconnectsAndReconnectsWithStateNotification() throws Exception {
		try (Gateway gateway = new Gateway(0, "alice", "secret", null, null, null).start()) {
			// Tapping the row chooses "Lab" (the toggle alone asks to choose a connection first).
			List<String> seen = new ArrayList<>();
			ListActivity main = connected(gateway, seen);
			String on = main.getString(R.string.connection_state_connected_verbose) + "Lab";
			// The expected text is the notify_connected string behind a fixed prefix.
			String notice = "AnyConnect: " + main.getString(R.string.notify_connected);
			CompoundButton toggle = main.findViewById(R.id.cb_vpntoggle);
			assertTrue(toggle.isChecked());
			assertTrue(notices().toString(), notices().contains(notice));

			toggle.performClick();
			settle();
			ConnectPromptsTest.assertDisconnected(main, true);
			assertFalse(toggle.isChecked());
			assertFalse(notices().toString(), notices().contains(notice));

			toggle.performClick();
			// Reconnecting prompts for credentials again. The same seen list keeps collecting
			// other screens.
			login("alice", "secret", seen);
			settle();
			assertTrue(Screens.texts(main).toString(), Screens.waitForText(main, on, 20000));
			assertTrue(toggle.isChecked());
			assertTrue(notices().toString(), notices().contains(notice));
		}
	}
}
