/*
 * Drives the VPN-builder and socket requests of the NCSS server through NativeClient and checks
 * what the VPN builder and the protect shadow recorded. PREPARE runs on its own thread, because it
 * waits for consent while the test pumps the main looper, answers the proxy activity's consent
 * request, and turns off further prompts. The builder requests then go out in order, followed by
 * PROTECT with and without a descriptor, and two socket-creation requests that each return one
 * descriptor.
 */
package com.cisco.android.nchs.support;

import static com.cisco.android.nchs.client.NativeClient.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import com.cisco.android.host.ShadowVpnBuilder;
import com.cisco.android.host.ShadowVpnProtect;
import com.cisco.android.nchs.NCHSProxyActivity;
import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.client.NativeClient;
import com.cisco.android.nchs.client.NativeClient.Frame;

import java.io.FileDescriptor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/** The native component's VPN-builder NCSS requests, carried out by the in-app ICSSupportService. */
@RunWith(RobolectricTestRunner.class)
public class VpnBuilderRequestsTest {
	/**
	 * Request codes as the NCSS server numbers them; NativeClient does not name them.
	 */
	private static final int ADD_ADDRESS = 12, ADD_DNS = 13, ADD_ROUTE = 14, ESTABLISH = 16, PREPARE = 17,
			SET_MTU = 18, SET_SESSION = 19, PROTECT = 20, CREATE_STREAM_SOCKET = 26, CREATE_DATAGRAM_SOCKET = 27;
	private final ServiceController<NetworkComponentHostService> host =
			Robolectric.buildService(NetworkComponentHostService.class).create();

	@After
	public void stop() {
		host.destroy();
	}

	@Test
	public void builderRequestsAfterConsentEstablishTheTunnel() throws Exception {
		try (NativeClient c = new NativeClient(NCSS)) {
			// The consent dialog is the system's: the user accepts it once, after which prepare() is null.
			FutureTask<Frame> prepare = new FutureTask<>(() -> c.call(PREPARE));
			new Thread(prepare).start();
			Intent proxy;
			while ((proxy = shadowOf(host.get().getApplication()).getNextStartedActivity()) == null) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(5);
			}
			// The proxy activity is built from the intent the service started; it starts the
			// consent activity for a result, and feeding RESULT_OK back answers it.
			NCHSProxyActivity a = Robolectric.buildActivity(NCHSProxyActivity.class, proxy).setup().get();
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
			// Later VpnService.prepare calls then report that consent is already given, so no
			// second prompt appears.
			ShadowVpnService.setPrepareResult(null);
			ShadowLooper.idleMainLooper();
			// The timeout makes a missed consent fail the test instead of hanging it.
			assertEquals(COMPLETED, prepare.get(20, TimeUnit.SECONDS).code);
			assertEquals(COMPLETED, c.call(ADD_ADDRESS, "10.8.0.2", 24).code);
			assertEquals(COMPLETED, c.call(ADD_ROUTE, "10.0.0.0", 8).code);
			assertEquals(COMPLETED, c.call(ADD_DNS, "10.8.0.1").code);
			assertEquals(COMPLETED, c.call(SET_MTU, 1400).code);
			assertEquals(COMPLETED, c.call(SET_SESSION, "vpn.example").code);
			assertEquals(COMPLETED, c.call(ESTABLISH).code);
			// The shadow builder records each call in the order received, so this string checks
			// both the arguments and the order of the requests above.
			assertEquals("address 10.8.0.2/24;route 10.0.0.0/8;dns 10.8.0.1;mtu 1400;session vpn.example;",
					ShadowVpnBuilder.lastEstablished);

			// The component keeps its own socket out of the tunnel: PROTECT comes with the socket's descriptor;
			// without one it is refused, not an error.
			FileDescriptor own = Os.socket(OsConstants.AF_INET, OsConstants.SOCK_DGRAM, 0);
			// This overload sends the descriptor along with the request.
			assertEquals(COMPLETED, c.call(new FileDescriptor[] { own }, PROTECT).code);
			assertTrue(ShadowVpnProtect.protectedSockets.contains(ParcelFileDescriptor.dup(own).getFd()));
			assertEquals(254, c.call(PROTECT).code);

			// Sockets the host makes for the component come back as a descriptor.
			assertEquals(COMPLETED, c.call(CREATE_STREAM_SOCKET).code);
			// Each socket-creation reply carries exactly one descriptor.
			assertEquals(1, c.receivedDescriptors().length);
			assertEquals(COMPLETED, c.call(CREATE_DATAGRAM_SOCKET).code);
			assertEquals(1, c.receivedDescriptors().length);
		}
	}
}
