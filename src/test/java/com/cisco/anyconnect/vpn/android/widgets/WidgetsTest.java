package com.cisco.anyconnect.vpn.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cisco.android.host.ShadowServiceHost;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.VpnService;
import com.cisco.anyconnect.vpn.android.ui.ConnectionActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** J15 and J16: home-screen widgets as the launcher places and the user taps them; the connectivity broadcast. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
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
		assertEquals("Tap to open AnyConnect", name.getText().toString());
		widget.findViewById(R.id.widget_b_connect).performClick();
		assertEquals(ConnectionActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Placing the widget started VpnService; once up it broadcasts its state and active connection.
		idleUntil(() -> "No connection".equals(name.getText().toString()));
		assertEquals("No connection", name.getText().toString());
		assertEquals("Disconnected", ((TextView) widget.findViewById(R.id.widget_tv_state)).getText().toString());
		widget.findViewById(R.id.widget_b_connect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No VPN connection selected.", ShadowToast.getTextOfLatestToast());
	}

	/** J16: the system's connectivity broadcast for a connected MMS network reaches VpnService. */
	@Test
	public void mmsNetworkUpStartsVpnServiceWithMmsInterfaceUp() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 2, 0, true, NetworkInfo.State.CONNECTED)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.cisco.anyconnect.vpn.android.service.MMS_INTERFACE_UP", shadowOf(app).getNextStartedService().getAction());
		assertNotNull(ShadowServiceHost.getRunning(VpnService.class));
		// Not connected yet, so the service handles it by sending no MMS notice (rather than failing).
		assertTrue(ShadowLog.getLogsForTag("vpnandroid").stream().anyMatch(l -> l.msg.contains("MMS notification not sent")));
	}
}
