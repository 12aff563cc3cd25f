package com.cisco.android.nchs.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.support.NCSSOpcode;
import com.cisco.anyconnect.vpn.android.ui.helpers.GlobalAppHelpers;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The host service's local-socket servers, reached over the test's local-socket shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalSocketIpcTest.App.class)
public class LocalSocketIpcTest {

	/** The app's Application, without the translator's native libraries. */
	public static class App extends GlobalAppHelpers {
		@Override
		public synchronized void acquireResources(android.content.Context context) {}
	}

	/** Sends a GetLocale frame (opcode, 0 arguments) to NCSS and reads the reply frame. */
	@Test
	public void ncssAnswersGetLocale() throws Exception {
		try {
			Robolectric.buildService(NetworkComponentHostService.class).create();
		} catch (android.content.res.Resources.NotFoundException e) {
			// the state notification's strings, looked up after the servers start, may be missing
		}
		LocalSocket s = new LocalSocket();
		s.connect(new LocalSocketAddress("com.cisco.android.ncss"));
		s.getOutputStream().write(new byte[] {NCSSOpcode.GET_LOCALE.getCode(), 0, 0});
		DataInputStream in = new DataInputStream(s.getInputStream());
		ExecutorService ex = Executors.newSingleThreadExecutor();
		Future<List<String>> reply = ex.submit(() -> {
			List<String> out = new ArrayList<>();
			out.add(Integer.toString(in.readUnsignedByte()));
			int n = in.readUnsignedShort();
			for (int i = 0; i < n; i++) {
				assertEquals(1, in.readUnsignedByte()); // STRING
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				out.add(new String(b, "UTF-8"));
			}
			return out;
		});
		List<String> r = reply.get(20, TimeUnit.SECONDS);
		ex.shutdownNow();
		s.close();
		assertEquals("255", r.get(0)); // RESULT_OPERATION_COMPLETED
		assertEquals(4, r.size());
	}

	/** Descriptors set for send arrive with the bytes of the next write. */
	@Test
	public void passesDescriptorsWithMessage() throws Exception {
		LocalServerSocket server = new LocalServerSocket("test.fds");
		LocalSocket client = new LocalSocket();
		client.connect(new LocalSocketAddress("test.fds"));
		LocalSocket peer = server.accept();
		FileDescriptor[] fds = {FileDescriptor.in};
		client.setFileDescriptorsForSend(fds);
		client.getOutputStream().write(7);
		assertEquals(7, peer.getInputStream().read());
		assertArrayEquals(fds, peer.getAncillaryFileDescriptors());
		assertTrue(peer.getPeerCredentials().getUid() >= 0);
		peer.close();
		client.close();
		server.close();
	}
}
