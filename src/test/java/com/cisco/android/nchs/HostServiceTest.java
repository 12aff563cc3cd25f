/*
 * Exercises NetworkComponentHostService through its binder interface. The areas covered are
 * install state, stopping and starting a native service, per-component properties and their
 * effects on files and the notification, state updates, the uid check, shutdown listeners,
 * uninstall, start at boot, and restarting crashed native services. Native services are real shell
 * scripts that append their pids to files, so the test can kill them and count restarts. The
 * waiting loops (await and the Screens.idle loops) stop after a fixed number of tries without
 * failing, so the assertion after each wait does the checking.
 */
package com.cisco.android.nchs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.cisco.android.host.ShadowServiceHost;
import com.cisco.android.nchs.aidl.INCHSShutdownListener;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSNativeServiceState;
import com.cisco.android.nchs.aidl.NCHSNativeServiceStateParcel;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.aidl.NCHSStateParcel;
import com.cisco.android.nchs.aidl.NativeComponentInfo;
import com.cisco.android.nchs.aidl.StringBuilderParcel;
import com.cisco.anyconnect.vpn.android.ui.Screens;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class HostServiceTest {
	static final String PKG = "com.cisco.anyconnect.vpn.android";
	private static final String AGENT = "vpnagentd";

	/** Starts the app as a user does (EULA accepted); VpnService installs and starts the component. */
	static INetworkComponentHostService startApp() throws Exception {
		// Both this file and HostScreensTest use startApp. It returns the host interface bound
		// from the instance ShadowServiceHost reports as running.
		Screens.startAccepted();
		return INetworkComponentHostService.Stub.asInterface(ShadowServiceHost.getRunning(NetworkComponentHostService.class)
				.onBind(new Intent(INetworkComponentHostService.class.getName())));
	}

	private static NCHSReturnCode code(com.cisco.android.nchs.aidl.NCHSReturnCodeParcel p) {
		return p.getCode();
	}

	@Test
	public void hostServiceManagesTheInstalledComponent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		INetworkComponentHostService nchs = startApp();
		final NCHSReturnCode ok = NCHSReturnCode.RESULT_OPERATION_COMPLETED;
		File archives = new File(System.getProperty("buildDir", "target") + "/assets/armeabi/NativeComponentArchives/vpnagentd");
		// startApp has already installed the component, so installing the same archive again
		// reports FAILED while IsNetworkComponentInstalled still succeeds.
		assertEquals(NCHSReturnCode.RESULT_OPERATION_FAILED, code(nchs.InstallNetworkComponent(PKG,
				new File(archives, "anyconnect_native_component.zip").getPath(),
				new File(archives, "anyconnect_native_component.sign").getPath(), Process.myUid())));
		assertEquals(ok, code(nchs.IsNetworkComponentInstalled(PKG)));
		assertEquals(ok, code(nchs.IsDeviceSupported()));
		assertEquals(ok, code(nchs.IsDeviceInfoAvailable()));

		// Stop and start the native service.
		assertEquals(ok, code(nchs.IsNativeServiceRunning(PKG, AGENT)));
		assertEquals(ok, code(nchs.StopNativeService(PKG, AGENT)));
		// Stopping completes later, so the test polls up to 100 steps of 100 ms for STOPPED before
		// asserting.
		for (int i = 0; i < 100 && state(nchs, AGENT) != NCHSNativeServiceState.STOPPED; i++) {
			Screens.idle(100);
		}
		assertEquals(NCHSNativeServiceState.STOPPED, state(nchs, AGENT));
		assertEquals(NCHSReturnCode.RESULT_OPERATION_FAILED, code(nchs.IsNativeServiceRunning(PKG, AGENT)));
		// STARTED is checked with no wait, so StartNativeService must have the service started by
		// the time it returns.
		assertEquals(ok, code(nchs.StartNativeService(PKG, AGENT)));
		assertEquals(NCHSNativeServiceState.STARTED, state(nchs, AGENT));

		// Properties are kept per component; BootLaunch writes the boot marker, HideIcon=false shows the notification.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(ok, code(nchs.SetNetworkComponentProperty(PKG, "BootLaunch", "true")));
		StringBuilderParcel value = new StringBuilderParcel();
		assertEquals(ok, code(nchs.GetNetworkComponentProperty(PKG, "BootLaunch", value)));
		assertEquals("true", value.getStringBuilder().toString());
		// Setting BootLaunch to true creates files/launchatboot, the marker that
		// bootStartsTheHostOnlyWhenTheMarkerIsSet depends on.
		assertTrue(new File(app.getFilesDir(), "launchatboot").exists());
		assertEquals(ok, code(nchs.SetNetworkComponentProperty(PKG, "HideIcon", "false")));
		// The host notification is looked up by id 4444. HideIcon=false posts it, HideIcon=true
		// removes it, and SetDisplayNotifications posts it again.
		assertNotNull(shadowOf(nm).getNotification(4444));
		assertEquals(ok, code(nchs.SetNetworkComponentProperty(PKG, "HideIcon", "true")));
		assertNull(shadowOf(nm).getNotification(4444));
		assertEquals(ok, code(nchs.SetDisplayNotifications(PKG, "status", true)));
		assertNotNull(shadowOf(nm).getNotification(4444));

		// A state update reaches the notification, the broadcast, the overall state and the component list.
		assertEquals(ok, code(nchs.UpdateComponentState(PKG, "Needs you", new NCHSStateParcel(NCHSState.ATTENTION))));
		// The newest broadcast sent by the application must be the host's state-update intent.
		Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("NCHS_COMPONENT_STATE_UPDATED_INTNET", update.getAction());
		NCHSStateParcel overall = new NCHSStateParcel();
		assertEquals(ok, code(nchs.GetNCHSState(overall)));
		// With its one component in ATTENTION, the host's overall state is ATTENTION too.
		assertEquals(NCHSState.ATTENTION, overall.getState());
		NativeComponentInfo[] infos = nchs.GetAllComponentInfo();
		assertEquals(1, infos.length);
		assertEquals("Needs you", infos[0].getStateString());
		// The notification text is checked only after two seconds of idling. The greedy regex
		// strips everything up to the last ": ", so "AnyConnect: Needs you" becomes "Needs you".
		Screens.idle(2000);
		assertEquals("Needs you", shadowOf(shadowOf(nm).getNotification(4444)).getContentText().toString().replaceAll(".*: ", ""));

		// Callers of another uid are refused.
		ShadowBinder.setCallingUid(Process.myUid() + 1);
		try {
			assertEquals(NCHSReturnCode.RESULT_PERMISSION_DENIED, code(nchs.SetNetworkComponentProperty(PKG, "BootLaunch", "false")));
			assertEquals(NCHSReturnCode.RESULT_PERMISSION_DENIED, code(nchs.StopNativeService(PKG, AGENT)));
			assertEquals(NCHSReturnCode.RESULT_PERMISSION_DENIED, code(nchs.UninstallNetworkComponent(PKG)));
			assertEquals(NCHSReturnCode.RESULT_PERMISSION_DENIED, code(nchs.GetNCHSState(overall)));
		} finally {
			ShadowBinder.setCallingUid(Process.myUid());
		}

		// Shutdown listeners are told.
		final List<String> told = new ArrayList<>();
		assertEquals(ok, code(nchs.RegisterShutdownListener(PKG, new INCHSShutdownListener.Stub() {
			@Override
			public void NCHSShutdownCB(String message) {
				told.add(message);
			}
		})));
		// The listener list is checked right after ShutdownService returns, so the message must
		// already have been delivered.
		assertEquals(ok, code(nchs.ShutdownService(PKG, "bye")));
		assertEquals(Arrays.asList("bye"), told);

		// Uninstall stops the service and removes the files but data/.
		assertEquals(ok, code(nchs.UninstallNetworkComponent(PKG)));
		assertEquals(NCHSReturnCode.RESULT_OPERATION_FAILED, code(nchs.IsNetworkComponentInstalled(PKG)));
		// Under files/<package>, only the data directory may remain after uninstall.
		assertArrayEquals(new String[] {"data"}, new File(app.getFilesDir(), PKG).list());
		app.stopService(new Intent(app, NetworkComponentHostService.class));
	}

	@Test
	public void bootStartsTheHostOnlyWhenTheMarkerIsSet() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With no launchatboot marker, BOOT_COMPLETED must leave the host stopped.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Screens.idle(200);
		assertNull(ShadowServiceHost.getRunning(NetworkComponentHostService.class));
		// createNewFile returns true only if the marker did not exist already, so this also proves
		// the first broadcast ran without it.
		assertTrue(new File(app.getFilesDir(), "launchatboot").createNewFile());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Screens.idle(200);
		assertNotNull(ShadowServiceHost.getRunning(NetworkComponentHostService.class));
		app.stopService(new Intent(app, NetworkComponentHostService.class));
	}

	/** A native service that dies is started again only when services.xml declares restartOnCrash. */
	@Test
	public void crashedServiceRestartsOnlyWhenDeclared() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The component directory and bin programs are set up by hand, so this test uses its own
		// services.xml rather than an installed archive.
		File dir = new File(app.getFilesDir(), PKG), bin = app.getDir("bin", Context.MODE_PRIVATE);
		dir.mkdirs();
		for (String b : new String[] {"start_component", "busybox"}) { // as the installer puts them
			File to = new File(bin, b);
			Files.copy(new File(System.getProperty("buildDir", "target") + "/assets/armeabi/bin", b).toPath(), to.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			to.setExecutable(true);
		}
		// names of this JVM's own, as the host service kills by name; each run first writes more
		// than a pipe holds to stdout and stderr, then logs its pid
		String[] ids = {"rs" + ProcessHandle.current().pid(), "nr" + ProcessHandle.current().pid()};
		// Declares both scripts as services that are not run at startup. Only ids[0] gets
		// restartOnCrash="true", because id == ids[0] holds only for that array element.
		StringBuilder xml = new StringBuilder("<NativeServices componentLabel=\"Probe\">");
		for (String id : ids) {
			// $0.pids puts the pid list next to the script in the component directory, where
			// pids() reads it. The read loop keeps the process alive until stdin closes or it is
			// killed.
			Files.writeString(new File(dir, id).toPath(), "#!/bin/sh\nhead -c 100000 /dev/zero\nhead -c 100000 /dev/zero >&2\necho $$ >> $0.pids\nwhile read -r _; do :; done\n");
			xml.append("<NativeService id=\"" + id + "\" runAtStartup=\"false\" restartOnCrash=\"" + (id == ids[0])
					+ "\" signalsOnReady=\"false\"><ProgramPath>" + id + "</ProgramPath></NativeService>");
		}
		Files.writeString(new File(dir, "services.xml").toPath(), xml + "</NativeServices>");
		// A ServiceController is used so the finally block can destroy the host explicitly.
		ServiceController<NetworkComponentHostService> host = Robolectric.buildService(NetworkComponentHostService.class).create();
		INetworkComponentHostService nchs = INetworkComponentHostService.Stub.asInterface(
				host.get().onBind(new Intent(INetworkComponentHostService.class.getName())));
		try {
			for (String id : ids) {
				assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, code(nchs.StartNativeService(PKG, id)));
				// Waits until the first run has recorded its pid, so the process killed next is
				// that run.
				await(() -> pids(dir, id).size() == 1);
				ProcessHandle crashed = ProcessHandle.of(Long.parseLong(pids(dir, id).get(0))).get();
				crashed.destroyForcibly(); // as a crash would
				// Waiting for the exit means the process is gone before the next service starts or
				// the checks begin.
				crashed.onExit().get();
			}
			// restartOnCrash="true": a new process, and the service is running again
			await(() -> pids(dir, ids[0]).size() == 2 && state(nchs, ids[0]) == NCHSNativeServiceState.STARTED);
			assertTrue(ProcessHandle.of(Long.parseLong(pids(dir, ids[0]).get(1))).get().isAlive());
			assertEquals(NCHSNativeServiceState.STARTED, state(nchs, ids[0]));
			// restartOnCrash="false": reported stopped and left so
			await(() -> state(nchs, ids[1]) == NCHSNativeServiceState.STOPPED);
			// The extra half second gives any restart time to appear, so the single pid asserted
			// next is meaningful.
			Thread.sleep(500);
			assertEquals(NCHSNativeServiceState.STOPPED, state(nchs, ids[1]));
			assertEquals(1, pids(dir, ids[1]).size());
		} finally {
			// Destroys the host and kills every recorded pid, so no script outlives the test,
			// whether it passed or failed.
			host.destroy();
			for (String id : ids) {
				for (String pid : pids(dir, id)) {
					ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroyForcibly);
				}
			}
		}
	}

	private static List<String> pids(File dir, String id) throws Exception {
		File f = new File(dir, id + ".pids");
		// A missing pid file means no run has started yet, so the list is empty.
		return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<>();
	}

	private static NCHSNativeServiceState state(INetworkComponentHostService nchs, String id) throws Exception {
		NCHSNativeServiceStateParcel state = new NCHSNativeServiceStateParcel();
		// The return code is ignored; only the state written into the parcel is used.
		nchs.GetNativeServiceState(PKG, id, state);
		return state.getState();
	}

	private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Polls up to 100 times at 50 ms, about five seconds in all, and returns quietly if the
		// condition never holds.
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
		}
	}
}
