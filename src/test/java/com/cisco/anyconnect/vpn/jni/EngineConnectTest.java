package com.cisco.anyconnect.vpn.jni;

import static org.junit.Assert.*;

import com.cisco.anyconnect.vpn.stub.Gateway;

import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drives the app's VpnApiImpl (over the native and engine stand-ins) against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class EngineConnectTest {
	private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
	private volatile boolean connecting;

	private Object await(String name) throws InterruptedException {
		while (true) {
			Object[] e = events.poll(20, TimeUnit.SECONDS);
			assertNotNull("no " + name + " callback", e);
			if (e[0].equals(name)) return e[1];
		}
	}

	private static void fill(ConnectPromptInfo p, String user, String password) {
		for (PromptEntry e : p.entries) {
			if (PromptEntry.PROMPT_ENTRY_NAME_USERNAME.equals(e.name)) e.value = user;
			if (PromptEntry.PROMPT_ENTRY_NAME_PASSWORD.equals(e.name)) e.value = password;
		}
	}

	@Test
	public void connectPromptsRejectsAndConnects() throws Exception {
		ACEnv.SetEnv("NATIVE_COMPONENT_DATA_DIR", Files.createTempDirectory("ncdata").toString());
		VpnApiImpl api = new VpnApiImpl();
		assertTrue(api.Init(new Recorder()));
		assertTrue(api.Attach());
		try (Gateway gateway = new Gateway(0, "alice", "secret", null, null, null).start()) {
			assertFalse(api.Connect(new HostEntry(), null));

			HostEntry host = new HostEntry();
			host.name = "test";
			host.host = "127.0.0.1:" + gateway.port();
			connecting = true;
			assertTrue(api.Connect(host, null));
			assertEquals(VPNState.CONNECTING, await("state"));
			await("certBanner");
			api.SetCertBannerResponse(true, false);

			ConnectPromptInfo prompt = (ConnectPromptInfo) await("prompt");
			assertEquals(ConnectPromptInfo.ConnectPromptType.CREDENTIALS, prompt.type);
			fill(prompt, "alice", "wrong");
			api.UserSubmit(prompt);
			assertEquals(MessageType.MsgType_Error, await("notice"));
			prompt = (ConnectPromptInfo) await("prompt");
			assertTrue(prompt.hasAuthenticationError);

			fill(prompt, "alice", "secret");
			api.UserSubmit(prompt);
			assertEquals(VPNState.CONNECTED, await("state"));
			assertEquals(host.host, ((VPNStats) await("stats")).serverHostName);
			assertTrue(api.IsConnected());

			api.Disconnect();
			assertEquals(VPNState.DISCONNECTING, await("state"));
			assertEquals(VPNState.DISCONNECTED, await("state"));
			assertFalse(api.IsConnected());
		}
	}

	private class Recorder implements IVpnApiCB {
		private void add(String name, Object arg) {
			events.add(new Object[] {name, arg});
		}

		public void EventAvailable() {}
		public void ServiceReadyCB() {}
		public void AgentDetachedCB() {}
		public void StateCB(VPNState s, String err) { if (connecting) add("state", s); }
		public void StatsCB(VPNStats stats) { add("stats", stats); }
		public void UserPromptCB(ConnectPromptInfo p) { add("prompt", p); }
		public void WMHintCB(WMHint type, WMHintReason reason) {}
		public void BannerCB(String text) { add("banner", text); }
		public void CertBannerCB(String text, byte[] cert, String[] subject, boolean block) { add("certBanner", cert); }
		public void ExitNoticeCB(String message, int status) {}
		public void NoticeCB(String message, MessageType type) { add("notice", type); }
		public void ClientCertificateCB(byte[][] certs) {}
		public void DeliverWebLaunchHostCB(String host) {}
		public void SCEPEnrollStartCB() {}
		public void SCEPEnrollExitCB() {}
		public void ImportPKCS12ResultCB(byte[] hash, String message) {}
	}
}
