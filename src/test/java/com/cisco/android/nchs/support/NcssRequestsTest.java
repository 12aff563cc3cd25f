/*
 * Drives the host service's NCSS local-socket server through NativeClient, as the native component
 * would, and checks each reply's code and arguments. It covers client-certificate import, signing
 * and deletion, server-certificate trust, device identity, system properties, proxy settings and
 * forwarding rules. Each test gets a host service created by the field initializer and destroyed
 * in stop. The install helper registers another app's package and maps a bind intent to a given
 * binder, so MODIFY_SYSTEM_PROPERTY reaches that binder, whose recorded properties the test then
 * reads.
 */
package com.cisco.android.nchs.support;

import static com.cisco.android.nchs.client.NativeClient.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.IBinder;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.client.NativeClient;
import com.cisco.android.nchs.client.NativeClient.Frame;
import com.cisco.anyconnect.vpn.android.systemsupport.SystemSupportService;
import com.cisco.anyconnect.vpn.android.systemsupport.aidl.AAVKReturnCode;
import com.cisco.anyconnect.vpn.android.systemsupport.aidl.AAVKReturnCodeParcel;
import com.cisco.anyconnect.vpn.android.systemsupport.aidl.ISystemSupportService;
import com.motorola.vpn.MotVpnService;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The native component's NCSS requests, answered by the host service's CertificateManager and DeviceInfoManager. */
@RunWith(RobolectricTestRunner.class)
public class NcssRequestsTest {
	/**
	 * JUnit builds a new instance for each test method, so every test runs against its own freshly
	 * created host service.
	 */
	private final ServiceController<NetworkComponentHostService> host =
			Robolectric.buildService(NetworkComponentHostService.class).create();

	@After
	public void stop() {
		// Pairs with the create in the field initializer, so no service outlives its test.
		host.destroy();
	}

	@Test
	public void clientCertificateImportedSignsAndIsGoneAfterDelete() throws Exception {
		try (NativeClient c = new NativeClient(NCSS)) {
			// The PKCS#12 is built for "user.example" under the password "secret", and the third
			// argument is left empty; the reply carries the DER certificate in argument 0 and the
			// key alias in argument 1.
			Frame imp = c.call(IMPORT_PKCS12, NativeClient.pkcs12("user.example", "secret"), "secret", "");
			assertEquals(COMPLETED, imp.code);
			// The certificate is parsed from the reply so that its public key can check the
			// signature below.
			X509Certificate cert = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream((byte[]) imp.args.get(0)));
			String keyAlias = (String) imp.args.get(1);
			// After the single import, the list reply carries exactly two arguments.
			assertEquals(2, c.call(GET_CLIENT_CERTS).args.size());

			// SIGN_HASH is given a finished SHA-256 digest; verifying with NONEwithRSA over that
			// same digest passes only if the service signed the bytes as given, without hashing
			// them again.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest("challenge".getBytes());
			Frame signed = c.call(SIGN_HASH, keyAlias, "", hash);
			Signature v = Signature.getInstance("NONEwithRSA");
			v.initVerify(cert.getPublicKey());
			v.update(hash);
			assertTrue(v.verify((byte[]) signed.args.get(0)));

			Frame chain = c.call(GET_CERT_CHAIN, keyAlias);
			// In the chain reply, argument 2 is the alias "AC/client" and argument 1 is what
			// DELETE_CERTIFICATES takes; once it answers true, a chain lookup for the key no
			// longer completes.
			assertEquals("AC/client", chain.args.get(2));
			assertEquals(true, c.call(DELETE_CERTIFICATES, chain.args.get(1)).args.get(0));
			assertNotEquals(COMPLETED, c.call(GET_CERT_CHAIN, keyAlias).code);
		}
	}

	@Test
	public void serverCertificateTrustedOnceImportedAndDeviceIdentity() throws Exception {
		// The server certificate is the one stored under alias "id" in a freshly built PKCS#12 for
		// "vpn.example", taken as DER.
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(new ByteArrayInputStream(NativeClient.pkcs12("vpn.example", "secret")), "secret".toCharArray());
		byte[] der = p12.getCertificate("id").getEncoded();
		try (NativeClient c = new NativeClient(NCSS)) {
			// Argument 0 is a bit mask, so before the import only the untrusted-source bit is
			// tested; other bits may be set as well.
			int before = (Integer) c.verifyCertForHost("vpn.example", der).args.get(0);
			assertEquals(CertificateManager.RESULT_CONFIRM_UNTRUSTED_SOURCE,
					before & CertificateManager.RESULT_CONFIRM_UNTRUSTED_SOURCE);
			// After IMPORT_TRUSTED_CERT, the same host gives exactly RESULT_GOOD, while another
			// host name still gives exactly the name-mismatch result: trust comes from the import,
			// and the name check still applies.
			assertEquals(COMPLETED, c.call(IMPORT_TRUSTED_CERT, der).code);
			assertEquals(CertificateManager.RESULT_GOOD, c.verifyCertForHost("vpn.example", der).args.get(0));
			assertEquals(CertificateManager.RESULT_CONFIRM_NAME_MISMATCH,
					c.verifyCertForHost("other.example", der).args.get(0));
			// Index 0 of GET_CERTIFICATES returns the DER just imported, byte for byte.
			assertArrayEquals(der, (byte[]) c.call(GET_CERTIFICATES, 0).args.get(0));

			// The device ID is 40 upper-case hex characters.
			assertTrue(((String) c.call(GET_DEVICE_ID).args.get(0)).matches("[0-9A-F]{40}"));
			java.util.Locale l = java.util.Locale.getDefault();
			// Language and country come back as two separate arguments, not as one joined tag.
			assertEquals(List.of(l.getLanguage(), l.getCountry()), c.call(GET_LOCALE).args.subList(0, 2));
			assertEquals((byte) 1, c.call(GET_RUNNING_MODE).args.get(0)); // the platform's VpnService serves
			assertEquals(Build.MANUFACTURER + " " + Build.MODEL, c.call(GET_DEVICE_TYPE).args.get(0));
			assertEquals(Build.VERSION.RELEASE, c.call(GET_PLATFORM_VERSION).args.get(0));
			// The uid is returned as a decimal string.
			assertEquals(host.get().getApplicationInfo().uid + "",
					c.call(GET_PACKAGE_INFO, host.get().getPackageName()).args.get(0));
		}
	}

	@Test
	public void systemPropertyIsSetThroughTheInstalledSupportApp() throws Exception {
		// Motorola's service alone: the VPN status takes only its two values, other keys are properties.
		MotVpnService motorola = new MotVpnService();
		// With only Motorola's service installed, the requests below go to its binder.
		install(MotVpnService.PACKAGE, new Intent(MotVpnService.ACTION),
				MotVpnService.class.getName(), motorola.onBind(null));
		try (NativeClient c = new NativeClient(NCSS)) {
			assertEquals(COMPLETED, c.call(MODIFY_SYSTEM_PROPERTY, "vpn.status", "ok").code);
			assertEquals(COMPLETED, c.call(MODIFY_SYSTEM_PROPERTY, "vpn.dns", "10.8.0.1").code);
			assertNotEquals(COMPLETED, c.call(MODIFY_SYSTEM_PROPERTY, "vpn.status", "connected").code);
		}
		// Motorola's service stores the status under "status", without the "vpn." prefix, while
		// other keys keep their full name.
		assertEquals("ok", motorola.properties.get("status"));
		assertEquals("10.8.0.1", motorola.properties.get("vpn.dns"));

		// With the system-support app installed as well, that app is the one asked.
		SystemSupportService other = new SystemSupportService();
		// The same "connected" value that Motorola's service refused now completes, so the
		// system-support app is asked first once it is present.
		install(SystemSupportService.PACKAGE, new Intent(ISystemSupportService.class.getName()),
				SystemSupportService.class.getName(), other.onBind(null));
		try (NativeClient c = new NativeClient(NCSS)) {
			assertEquals(COMPLETED, c.call(MODIFY_SYSTEM_PROPERTY, "vpn.status", "connected").code);
		}
		assertEquals("connected", other.properties.get("vpn.status"));

		// A support app that refuses the property: the request is not answered as done.
		install(SystemSupportService.PACKAGE, new Intent(ISystemSupportService.class.getName()),
				SystemSupportService.class.getName(), new ISystemSupportService.Stub() {
					@Override
					public AAVKReturnCodeParcel SetSystemProperty(String key, String value) {
						// Every request to this binder fails; installing it under the same package
						// and intent replaces the earlier binding.
						return new AAVKReturnCodeParcel(AAVKReturnCode.RESULT_OPERATION_FAILED);
					}
				});
		try (NativeClient c = new NativeClient(NCSS)) {
			assertNotEquals(COMPLETED, c.call(MODIFY_SYSTEM_PROPERTY, "vpn.status", "connected").code);
		}
	}

	@Test
	public void proxyIsSetAndClearedAndForwardingRulesAreChecked() throws Exception {
		// Request and result codes not named in NativeClient, numbered as the NCSS server uses
		// them.
		final int CHANGE_HTTP_PROXY = 2, GET_HTTP_PROXY = 3, MODIFY_FORWARDING_RULE = 7, ERROR = 253, PRECONDITIONS_NOT_MET = 251;
		try (NativeClient c = new NativeClient(NCSS)) {
			// The proxy is a single "host:port" string; setting it also sends a PROXY_CHANGE
			// broadcast, and an empty string clears it.
			assertEquals(COMPLETED, c.call(CHANGE_HTTP_PROXY, "proxy.example:8080").code);
			assertEquals("proxy.example:8080", c.call(GET_HTTP_PROXY).args.get(0));
			assertTrue(shadowOf(host.get().getApplication()).getBroadcastIntents().stream()
					.anyMatch(i -> "android.intent.action.PROXY_CHANGE".equals(i.getAction())));
			assertEquals(COMPLETED, c.call(CHANGE_HTTP_PROXY, "").code);
			assertEquals("", c.call(GET_HTTP_PROXY).args.get(0));

			// Only add / delete with plain names reach the vendor's routing call, which this platform lacks.
			assertEquals(ERROR, c.call(MODIFY_FORWARDING_RULE, "replace", "10.0.0.1", "10.8.0.1", "main", 100).code);
			// A table name carrying a second command is refused with ERROR, the same as the
			// unknown verb "replace".
			assertEquals(ERROR, c.call(MODIFY_FORWARDING_RULE, "add", "10.0.0.1", "10.8.0.1", "main; reboot", 100).code);
			// A well-formed rule passes the checks and only then fails with PRECONDITIONS_NOT_MET.
			assertEquals(PRECONDITIONS_NOT_MET, c.call(MODIFY_FORWARDING_RULE, "add", "10.0.0.1", "10.8.0.1", "main", 100).code);
		}
	}

	/** Installs another app whose service answers the intent with the binder given. */
	private void install(String packageName, Intent intent, String service, IBinder binder) {
		// Registering the package lets package-manager lookups find the app.
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = packageName;
		shadowOf(host.get().getPackageManager()).installPackage(pkg);
		// bindService for an intent matching this one then connects to the named component and
		// receives this binder.
		shadowOf(host.get().getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName(packageName, service), binder);
	}
}
