package com.cisco.android.nchs;

import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.os.Process;

import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComponentInstallTest {
	private static final String PKG = "com.cisco.anyconnect.vpn.android";
	private static final File ARCHIVES = new File(System.getProperty("buildDir", "target") + "/assets/armeabi/NativeComponentArchives/vpnagentd");

	@Test
	public void tamperedArchiveIsRefused() throws Exception {
		NetworkComponentHostService service = Robolectric.buildService(NetworkComponentHostService.class).create().get();
		INetworkComponentHostService nchs = INetworkComponentHostService.Stub.asInterface(
				service.onBind(new Intent(INetworkComponentHostService.class.getName())));
		File zip = new File(ARCHIVES, "anyconnect_native_component.zip");
		File sign = new File(ARCHIVES, "anyconnect_native_component.sign");

		File tampered = File.createTempFile("component", ".zip");
		Files.copy(zip.toPath(), tampered.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		try (RandomAccessFile f = new RandomAccessFile(tampered, "rw")) {
			f.seek(40);
			int b = f.read();
			f.seek(40);
			f.write(b ^ 0x01);
		}
		assertNotEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, nchs.InstallNetworkComponent(
				PKG, tampered.getPath(), sign.getPath(), Process.myUid()).getCode());

		service.onDestroy();
	}
}
