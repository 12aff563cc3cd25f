/*
 * Places home-screen widgets through Robolectric's AppWidgetManager shadow and taps their views.
 * Each tap is checked by the activity or service action it starts. The widget views follow the
 * tunnel state as a stub gateway connects and disconnects. The last test sends the system
 * connectivity broadcast for an MMS network and expects the warning notification only while a full
 * tunnel is up. Several steps rely on the widgets' static last-known state, which each widget test
 * resets at its start.
 */
package com.cisco.anyconnect.vpn.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.ui.ConnectFlowTest;
import com.cisco.anyconnect.vpn.android.ui.ConnectionActivity;
import com.cisco.anyconnect.vpn.android.ui.Screens;
import com.cisco.anyconnect.vpn.stub.Gateway;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Home-screen widgets as the launcher places and the user taps them; the connectivity broadcast. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * Runs at most 600 rounds. Each round advances the main looper 50 ms of simulated time and
	 * sleeps 5 ms of real time, so background threads can post their updates; it stops as soon as
	 * done holds.
	 */
	private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
	}

	private static String tapFor(Application app, View button) {
		// Clearing first makes getNextStartedService return the service started by this click,
		// whose action is returned.
		shadowOf(app).clearStartedServices();
		button.performClick();
		return shadowOf(app).getNextStartedService().getAction();
	}

	@Test
	public void smallWidgetOpensAppThenFollowsTunnelAndDisconnectsAndConnects() throws Exception {
		// These statics keep the widgets' last known state, so they are reset to make the widgets
		// start from nothing heard.
		SmallWidget.msLastState = null;
		MediumWidget.msLastActiveConnectionName = null;
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget places the widget and getViewFor returns its inflated view, so clicks and
		// text reads work on real views.
		ImageView small = widgets.getViewFor(widgets.createWidget(SmallWidget.class, R.layout.widget_small)).findViewById(R.id.widget_b_connect);
		TextView state = widgets.getViewFor(widgets.createWidget(MediumWidget.class, R.layout.widget_medium)).findViewById(R.id.widget_tv_state);
		small.performClick();
		// Before any tunnel exists, the small button opens the connection screen rather than
		// starting a service action.
		assertEquals(ConnectionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		try (Gateway gateway = new Gateway(0, "alice", "secret", null, null, null).start()) {
			List<String> seen = new ArrayList<>();
			ConnectFlowTest.connected(gateway, seen);
			idleUntil(() -> state.getText().toString().startsWith("Connected - "));
			// The state line carries a time in two-digit groups, for example "Connected -
			// 00:00:03".
			assertTrue(state.getText().toString(), state.getText().toString().matches("Connected - \\d\\d:\\d\\d:\\d\\d"));
			// getCreatedFromResId identifies which drawable resource the button currently shows.
			assertEquals(R.drawable.widget_small_button_conn_xml, shadowOf(small.getDrawable()).getCreatedFromResId());

			assertEquals("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_DISCONNECT", tapFor(app, small));
			idleUntil(() -> "Disconnected".equals(state.getText().toString()));
			assertEquals("Disconnected", state.getText().toString());
			assertEquals(R.drawable.widget_small_button_disc_xml, shadowOf(small.getDrawable()).getCreatedFromResId());
			assertEquals("com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_CONNECT", tapFor(app, small));
			Activity login = ConnectFlowTest.await("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_INTENT", seen);
			// While the login screen is open, the widget shows the in-between state with the
			// change-state drawable.
			assertEquals("Connecting", state.getText().toString());
			assertEquals(R.drawable.widget_small_button_change_state_xml, shadowOf(small.getDrawable()).getCreatedFromResId());
			// The negative button leaves the login, and the widget must then return to
			// Disconnected.
			login.findViewById(R.id.buttonbar_view_btn_negative).performClick();
			idleUntil(() -> "Disconnected".equals(state.getText().toString()));
			assertEquals("Disconnected", state.getText().toString());
		}
	}

	@Test
	public void mediumWidgetOpensAppThenFollowsServiceStateAndConnects() throws Exception {
		MediumWidget.msLastState = null; // a fresh process: nothing heard from the service yet
		MediumWidget.msLastActiveConnectionName = null;
		Application app = RuntimeEnvironment.getApplication();
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MediumWidget.class, R.layout.widget_medium);
		View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
		TextView name = widget.findViewById(R.id.widget_tv_active_conn);
		// Before the service reports anything, the widget only offers to open the app.
		assertEquals("Tap to open AnyConnect", name.getText().toString());
		widget.findViewById(R.id.widget_b_connect).performClick();
		assertEquals(ConnectionActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Placing the widget started VpnService; once up it broadcasts its state and active connection.
		idleUntil(() -> "No connection".equals(name.getText().toString()));
		assertEquals("No connection", name.getText().toString());
		assertEquals("Disconnected", ((TextView) widget.findViewById(R.id.widget_tv_state)).getText().toString());
		widget.findViewById(R.id.widget_b_connect).performClick();
		// Runs the main looper so the toast posted by the tap exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No VPN connection selected.", ShadowToast.getTextOfLatestToast());
	}

	/** The system's connectivity broadcast for a connected MMS network reaches VpnService, which warns on a full tunnel only. */
	@Test
	public void mmsNetworkUpWarnsOnAFullTunnelAndNotOnASplitOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> seen = new ArrayList<>();
		Activity main;
		int port;
		mmsUp(app); // VpnService starts for it and, not connected, sends no warning
		// 3332 is the notification id the warning is looked up under.
		assertNull(shadowOf(nm).getNotification(3332));
		try (Gateway full = new Gateway(0, "alice", "secret", null, null, null, "0.0.0.0/0.0.0.0").start()) {
			main = ConnectFlowTest.connected(full, seen);
			mmsUp(app);
			assertNotNull(shadowOf(nm).getNotification(3332));
			// Cancelling the warning lets the later split-tunnel check see only a new
			// notification.
			nm.cancel(3332);
			main.findViewById(R.id.cb_vpntoggle).performClick();
			assertTrue(Screens.waitForText(main, main.getString(R.string.connection_state_disconnected_verbose) + "Lab", 20000));
			// The port is kept so the second gateway listens at the address the saved connection
			// already points to.
			port = full.port();
		}
		// The same address now serves a split tunnel.
		try (Gateway split = new Gateway(port, "alice", "secret", null, null, null).start()) {
			main.findViewById(R.id.cb_vpntoggle).performClick();
			Screens.tap(ConnectFlowTest.await("com.cisco.anyconnect.vpn.android.BANNER_ACTIVITY_SHOW_INTENT", seen), "Continue");
			ConnectFlowTest.login("alice", "secret", seen);
			assertTrue(Screens.waitForText(main, main.getString(R.string.connection_state_connected_verbose) + "Lab", 20000));
			mmsUp(app);
			assertNull(shadowOf(nm).getNotification(3332));
		}
	}

	/**
	 * Sends a CONNECTIVITY_ACTION whose network info has type 2,
	 * ConnectivityManager.TYPE_MOBILE_MMS, in the connected state. After idling the main looper to
	 * deliver it, the helper asserts that the receiver started VpnService with the MMS action.
	 * Started services are cleared first so the check sees only this broadcast's start.
	 */
	private static void mmsUp(Application app) {
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 2, 0, true, NetworkInfo.State.CONNECTED)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.cisco.anyconnect.vpn.android.service.MMS_INTERFACE_UP", shadowOf(app).getNextStartedService().getAction());
	}
}
