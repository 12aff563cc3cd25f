/*
 * Drives the host's activities under Robolectric: the component status list, the proxy that turns
 * a component's install or uninstall request into a system activity, and client-certificate import
 * through the KeyChain chooser. Each flow is started from the host interface or from a native
 * client on another thread. The test then waits in short Screens.idle steps until the expected
 * activity or reply appears. The host service is stopped after each test so the next one starts it
 * anew.
 */
package com.cisco.android.nchs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.cisco.android.host.ShadowKeyChain;
import com.cisco.android.host.ShadowServiceHost;
import com.cisco.android.nchs.aidl.IImportClientCertCB;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentSupportService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;
import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.aidl.NCHSStateParcel;
import com.cisco.android.nchs.client.NativeClient;
import com.cisco.anyconnect.vpn.android.ui.Screens;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Starts the host through the application and returns the instance that ShadowServiceHost
	 * reports as running.
	 */
	private NetworkComponentHostService startHost() {
		app.startService(new Intent(app, NetworkComponentHostService.class));
		return (NetworkComponentHostService) ShadowServiceHost.getRunning(NetworkComponentHostService.class);
	}

	@After
	public void stop() {
		app.stopService(new Intent(app, NetworkComponentHostService.class));
	}

	@Test
	public void statusScreenListsComponentsRefreshesAndOpensOne() throws Exception {
		INetworkComponentHostService nchs = HostServiceTest.startApp();
		ComponentStatusActivity status = Robolectric.buildActivity(ComponentStatusActivity.class).setup().get();
		Screens.idle(500);
		// The message argument prints every screen text on failure. The "AnyConnect: " row comes
		// from the component that startApp installed.
		assertTrue(Screens.texts(status).toString(), Screens.texts(status).contains("AnyConnect: "));
		// A state change made through the host interface must show up in the already open list
		// after idling.
		nchs.UpdateComponentState(HostServiceTest.PKG, "Needs you", new NCHSStateParcel(NCHSState.ATTENTION));
		Screens.idle(500);
		assertTrue(Screens.texts(status).toString(), Screens.texts(status).contains("Needs you"));
		// Clicking row 0 must start the component's activity: the COMPONENT_ACTIVITY action aimed
		// at AnyConnect's ConnectionActivity.
		shadowOf(status.getListView()).performItemClick(0);
		Intent open = shadowOf(status).getNextStartedActivity();
		assertEquals("com.cisco.android.nchs.COMPONENT_ACTIVITY", open.getAction());
		assertEquals("com.cisco.anyconnect.vpn.android.ui.ConnectionActivity", open.getComponent().getClassName());
	}

	/** A component asks over the NCHS socket; the proxy runs the host's installer / uninstaller. */
	private int proxied(int opcode, String expectedAction, boolean packageEvent, Object... args) throws Exception {
		shadowOf(app).clearNextStartedActivities();
		// NativeClient.call blocks until the proxy answers, so it runs on a pool thread while this
		// thread drives the activities.
		CompletableFuture<Integer> reply = CompletableFuture.supplyAsync(() -> {
			try (NativeClient agent = new NativeClient(NativeClient.NCHS)) {
				return agent.call(opcode, args).code;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Intent proxyIntent = null;
		// Waits up to 100 steps of 50 ms for the host to start NCHSProxyActivity.
		for (int i = 0; i < 100 && (proxyIntent = shadowOf(app).getNextStartedActivity()) == null; i++) {
			Screens.idle(50);
		}
		Activity proxy = Robolectric.buildActivity(NCHSProxyActivity.class, proxyIntent).setup().get();
		Intent system = shadowOf(proxy).getNextStartedActivityForResult().intent;
		assertEquals(expectedAction, system.getAction());
		// The package broadcast is sent before the system activity returns: PACKAGE_ADDED for an
		// install (ACTION_VIEW), PACKAGE_REMOVED for a delete.
		if (packageEvent) {
			app.sendBroadcast(new Intent(Intent.ACTION_VIEW.equals(expectedAction) ? Intent.ACTION_PACKAGE_ADDED
					: Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other")));
			Screens.idle(100);
		}
		// Every case returns RESULT_CANCELED, so the reply code can only reflect the package
		// broadcast, not the activity result.
		shadowOf(proxy).receiveResult(system, Activity.RESULT_CANCELED, null);
		for (int i = 0; i < 100 && !reply.isDone(); i++) {
			Screens.idle(50);
		}
		// A reply still missing after one more second ends in a TimeoutException.
		return reply.get(1, TimeUnit.SECONDS);
	}

	@Test
	public void proxyInstallsAndDeletesApksForTheWaitingComponent() throws Exception {
		startHost();
		// Opcode 8 must open ACTION_VIEW for the APK path; with the added-package broadcast, the
		// reply is COMPLETED.
		assertEquals(NativeClient.COMPLETED, proxied(8, Intent.ACTION_VIEW, true, "com.example.other", "/sdcard/other.apk"));
		// The same delete request gives 0xFE without the removal broadcast and COMPLETED with it,
		// even though the system activity was cancelled both times.
		assertEquals(0xFE, proxied(9, Intent.ACTION_DELETE, false, "com.example.other"));
		assertEquals(NativeClient.COMPLETED, proxied(9, Intent.ACTION_DELETE, true, "com.example.other"));
	}

	/** Import through the KeyChain chooser; the chooser (the host's) answers through its response binder. */
	private Object[] importCert(String alias) throws Exception {
		INetworkComponentSupportService ncss = INetworkComponentSupportService.Stub.asInterface(
				startHost().onBind(new Intent(INetworkComponentSupportService.class.getName())));
		final Object[] result = new Object[2];
		// ImportClientCert only starts the flow. The outcome arrives later through
		// OnImportCompleted and is stored in result.
		assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, ncss.ImportClientCert(new IImportClientCertCB.Stub() {
			@Override
			public void OnImportCompleted(NCHSReturnCodeParcel code, byte[] hash) {
				result[0] = code.getCode();
				result[1] = hash;
			}
		}).getCode());
		Activity importer = Robolectric.buildActivity(ImportCertFromSystemActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// The importer launches the KeyChain chooser, whose extras carry the binder that receives
		// the picked alias under "response".
		Intent chooser = shadowOf(importer).getNextStartedActivity();
		IBinder response = chooser.getExtras().getBinder("response");
		// Calls the binder's alias(String) method by reflection, as the chooser would after a
		// pick. setAccessible is needed when the binder's class is not public.
		Method answer = response.getClass().getMethod("alias", String.class);
		answer.setAccessible(true);
		answer.invoke(response, alias);
		// Polls up to 100 steps of 50 ms for the callback. A result still null after that fails
		// the caller's assertion.
		for (int i = 0; i < 100 && result[0] == null; i++) {
			Screens.idle(50);
		}
		return result;
	}

	@Test
	public void clientCertImportedFromKeyChainOrCancelled() throws Exception {
		char[] pw = "secret".toCharArray();
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(new ByteArrayInputStream(NativeClient.pkcs12("user", "secret")), pw);
		X509Certificate cert = (X509Certificate) p12.getCertificate("id");
		// Registers the certificate found under "id" in the store that NativeClient.pkcs12 builds,
		// as the chain for alias "user-key".
		ShadowKeyChain.CHAINS.put("user-key", new X509Certificate[] {cert});

		Object[] picked = importCert("user-key");
		assertEquals(NCHSReturnCode.RESULT_OPERATION_COMPLETED, picked[0]);
		// The hash handed back must be the SHA-1 of the certificate's DER encoding.
		assertArrayEquals(MessageDigest.getInstance("SHA1").digest(cert.getEncoded()), (byte[]) picked[1]);
		// A null alias, which is what the chooser gives when nothing is picked, must end as
		// USER_CANCELLED.
		assertEquals(NCHSReturnCode.RESULT_OPERATION_USER_CANCELLED, importCert(null)[0]);
	}
}
