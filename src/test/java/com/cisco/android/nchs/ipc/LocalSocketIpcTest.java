package com.cisco.android.nchs.ipc;

import static com.cisco.android.nchs.client.NativeClient.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.aidl.NativeComponentInfo;
import com.cisco.android.nchs.client.NativeClient;
import com.cisco.android.nchs.client.NativeClient.Frame;
import com.cisco.anyconnect.vpn.android.support.ics.ICSSupportService;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The host service's NCHS and broadcast local-socket servers, as a native component uses them. */
@RunWith(RobolectricTestRunner.class)
public class LocalSocketIpcTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private ServiceController<NetworkComponentHostService> host;

	@After
	public void stop() {
		host.destroy();
	}

	@Test
	public void componentStateReportedOverNchsSocketReachesHostService() throws Exception {
		// the component as an earlier install left it in place
		File dir = new File(app.getFilesDir(), app.getPackageName());
		dir.mkdirs();
		Files.writeString(new File(dir, "services.xml").toPath(), "<NativeServices componentLabel=\"AnyConnect\">"
				+ "<NativeService id=\"vpnagentd\" runAtStartup=\"false\" restartOnCrash=\"false\" signalsOnReady=\"false\">"
				+ "<ProgramPath>vpnagentd</ProgramPath></NativeService></NativeServices>");
		host = Robolectric.buildService(NetworkComponentHostService.class).create();
		try (NativeClient agent = new NativeClient(NCHS)) {
			Frame r = agent.call(UPDATE_COMPONENT_STATE, app.getPackageName(), "Connected to vpn.example",
					(byte) NCHSState.ACTIVE.ordinal());
			assertEquals(COMPLETED, r.code);
			// The component is installed and keeps its own properties in the host service.
			assertEquals(COMPLETED, agent.call(5 /* IS_NETWORK_COMPONENT_INSTALLED */, app.getPackageName()).code);
			assertEquals(COMPLETED, agent.call(6 /* SET_NETWORK_SERVICE_PROPERTY */, app.getPackageName(), "Profile", "lab.xml").code);
			assertEquals(List.of("lab.xml"), agent.call(7 /* GET_NETWORK_SERVICE_PROPERTY */, app.getPackageName(), "Profile").args);
		}
		// An argument that reaches the host service in two writes is read whole.
		byte[] pkg = app.getPackageName().getBytes(StandardCharsets.UTF_8);
		int[] reply = {-1};
		Thread sender = new Thread(() -> {
			try (LocalSocket s = new LocalSocket()) {
				s.connect(new LocalSocketAddress(NCHS));
				OutputStream out = s.getOutputStream();
				out.write(ByteBuffer.allocate(8).put((byte) 5 /* IS_NETWORK_COMPONENT_INSTALLED */).putShort((short) 1)
						.put((byte) 1 /* string */).putInt(pkg.length).array());
				out.write(pkg, 0, 4);
				Thread.sleep(500);
				out.write(pkg, 4, pkg.length - 4);
				reply[0] = s.getInputStream().read();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		sender.start();
		while (sender.isAlive()) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		assertEquals(COMPLETED, reply[0]);
		NativeComponentInfo[] info = INetworkComponentHostService.Stub.asInterface(
				host.get().onBind(new Intent(INetworkComponentHostService.class.getName()))).GetAllComponentInfo();
		assertEquals("Connected to vpn.example", info[0].getStateString());
		assertEquals(NCHSState.ACTIVE, info[0].getState());
	}

	/** A request the host service turns down before waiting on its outcome is answered, not left hanging. */
	@Test
	public void apkInstallRefusedIsAnsweredFailed() throws Exception {
		host = Robolectric.buildService(NetworkComponentHostService.class).create();
		try (NativeClient agent = new NativeClient(NCHS)) {
			assertEquals(0xFE, agent.call(8 /* INSTALL_APPLICATION_APK */, "", "/none.apk").code);
		}
	}

	@Test
	public void localeNetworkAndRevokeAreBroadcastToConnectedComponent() throws Exception {
		host = Robolectric.buildService(NetworkComponentHostService.class).create();
		try (NativeClient agent = new NativeClient(BROADCAST)) {
			Frame event = null;
			// the server takes the connection on its own thread; repeat until it is on the list
			for (int i = 0; i < 100 && event == null; i++) {
				app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
				event = agent.poll(50);
			}
			assertEquals(1, event.code); // LOCALE_CHANGE_EVENT
			java.util.Locale l = java.util.Locale.getDefault();
			assertEquals(List.of((l.getLanguage() + "-" + l.getCountry()).toLowerCase()), event.args);
			while (agent.poll(100) != null) {} // the repeats

			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
					.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true).putExtra(ConnectivityManager.EXTRA_REASON, "lost"));
			event = agent.await();
			assertEquals(0, event.code); // NETWORK_CONNECTIVITY_EVENT
			assertEquals(List.of(true, false, "lost", "Not Available"), event.args.subList(0, 4));
			assertEquals(event.args.get(4), event.args.size() - 5); // one record a network

			// The system revokes the VPN from the in-app support service.
			Robolectric.buildService(ICSSupportService.class).create().get().onRevoke();
			event = agent.await();
			assertEquals(2, event.code); // VPN_REVOKED_EVENT
			assertEquals(List.of(), event.args);
		}
	}
}
