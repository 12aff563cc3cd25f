/*
 * Runs NetworkComponentHostService under Robolectric and copies busybox and start_component into
 * the service's bin directory. It then checks that an archive altered after signing is refused
 * while the original signed archive installs. The altered copy rewrites every zip entry and
 * appends one line to the vpnagentd entry, so the zip stays valid but no longer matches the
 * signature file. After the refusal the component must read as not installed. After the genuine
 * install it must read as installed.
 */
package com.cisco.android.nchs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;

import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ComponentInstallTest {
	private static final String PKG = "com.cisco.anyconnect.vpn.android";
	/**
	 * The buildDir system property points at the build output; "target" is the default when it is
	 * unset.
	 */
	private static final File ASSETS = new File(System.getProperty("buildDir", "target") + "/assets/armeabi");

	@Test
	public void signedArchiveInstallsAndOneChangedAfterSigningIsRefused() throws Exception {
		NetworkComponentHostService service = Robolectric.buildService(NetworkComponentHostService.class).create().get();
		INetworkComponentHostService nchs = INetworkComponentHostService.Stub.asInterface(
				service.onBind(new Intent(INetworkComponentHostService.class.getName())));
		// The device programs, where the app's installer puts them for the host service.
		for (String program : new String[] {"busybox", "start_component"}) {
			// getDir("bin", 0) is the service's private bin directory, which is where the host
			// looks for these programs. They are marked executable so it can run them.
			File to = new File(service.getDir("bin", 0), program);
			Files.copy(new File(ASSETS, "bin/" + program).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			to.setExecutable(true);
		}
		File zip = new File(ASSETS, "NativeComponentArchives/vpnagentd/anyconnect_native_component.zip");
		File sign = new File(ASSETS, "NativeComponentArchives/vpnagentd/anyconnect_native_component.sign");

		// The same archive with one line added to the agent after signing: a good zip, a signature that does not match.
		File changed = File.createTempFile("component", ".zip");
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(changed))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				// Each entry is copied into a fresh ZipEntry that carries only the name, so no
				// size or CRC from the original is reused for the longer content.
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(in.readAllBytes());
				if (e.getName().equals("vpnagentd")) {
					out.write("exit 0\n".getBytes());
				}
				out.closeEntry();
			}
		}
		assertEquals(NCHSReturnCode.RESULT_OPERATION_FAILED, nchs.InstallNetworkComponent(
				PKG, changed.getPath(), sign.getPath(), Process.myUid()).getCode());
		// The refusal is also checked through its log line under AppLog's "vpnandroid" tag.
		assertTrue(ShadowLog.getLogsForTag("vpnandroid").stream().anyMatch(l -> l.msg.contains("Component is not trusted")));
		assertEquals(NCHSReturnCode.RESULT_OPERATION_FAILED, nchs.IsNetworkComponentInstalled(PKG).getCode());

		// The unchanged archive installs with the same signature file, which shows the earlier
		// refusal came from the altered bytes alone.
		assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, nchs.InstallNetworkComponent(
				PKG, zip.getPath(), sign.getPath(), Process.myUid()).getCode());
		assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, nchs.IsNetworkComponentInstalled(PKG).getCode());
		service.onDestroy();
	}
}
